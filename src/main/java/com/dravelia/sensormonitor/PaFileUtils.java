/*
 * Reads, writes, appends and lists files, mostly inside the folder returned by
 * Options.getUserFolder(). Each method that takes a folder does nothing, or returns null, when
 * that folder equals Options.SELECT_FOLDER_MESSAGE, which marks a folder not yet chosen. Every
 * method turns ':' in the file name into '_' and joins the folder and the name with '/'. I/O
 * errors are logged and never rethrown, so callers see null, -1 or no effect instead. writeToCsv
 * builds on logToFile and getCsv to append one CSV row per call, writing the header row only when
 * it creates the file.
 */
package com.dravelia.sensormonitor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PaFileUtils {
	private final static Logger LOG = LoggerFactory.getLogger(PaFileUtils.class);

	/**
	 * Header row for the CSV files, built from two comma-separated halves joined with one extra
	 * comma so the fields stay in order.
	 */
	static final String RT_HEADERS;
	static {
		final String s = "Uptime Formated,UTC,Channel(Event Index),current_temp_f,current_humidity,current_dewpoint_f,pressure,adc";
		final String s2 = "mem,rssi,uptime,pm1_0_cf_1,pm2_5_cf_1,pm10_0_cf_1,pm1_0_atm,pm2_5_atm,pm10_0_atm,pm2.5_aqi_cf_1,pm2.5_aqi_atm,p_0_3_\u00ce\u00bcm,p_0_5_\u00ce\u00bcm,p_1_0_\u00ce\u00bcm,p_2_5_\u00ce\u00bcm,p_5_0_\u00ce\u00bcm,p_10_0_\u00ce\u00bcm";
		RT_HEADERS = s + "," + s2;
	}

	private PaFileUtils() {
		// Prevent instantiation
	}

	/**
	 * Walks at most depth levels below dir and returns bare file names without their folders, so
	 * same-named files in different subfolders appear once; directories are left out, and
	 * try-with-resources closes the walk stream.
	 */
	public static Set<String> listFilesUsingFileWalk(final String dir, final int depth) throws IOException {
		try (Stream<Path> stream = Files.walk(Paths.get(dir), depth)) {
			return stream.filter((final Path file) -> !Files.isDirectory(file)).map(Path::getFileName).map(Path::toString)
					.collect(Collectors.toSet());
		}
	}

	/**
	 * Read a Text file from what is presently a user-supplied folder
	 * 
	 * @param folder The folder that will be searched for file
	 * @param fname  A filename including ext. Do not append a path
	 * @return Contents of file or null, in case of I/O errors
	 */
	public static String readFile(final String folder, final String fname) {
		// Returns null without touching the disk when no folder has been chosen.
		if (Options.SELECT_FOLDER_MESSAGE.equals(folder)) {
			return null;
		}
		String content = null;
		// Colons are replaced so that names built from values such as times stay valid file names;
		// the save and log methods apply the same mapping, so a name finds the same file in each
		// method.
		final String name = fname.replace(":", "_");
		final Path path = Paths.get(folder + "/" + name);

		try (InputStream fis = Files.newInputStream(path)) {
			final byte[] data = fis.readAllBytes();
			// The whole file is read into memory and decoded as UTF-8; on any IOException content
			// stays null and the error is only logged.
			content = new String(data, "UTF-8");
		} catch (final IOException ioe) {
			LOG.error(ioe.getMessage(), ioe);
		}
		return content;
	}

	/**
	 * Read a Text file from what is presently a user-supplied folder
	 */
	static String readFile(final String fname) {
		// Same as readFile(folder, fname), but the folder comes from Options on every call.
		final String folder = Options.getUserFolder();
		if (Options.SELECT_FOLDER_MESSAGE.equals(folder)) {
			return null;
		}
		String content = null;
		final String name = fname.replace(":", "_");
		final Path path = Paths.get(folder + "/" + name);

		try (InputStream fis = Files.newInputStream(path)) {
			final byte[] data = fis.readAllBytes();
			content = new String(data, "UTF-8");
		} catch (final IOException ioe) {
			LOG.error(ioe.getMessage(), ioe);
		}
		return content;
	}

	static void saveToFile(final String fname, final String content) {
		final String folder = Options.getUserFolder();
		if (Options.SELECT_FOLDER_MESSAGE.equals(folder)) {
			return;
		}
		final String name = fname.replace(":", "_");

		// The folder, with any missing parents, is created before the file is opened; the boolean
		// result is ignored.
		createDirIfNotExists(folder);

		final Path path = Paths.get(folder + "/" + name);

		// With no open options, newBufferedWriter creates the file or truncates an existing one,
		// so content replaces what was there.
		try (BufferedWriter fw = Files.newBufferedWriter(path, StandardCharsets.UTF_8);) {
			fw.write(content);
		} catch (final IOException ioe) {
			LOG.error(ioe.getMessage(), ioe);
		}
	}

	/**
	 * Write or replace
	 * 
	 * @param folder The folder or path to put file in; created if missing
	 */
	public static void saveToFile(final String folder, final String fname, final String content) {
		if (Options.SELECT_FOLDER_MESSAGE.equals(folder)) {
			return;
		}
		final String name = fname.replace(":", "_");
		createDirIfNotExists(folder);

		final Path path = Paths.get(folder + "/" + name);

		try (BufferedWriter fw = Files.newBufferedWriter(path, StandardCharsets.UTF_8);) {
			fw.write(content);
		} catch (final IOException ioe) {
			LOG.error(ioe.getMessage(), ioe);
		}
	}

	/**
	 * @return true if folder has been created, false if folder already exists
	 */
	private static boolean createDirIfNotExists(final String folder) {
		final File dir = new File(folder);
		// mkdirs creates missing parent folders too; false comes back both when the folder already
		// exists and when creation fails.
		if (!dir.exists()) {
			return dir.mkdirs();
		}
		return false;
	}

	/**
	 * Only writes if log folder has been set
	 */
	public static void logToFile(final String fname, final String line) {
		final String folder = Options.getUserFolder();
		if (Options.SELECT_FOLDER_MESSAGE.equals(folder)) {
			return;
		}
		createDirIfNotExists(folder);
		final String name = fname.replace(":", "_");
		final Path path = Paths.get(folder + "/" + name);
		// CREATE with APPEND adds line at the end of the file, creating it on first use; no line
		// break is added, so callers must supply their own separators.
		try (BufferedWriter fw = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND)) {

			fw.write(line);
		} catch (final IOException ioe) {
			LOG.error(ioe.getMessage(), ioe);
		}
	}

	/**
	 * Only writes if log folder has been set
	 */
	public static void logToFile(final String folder, final String fname, final String line) {
		if (Options.SELECT_FOLDER_MESSAGE.equals(folder)) {
			return;
		}
		final String name = fname.replace(":", "_");
		createDirIfNotExists(folder);

		final Path path = Paths.get(folder + "/" + name);
		try (BufferedWriter fw = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND)) {

			fw.write(line);
		} catch (final IOException ioe) {
			LOG.error(ioe.getMessage(), ioe);
		}
	}

	/**
	 * Only returns filewriter if folder has been set
	 */
	public static BufferedWriter getFileWriter(final String folder, final String fname) {
		if (Options.SELECT_FOLDER_MESSAGE.equals(folder)) {
			return null;
		}
		createDirIfNotExists(folder);

		final String name = fname.replace(":", "_");
		final Path path = Paths.get(folder + "/" + name);
		try {
			// The caller owns the returned writer and must close it; null means no folder chosen
			// or the open failed.
			return Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (final IOException ioe) {
			LOG.error(ioe.getMessage(), ioe);
		}
		return null;
	}

	public static long getFileSize(final String fname) {
		final String name = fname.replace(":", "_");
		// Unlike the other methods, the name is used as a path on its own, relative to the working
		// directory unless absolute, and no folder is prepended.
		final Path path = Paths.get(name);
		try {
			return Files.size(path);
		} catch (final IOException e) {
			LOG.error(e.getMessage(), e);
		}
		return -1;
	}

	static void writeToCsv(final String fname, final String data, final String headers) {
		final String folder = Options.getUserFolder();
		if (Options.SELECT_FOLDER_MESSAGE.equals(folder)) {
			return;
		}
		final String name = fname.replace(":", "_");

		// see if file is already there, no headers need to be added anymore
		if (Files.notExists(Paths.get(folder + "/" + name), LinkOption.NOFOLLOW_LINKS)) {
			// The file's existence is checked before any append, so headers are written only when
			// this call is about to create the file; reversing the order would put rows before the
			// header.
			PaFileUtils.logToFile(fname, headers);
		}

		// getCsv puts "\r\n" before the row, which also ends the header line written above.
		PaFileUtils.logToFile(fname, getCsv(data));
	}

	private static String getCsv(final String in) {
		// Example: "DATA: 1 2" becomes "DATA,1 2", then "DATA,1,2", then "1,2", returned as
		// "\r\n1,2".
		return "\r\n" + in.replace(": ", ",").replace(" ", ",").replace("DATA,", "");
	}
}

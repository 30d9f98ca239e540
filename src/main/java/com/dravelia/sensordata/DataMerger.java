/*
 * Shows a JavaFX window for picking a folder of SD card files and a destination, then cleans and
 * merges those files on a background thread. Each top-level source file is read line by line, in
 * name order. Rows with at least 36 fields whose second field has six colon-separated parts go to
 * a per-device CSV named after that field. Other .log and .txt lines go to session-wide files.
 * Writers are cached in logFiles for the whole run. showResults sums the per-file counts in
 * fileStats into the text area and a results file.
 */
package com.dravelia.sensordata;

import com.dravelia.desktop.DraveLiaGui;
import com.dravelia.sensormonitor.Options;
import com.dravelia.sensormonitor.PaFileUtils;
import com.dravelia.sensormonitor.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataMerger {

	/**
	 * Each Text node holds either its prompt or the chosen path, so comparing its text with the
	 * prompt tells whether a folder has been picked.
	 */
	private static final String SELECT_SOURCE_MESSAGE = "Click here to set or change the SD files location";
	private static final String SELECT_DEST_MESSAGE = "Click here to set or change the MERGED files location";
  private final static Logger LOG = LoggerFactory.getLogger(DataMerger.class);

	Text fileLocation;
	Text fileDestination;
  TextArea fileResults;

  CheckBox cbOverwrite;
  Button cleanButton;
  
  Map<String, Stats> fileStats = new HashMap<>();
  private DraveLiaGui callback;

  String sessionName = "";
  
	/**
	 * Holds the open writers, keyed by output file name. getLogFile creates them on first use and
	 * resetLogFiles closes them.
	 */
	Map<String, LogFile> logFiles = new HashMap<>();
	
	/**
	 * Closing a writer flushes its buffered output. This runs before each new run and again after
	 * the results are shown.
	 */
	private void resetLogFiles() {
		for (Map.Entry<String, LogFile> entry : logFiles.entrySet()) {
			entry.getValue().close();
		}
		logFiles.clear();
	}
	
  public void start(Stage primaryStage, DraveLiaGui callback) {
  	this.callback = callback;
      primaryStage.setTitle("DraveLia - Clean and Merge SD Data");

      cleanButton = new Button("Clean & Merge Files");
      EventHandler<ActionEvent> cleanHandler = new EventHandler<ActionEvent>() {
          @Override public void handle(ActionEvent e) {
          	// A millisecond stamp keeps the log, txt and results file names distinct per run.
          	// Writers from an earlier run are closed first. The button stays off until this run ends.
          	cleanButton.setDisable(true);
          	sessionName = String.valueOf(System.currentTimeMillis());
          	resetLogFiles();
          	checkFiles();
          }
      };
      cleanButton.setOnAction(cleanHandler);
      cleanButton.setDisable(true);

      Button viewButton = new Button("View Data");
      EventHandler<ActionEvent> viewHandler = new EventHandler<ActionEvent>() {
          @Override public void handle(ActionEvent e) {
          	viewFiles();
          }
      };
      viewButton.setOnAction(viewHandler);
      viewButton.setDisable(true);
      
      fileLocation = new Text(SELECT_SOURCE_MESSAGE);
      fileDestination = new Text(SELECT_DEST_MESSAGE);
      fileResults = new TextArea();
      fileResults.setFont(Font.font ("Courier", 12));
      // A cancelled dialog keeps the old text, so the buttons stay off until a real folder is
      // chosen. The destination defaults to source/merged only while it is still unset.
      fileLocation.setOnMouseClicked(event -> {
		fileLocation.setText(getFolderLocation(primaryStage, fileLocation.getText()));
		if (!SELECT_SOURCE_MESSAGE.equals(fileLocation.getText())) {
			if (SELECT_DEST_MESSAGE.equals(fileDestination.getText()) || fileDestination.getText().length() == 0) {
				fileDestination.setText(fileLocation.getText() + "/merged");
			}
			cleanButton.setDisable(false);
      viewButton.setDisable(false);
			cleanButton.requestFocus();
		}
      });
      
      fileDestination.setOnMouseClicked(event -> {
		fileDestination.setText(getFolderLocation(primaryStage, fileDestination.getText()));
      });
      
      GridPane grid = new GridPane();
      Text tSource = new Text("Source:");
      GridPane.setHalignment(tSource, HPos.RIGHT);
      Text tDest = new Text("Destination:");
      GridPane.setHalignment(tDest, HPos.RIGHT);
      grid.setVgap(2);
      grid.setHgap(5);
      grid.setPadding(new Insets(5, 5, 5, 5));
      grid.add(tSource, 0, 0);
      grid.add(fileLocation, 1, 0);
      grid.add(tDest, 0, 1);
      grid.add(fileDestination, 1, 1);
      cbOverwrite = new CheckBox("Overwrite Existing Files");
      cbOverwrite.setSelected(true);
      grid.add(cbOverwrite,1,2);
      
      BorderPane root = new BorderPane(fileResults);
      root.setTop(grid);
      
      HBox buttons = new HBox(cleanButton,viewButton);
      root.setBottom(buttons);
      
      Scene scene = new Scene(root);
      
      primaryStage.setScene(scene);
      primaryStage.show();
  }


  private void viewFiles() {
  	Options.setUserFolder(fileDestination.getText());
  	callback.doMonitor();
  }
  
  String getFolderLocation(Stage stage, String was) {
  	DirectoryChooser chooser = new DirectoryChooser();
  	File folder = chooser.showDialog(stage);
  	if (folder == null) {
  		return was;
  	}
	return folder.getPath();
  }
  
  /**
   * Runs on a daemon thread so the window stays responsive. Text area and button updates go
   * through Platform.runLater.
   */
  private void checkFiles() {
  	Thread thread = new Thread(new Runnable() {
		public void run() {
			try {
		  		Set<String> files = PaFileUtils.listFilesUsingFileWalk(fileLocation.getText(), 1);
		  		List<String> fileList = new ArrayList<>();
		  		for (String s : files) {
		  			fileList.add(s);
		  		}
		  		// Sorting by name fixes the order in which rows reach each merged file.
		  		Collections.sort(fileList); 
		  		
		  		// Both session files are created at the start of a run, without headers, even if
		  		// no line ever goes to them.
		  		LogFile logFile = getLogFile("merged_log_" + sessionName + ".TXT", false); 
		  		LogFile txtFile = getLogFile("merged_txt_" + sessionName + ".TXT", false); 

		  		for (String s : fileList) {
		  			Stats stats = new Stats();
		  			// Names without a dot, or containing "merged" such as the merged_log_ and
		  			// merged_txt_ outputs, are skipped. They still get an entry with zero counts
		  			// in the results.
		  			if (s.contains(".") && !s.contains("merged")) {
		  	  			Platform.runLater(new Runnable() {
		  					public void run() {
		  						fileResults.appendText("Processing " + s + "\r\n");
		  					}
		  				});
		  				// The extension is the part between the first and second dot: "a.CSV"
		  				// gives "CSV", while "a.b.csv" gives "b".
		  				String ext = s.split("\\.")[1];
		  				try (LineIterator it = FileUtils.lineIterator(new File(fileLocation.getText() + "/" + s), "UTF-8")) {
		  					while (it.hasNext()) {
		  						String line = it.nextLine();
		  						processLine (ext, line, logFile, txtFile, stats);
		  					}
		  				} catch (IOException e) {
		  					// A read failure on one file is logged, and the loop moves on to the
		  					// next file.
		  					LOG.error(e.getMessage(), e);
		  				}
		  			}
		  			fileStats.put(s, stats);
		  		}
			} catch (IOException e) {
		        if (LOG.isErrorEnabled())
		            LOG.error(e.getMessage(), e);
			}
			
			// The results are written before resetLogFiles closes the writers, so the output file
			// list reflects this run's cache.
			Platform.runLater(new Runnable() {
				public void run() {
					cleanButton.setDisable(false);
					showResults();
					resetLogFiles();
				}
			});
		}
	});
  	thread.setDaemon(true);
  	thread.start();
  }
  
  /**
   * " UTC" is swapped before the remaining spaces become "T". In the other order its leading space
   * would turn into "T" first and the suffix would never match.
   */
  String convertTime(String time) {
	  return time.replace("-", "/").replace(" UTC", "z").replace(" ", "T");
  }

  private void processLine(String ext, String line, LogFile logFile, LogFile txtFile, Stats stats) {
	String[] fields = line.trim().split(",");
	// Six colon-separated parts in field 1 mark a full data row. Such a row is routed to the file
	// named after that field plus the source extension.
	if (fields.length >= 36 && fields[1].split(":").length == 6) {
		appendToFile(getLogFile(fields[1] + "." + ext, true), stats, fields, ext);
	} else {
		// Other lines are counted as undated CSV, LOG or other, by extension. Only .log and .txt
		// lines are copied out, so short lines from other files are counted but dropped.
		logStats(stats, ext, 0);
		if ("log".equalsIgnoreCase(ext)) {
			logFile.write(line.trim() + "\r\n");
		} else if ("txt".equalsIgnoreCase(ext)) {
			txtFile.write(line.trim() + "\r\n");
		}
	}
  }

  /**
   * The column order matches a row after appendToFile has inserted the AQI columns at positions
   * 18, 19, 32 and 33.
   */
  private static String getHeaders() {
	  return "UTCDateTime,mac_address,firmware_ver,hardware,current_temp_f,current_humidity,current_dewpoint_f,pressure,adc,mem,rssi,uptime,pm1_0_atm,pm2_5_atm,pm10_0_atm,pm1_0_cf_1,pm2_5_cf_1,pm10_0_cf_1,pm2.5_aqi_atm,pm2.5_aqi_cf_1,p_0_3_um,p_0_5_um,p_1_0_um,p_2_5_um,p_5_0_um,p_10_0_um,pm1_0_atm_b,pm2_5_atm_b,pm10_0_atm_b,pm1_0_cf_1_b,pm2_5_cf_1_b,pm10_0_cf_1_b,pm2.5_aqi_atm_b,pm2.5_aqi_cf_1_b,p_0_3_um_b,p_0_5_um_b,p_1_0_um_b,p_2_5_um_b,p_5_0_um_b,p_10_0_um_b,gas";
  }

  void logStats(Stats stats, String type, long date) {
	  if ("CSV".equalsIgnoreCase(type)) {
		  if (date > 0) {
			  stats.csvDated++;
		  } else {
			  stats.csvUndated++;
		  }
	  } else if ("LOG".equalsIgnoreCase(type)) {
		stats.log++;
	  } else {
		  stats.other++;
	  }
  }

  void appendToFile(LogFile logFile, Stats stats, String[] line, String ext) {
	  List<String> paramList = new ArrayList<>(Arrays.asList(line));
	  // The firmware major version is the text of field 2 before its first dot. A non-numeric
	  // value drops the row without counting it.
	  String version = line[2];
	  String v = version.split("\\.")[0];
	  if (!Utils.isNumeric(v)) {
		  return;
	  }
	  int verMajor = Integer.parseInt(v);

	  // Firmware below 4 has no AQI columns, so four are computed. Inserting twice at 18 puts the
	  // AQI of field 13 (pm2_5_atm) at 18 and that of field 16 (pm2_5_cf_1) at 19. Indices 30 and
	  // 27 are then read after that shift, which places the channel B values at 32 and 33.
	  if (verMajor < 4) {
		  paramList.add(18, String.valueOf(AqiFunctions.aqiFromPm(Utils.getDouble(paramList.get(16)))));
		  paramList.add(18, String.valueOf(AqiFunctions.aqiFromPm(Utils.getDouble(paramList.get(13)))));
		  paramList.add(32, String.valueOf(AqiFunctions.aqiFromPm(Utils.getDouble(paramList.get(30)))));
		  paramList.add(32, String.valueOf(AqiFunctions.aqiFromPm(Utils.getDouble(paramList.get(27)))));
	  }
	  
	  StringBuilder row = new StringBuilder();
	  int index = 0;
	  for (String s : paramList) {
		  row.append(s);
		  if (index < paramList.size() - 1) {
			  row.append(',');
		  }
		  index++;
    }
    	// A time that fails to parse, or falls before Y2015, stays 0. The row is then counted as
    	// undated but still written.
    	long time = 0;
    	try {
	      time = Utils.getTimeFromString(line[0]);
	      if (time < com.dravelia.desktop.Utils.Y2015) {
	    	  // Before 1/1/2015
	    	  time = 0;
	      }
        } catch (Exception e) {
	        if (LOG.isErrorEnabled())
	            LOG.error(e.getMessage(), e);
          }
		logStats(stats, "CSV", time);
  		// The line break goes before each row, so nothing trails the last row in the file.
  		logFile.write("\r\n" + row.toString());
  }
  
  /**
   * Each name gets one LogFile per run. Headers and the overwrite choice apply only when the file
   * is first opened; later calls reuse the cached writer whatever writeHeaders says.
   */
  private LogFile getLogFile(String name, boolean writeHeaders) {
	if (logFiles.containsKey(name)) {
		return logFiles.get(name);
	}
	
	logFiles.put(name, new LogFile(fileDestination.getText(), name, writeHeaders, cbOverwrite.isSelected()));
	return logFiles.get(name);
}
    
/**
 * Clears the progress lines from the text area, then writes the summary to both the area and
 * MERGE_RESULTS_<session>.TXT in the destination.
 */
private void showResults() {
	BufferedWriter out = PaFileUtils.getFileWriter(fileDestination.getText(), "MERGE_RESULTS_" + sessionName + ".TXT");
	logResults(out, "Merge session " + sessionName + "\r\n");
  	logResults(out, "\r\nProcessed the following files:");
  	List<String> keyList = new ArrayList<>(fileStats.keySet());
  	Collections.sort(keyList);
  	fileResults.clear();
  	logResults(out, "\r\nFILE\t\tCSV\tLOG\tOTHER");
  	int csvDated = 0;
  	int csvUndated = 0;
  	int log = 0;
  	int other = 0;
  	for(String s : keyList) {
  		Stats stats = fileStats.get(s);
  		csvDated += stats.csvDated;
  		csvUndated += stats.csvUndated;
  		log += stats.log;
  		other += stats.other;
  		logResults(out, "\r\n" + s);
  		// Names shorter than 8 characters get an extra tab to keep the columns aligned.
  		if (s.length()<8) {
  			logResults(out, "\t");
  		}
  		// The per-file CSV column shows dated rows only; undated rows appear only in the total.
  		logResults(out, "\t" + stats.csvDated + "\t" + stats.log + "\t" + stats.other);
  	}
  	logResults(out, "\r\n\r\nTOTAL\t\tCSV\tLOG\tOTHER");
  	logResults(out, "\r\nLINES\t\t" + csvDated + "\t" + log + "\t" + other);
  	logResults(out, "\r\nUNDATED\t\t" + csvUndated);
	logResults(out, "\r\n\r\nOutput was written to the following files:\r\n");
	for (Map.Entry<String, LogFile> entry : logFiles.entrySet()) {
		logResults(out, entry.getKey().replace(":","_") + "\r\n");
	}
  	logResults(out, "\r\nMerge Complete");
  	try {
  		out.close();
  	} catch (IOException e) {
  		LOG.error(e.getMessage(), e);
  	}
}

private void logResults(BufferedWriter writer, String line) {
	fileResults.appendText(line);
	try {
		writer.write(line);
	} catch (IOException e) {
		LOG.error(e.getMessage(), e);
	}
}


	/**
	 * The file is recreated, holding the header line or nothing, when PaFileUtils reports a size
	 * of zero or less or when overwrite is set. A writer is then opened on it.
	 */
	static class LogFile {
  	BufferedWriter writer;
  	LogFile(String folder, String name, boolean writeHeaders, boolean overwrite) {
  		if (PaFileUtils.getFileSize(folder + "/" + name) <= 0 || overwrite) {
  			String headers = "";
  			if (writeHeaders) {
  				headers = getHeaders();
  			}
  			PaFileUtils.saveToFile(folder, name, headers);
  		}
  		writer = PaFileUtils.getFileWriter(folder, name);
  	}

		public void close() {
			try {
	      	writer.close();
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}

		/**
		 * Write errors are logged and swallowed, so a run carries on past them.
		 */
		public void write(String out) {
			try {
		      	writer.write(out);
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
  }

  static class Stats {
  	int csvDated = 0;
  	int csvUndated = 0;
  	int log = 0;
  	int other = 0;
  }
}

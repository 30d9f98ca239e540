/*
 * Downloads a URL to a local file, reporting each chunk's share of the total through
 * UpdateCallback.progress. downloadFile always writes from the start, while downloadFileWithResume
 * first learns the size with a HEAD request, asks for the remaining bytes with a Range header and
 * appends them. Both end in one copy loop that reads the fileLength and existingFileSize fields,
 * so each public method sets those before the loop.
 */
package com.dravelia.desktop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class ResumableDownload
{
    private long fileLength = 0;
    /**
     * Bytes already on disk that a resumed download appends to; zero makes the copy loop truncate
     * the file and write from the start.
     */
    private long existingFileSize = 0;
    private final UpdateCallback callback;
    public static final String ALREADYDOWNLOADED = "File download completed.";

    ResumableDownload(UpdateCallback callback)
    {
        this.callback = callback;
    }

    public long downloadFile(String downloadUrl, String saveAsFileName)
            throws IOException, URISyntaxException
    {
        File outputFile = new File(saveAsFileName);
        URLConnection downloadFileConnection = new URI(downloadUrl).toURL().openConnection();
        fileLength = downloadFileConnection.getContentLengthLong();
        return transferDataAndGetBytesDownloaded(downloadFileConnection, outputFile);
    }

    private long transferDataAndGetBytesDownloaded(URLConnection downloadFileConnection, File outputFile)
            throws IOException
    {
        long bytesDownloaded = 0;

        try (InputStream   is = downloadFileConnection.getInputStream();
             OutputStream  os = Files.newOutputStream(Paths.get(outputFile.toURI()), StandardOpenOption.CREATE,
                                                      existingFileSize > 0 ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING))
        {
            byte[] buffer = new byte[1024];
            int    bytesCount = is.read(buffer);
            while (bytesCount > 0)
            {
                os.write(buffer, 0, bytesCount);
                bytesDownloaded += bytesCount;

                // Counts the kept bytes too, so a resume continues the bar: 400 bytes kept of a
                // 1000-byte total plus a 100-byte first chunk gives (400 + 100) / 1000 = 0.5.
                double fraction = (double) (existingFileSize + bytesDownloaded) / fileLength;
                callback.progress(fraction);
                bytesCount = is.read(buffer);
            }
        }
        return bytesDownloaded;
    }

    public long downloadFileWithResume(String downloadUrl, String saveAsFileName) throws IOException, URISyntaxException
    {
        File outputFile = new File(saveAsFileName);
        URLConnection downloadFileConnection = addFileResumeFunctionality(downloadUrl, outputFile);
        // A server that ignores the range sends the whole file, which then replaces the part.
        if (downloadFileConnection instanceof HttpURLConnection
            && ((HttpURLConnection) downloadFileConnection).getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
        {
            existingFileSize = 0;
        }
        // A 206 response's Content-Length covers only the requested remainder, so the kept bytes
        // are added back; after any other HTTP status existingFileSize is zero and the header
        // alone is the total.
        fileLength = existingFileSize + downloadFileConnection.getContentLengthLong();

        if (!"application/octet-stream".equals(downloadFileConnection.getContentType()))
        {
            throw new IOException("File type is incorrect (" +
                                  String.valueOf(downloadFileConnection.getContentType()).split(";")[0] + ")");
        }
        return transferDataAndGetBytesDownloaded(downloadFileConnection, outputFile);
    }

    /**
     * Sets fileLength, existingFileSize and the Range header only when a partial file exists and
     * the connection is HTTP; the header has to be set here, before the response is first read.
     */
    private URLConnection addFileResumeFunctionality(String downloadUrl, File outputFile)
        throws IOException, URISyntaxException, ProtocolException
    {
        URLConnection downloadFileConnection = new URI(downloadUrl).toURL().openConnection();
        if (outputFile.exists() && downloadFileConnection instanceof HttpURLConnection)
        {
            var httpFileConnection = (HttpURLConnection) downloadFileConnection;
            HttpURLConnection tmpFileConn = (HttpURLConnection) new URI(downloadUrl).toURL().openConnection();
            tmpFileConn.setRequestMethod("HEAD");

            fileLength = tmpFileConn.getContentLengthLong();
            existingFileSize = outputFile.length();
            // Thrown before any data request, so a complete or larger local file is left
            // untouched.
            if (existingFileSize >= fileLength) throw new IOException(ALREADYDOWNLOADED);

            httpFileConnection.setRequestProperty("Range", "bytes=" + existingFileSize + "-" + fileLength);
        }
        return downloadFileConnection;
    }

}

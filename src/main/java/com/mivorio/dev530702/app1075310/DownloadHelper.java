/*
 * Fetches HTTP(S) resources. connect opens a connection and follows up to ten redirects itself.
 * download checks the status and content type, then streams the body to a temporary file that is
 * renamed into place. readText reads a whole stream as UTF-8 text. copy is the loop both use: it
 * writes in chunks of up to 64 KiB, asks the callback for a stop decision only at its reporting
 * steps, and closes both streams.
 */
package com.mivorio.dev530702.app1075310;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP(S) into a file, reporting progress to a callback that may stop it.
 */
public class DownloadHelper {

    /**
     * getProgressStep is read once before copying and again after every report, so the step may
     * change between reports.
     */
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download.
         */
        boolean onProgress(long bytesDone);

        int getProgressStep();
    }

    private static final int MAX_REDIRECTS = 10;

    /**
     * Streams the body into toFile + ".tmp" and renames it onto toFile when complete, so toFile
     * never holds a partial download. A stop request deletes the temporary file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressCallback cb) throws IOException {
        HttpURLConnection connection = connect(fromUri, "Accept", acceptHeader);
        try {
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if ((null != contentType) && (null != unacceptableMimeTypes)) {
                // Parameters are dropped and the case is folded before the lookup: "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg", so the collection should hold lower-case
                // types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                }
            }
            // HttpURLConnection gives -1 when the length is unknown, and that value is passed on
            // as it is.
            cb.setTotalBytes(connection.getContentLengthLong());

            File tempFile = new File(toFile.getPath() + ".tmp");
            boolean stopped;
            try {
                stopped = copy(connection.getInputStream(), new FileOutputStream(tempFile), cb);
            } catch (IOException e) {
                tempFile.delete();
                throw e;
            }
            // A stopped download returns normally, without an exception, and leaves toFile as it
            // was.
            if (stopped) {
                tempFile.delete();
            } else if (!tempFile.renameTo(toFile)) {
                tempFile.delete();
                throw new IOException("Unable to rename " + tempFile + " to " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }

    static final ProgressCallback NO_PROGRESS = new ProgressCallback() {
        @Override
        public void setTotalBytes(long totalBytes) {
        }

        @Override
        public boolean onProgress(long bytesDone) {
            return false;
        }

        @Override
        public int getProgressStep() {
            // The first report falls due only after Integer.MAX_VALUE bytes, so readText
            // effectively never calls back.
            return Integer.MAX_VALUE;
        }
    };

    /** Copies in to out, then closes out and in; true when cb stopped it. */
    static boolean copy(InputStream in, OutputStream out, ProgressCallback cb) throws IOException {
        try {
            byte[] buffer = new byte[64 * 1024];
            boolean stopped = false;
            long done = 0;
            long nextReport = cb.getProgressStep();
            int count;
            while (!stopped && ((count = in.read(buffer)) != -1)) {
                out.write(buffer, 0, count);
                done += count;
                // Example with a step of 100000: after the first 65536-byte read nothing is
                // reported. After the second read, done is 131072, onProgress runs, and the next
                // report waits for 231072.
                if (done >= nextReport) {
                    stopped = cb.onProgress(done);
                    nextReport = done + cb.getProgressStep();
                }
            }
            return stopped;
        } finally {
            // Because both streams are closed here, callers must not use either stream after copy,
            // even when it throws.
            out.close();
            in.close();
        }
    }

    /** The rest of in as UTF-8 text; closes in. */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes, NO_PROGRESS);
        return bytes.toString("UTF-8");
    }

    /**
     * Follows redirects by hand, since HttpURLConnection does not follow one between http and
     * https.
     */
    static HttpURLConnection connect(String fromUri, String header, String value) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (null != value) {
                connection.setRequestProperty(header, value);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Codes that are not redirects, and a 3xx without a Location header, are returned
            // unchecked; download then rejects any code outside 200 to 299.
            if ((code < 300) || (code > 399) || (null == location)) {
                return connection;
            }
            connection.disconnect();
            // Requests made while redirects runs from 0 to 9 may be followed, so ten redirects are
            // allowed; a 3xx on the eleventh request throws.
            if (redirects == MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + fromUri);
            }
            // Location is resolved against the current URL, so a relative target such as
            // "/feed.xml" keeps the host.
            url = new URL(url, location);
        }
    }
}

/*
 * Performs one blocking HTTP GET into a file. It checks the status and content type before opening
 * the file, then copies the body in 8192-byte reads while reporting progress. A finally block
 * deletes the file unless the copy finished and was not stopped.
 */
package com.belnorex.bible.king.james;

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
 * Fetches a file over HTTP into a local file, reporting its progress to a {@link Callback}.
 */
public final class HttpDownloader {

    private static final int TIMEOUT_MILLIS = 30000;
    private static final int READ_SIZE = 8192;

    /**
     * Told the total size once it is known, and the bytes written so far after each
     * getBufferSize() bytes and at the end. onProgress returns true to stop the download.
     */
    public interface Callback {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Writes the body of fromUri to file. An answer other than 2xx, or a Content-Type in
     * unacceptableMimeTypes, is an IOException and writes nothing. A stopped or failed download
     * leaves no partial file.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A null or empty acceptHeader sends no Accept header of its own.
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type counts, trimmed and lowercased: 'Text/HTML; charset=UTF-8'
                // becomes 'text/html', so entries of unacceptableMimeTypes match only when written
                // in lowercase without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            if (callback != null) {
                // getContentLength() gives -1 when the length is unknown, and the callback gets
                // that -1 as it stands.
                callback.setTotalBytes(connection.getContentLength());
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[READ_SIZE];
                long written = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    // Reports whenever at least getBufferSize() bytes came since the last report:
                    // with 65536 and full 8192-byte reads, reports come at 65536, 131072 and so
                    // on. A size of 0 or less reports after every read.
                    if (callback != null && written - reported >= callback.getBufferSize()) {
                        reported = written;
                        if (callback.onProgress(written)) {
                            // Returning here leaves complete false, so the finally block deletes
                            // the partial file.
                            return;
                        }
                    }
                }
                // A final report goes out only if bytes came after the last one: a 100000-byte
                // body with size 65536 ends with onProgress(100000), and a true answer there also
                // discards the file.
                complete = callback == null || written == reported || !callback.onProgress(written);
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}

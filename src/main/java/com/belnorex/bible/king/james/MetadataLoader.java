/*
 * Runs a blocking fetch in doInBackground and hands the outcome to onPostExecute. On success that
 * is a parsed TrackMetadata2; otherwise fail() first stores the error page and code in fields,
 * then returns TrackMetadata2.empty(), and onPostExecute passes those fields to onError.
 */
package com.belnorex.bible.king.james;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the 7.html page of a live stream's server (Shoutcast v1, at the server's root) and reads
 * its figures. Given the stream's address, it answers its ResultListener on the main thread: with
 * the figures, or with onError and then onResult(TrackMetadata2.empty()), so that the screen shows
 * the track without them.
 */
public class MetadataLoader extends TrackInfoTask<String, TrackMetadata2> {
    private static final String TAG = "MetadataLoader";
    /** The page came but is not a 7.html page; onError gets the page. */
    private static final int ERROR_NOT_7HTML = -1;
    /** No page came: the server could not be reached or read; onError gets the reason. */
    private static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error; onError gets the page it sent. */
    private static final int ERROR_HTTP_STATUS = -3;
    private static final int TIMEOUT_MS = 10000;

    /** Answer of a MetadataLoader. */
    public interface ResultListener {
        /** The stream's figures, or TrackMetadata2.empty() after onError. */
        void onResult(TrackMetadata2 metadata);

        /**
         * The lookup failed: statusCode -1 (the page is not a 7.html page) and -3 (HTTP error) give
         * the page's html, -2 (no page) gives the reason.
         */
        void onError(String html, int statusCode);
    }

    private final ResultListener listener;
    /**
     * Set only by fail() on the background thread and read in onPostExecute.
     */
    private String errorHtml;
    private int errorCode;

    public MetadataLoader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata2 doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // Resolving an absolute path keeps the stream address's scheme, host and port but
            // drops its path, so a stream path of /stream becomes /7.html on the same server.
            URL page = new URL(new URL(params[0]), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers send the stream itself, not the page, to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Only 200 counts. Any other status, including other 2xx codes, ends as
            // ERROR_HTTP_STATUS with the error body, or an empty string when the server sent none.
            if (code != HttpURLConnection.HTTP_OK) {
                InputStream error = connection.getErrorStream();
                return fail(error != null ? read(error) : "", ERROR_HTTP_STATUS);
            }
            String html = read(connection.getInputStream());
            TrackMetadata2 metadata = parse(html);
            return metadata != null ? metadata : fail(html, ERROR_NOT_7HTML);
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Unable to load 7.html for " + params[0], e);
            return fail(String.valueOf(e), ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata2 result) {
        // onError fires only when the result is the object TrackMetadata2.empty() returns.
        // onResult follows in every case.
        if (result == TrackMetadata2.empty()) {
            listener.onError(errorHtml, errorCode);
        }
        listener.onResult(result);
    }

    private TrackMetadata2 fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return TrackMetadata2.empty();
    }

    /**
     * The figures of a 7.html page, whose body is
     * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
     * (the title may hold commas); null when the page is not such a page.
     */
    static TrackMetadata2 parse(String html) {
        // Tags are found in a lowercased copy so that <BODY> also matches, but the text is cut
        // from the original html.
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        // Searching from start + 1 keeps a closing tag that comes before the opening one from
        // being used. Without <body>, start is -1 and the check below rejects the page.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas in the title: '3,1,10,100,5,128,Song, Part 2' gives the
        // title 'Song, Part 2'. Fewer than seven fields return null.
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            // Each of the first six fields must be an integer after trimming. A value like '128k'
            // throws here, and the page then counts as not a 7.html page.
            return new TrackMetadata2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 once all are read, and the stream is closed even when
            // reading fails.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

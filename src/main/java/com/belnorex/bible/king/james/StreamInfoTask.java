/*
 * Looks up a track's artist, album and year off the main thread. doInBackground opens a
 * MediaMetadataRetriever on the URI, builds a TrackMetadata from it and releases the retriever in
 * every case. onPostExecute then hands the result to the callback on the main thread, and that
 * result is null when reading failed.
 */
package com.belnorex.bible.king.james;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

/** Reads the tags of a file given by its URI: an http(s) address, a file:// URI or a path. */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private static final String TAG = "StreamInfoTask";
    private final MetadataCallback callback;

    public StreamInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                // A file: URI is reduced to its path, since this overload takes a path; any other
                // string is passed on unchanged.
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of " + uri, e);
            // Null tells the callback that no tags could be read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "Unable to release the retriever", e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        callback.onMetadata(result);
    }
}

/*
 * Reads an asset's media tags off the main thread with MediaMetadataRetriever and delivers a
 * TrackMetadata, or null on failure, to the callback in onPostExecute. The retriever and the
 * descriptor are released in doInBackground whether the read worked or not.
 */
package com.belnorex.bible.king.james;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

/** Reads the tags of an asset, given as an AssetFileDescriptor (closed when read). */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private static final String TAG = "AssetInfoTask";
    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's region of the descriptor's
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the asset's tags", e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "Unable to release the retriever", e);
            }
            try {
                afd.close();
            } catch (Exception e) {
                Log.w(TAG, "Unable to close the asset", e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // A failed read arrives here as null, so every callback must accept null.
        callback.onMetadata(result);
    }
}

/*
 * Runs one sound request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, folder and sound type from the intent, openTrack picks the source stream, copy writes it
 * into a new MediaStore entry made by insert, and that entry becomes the default sound of its
 * type. Any failure removes the half-made row or file and ends in broadcastError instead of the
 * RINGTONE_SET broadcast.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * {@link IntentService} that sets a track as ringtone, notification or alarm sound. It copies the
 * track (an asset under the playlist's folder, the downloaded copy in the audio cache, or the file
 * itself over HTTP) into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of its type. It answers with the local broadcast
 * RINGTONE_SET (the type in RINGTONE_TYPE) or ERROR (the message in Intent.EXTRA_TEXT).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras of the start intent: the AudioItem as a Parcelable, the playlist's asset folder, and
     * one of RingtoneManager's TYPE_ constants.
     */
    public static final String AUDIO_ITEM = "com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions of the local broadcasts that report the outcome.
     */
    public static final String RINGTONE_SET = "com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.belnorex.bible.king.james.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    /**
     * The cache file every screen hands to AudioCacheService.setCurrentFile.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Used for both the connect and the read timeout of the HTTP fallback in openTrack.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no answer at all, unlike a missing track, which gets an error
        // broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri.length() == 0) {
            broadcastError(getString(R.string.ringtone_error_no_track));
            return;
        }

        String directory;
        // Chooses the public folder for the type; any value other than notification or alarm is
        // treated as a ringtone and the type is reset to match.
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
        default:
            type = RingtoneManager.TYPE_RINGTONE;
            directory = Environment.DIRECTORY_RINGTONES;
            break;
        }
        // The file name comes from the last path segment, for example "track.mp3" for a uri ending
        // in "/audio/track.mp3", and is the whole uri when there is none.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.uri;
        }
        String title = item.title.length() > 0 ? item.title : name;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The name is URI-encoded before the extension is taken, as getFileExtensionFromUrl
        // expects URL text; an unknown extension gives null and the column is left out.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true, matching the type chosen above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        File file = null;
        // The input stream is closed by try-with-resources on every path, including failures.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file in the public folder and hands out
                // a stream to it; the row stays pending until the copy is whole.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // uri is set before the copy, so a failed copy lets the catch delete the pending
                // row.
                uri = insert(resolver, values);
                copy(in, resolver.openOutputStream(uri));
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("No folder " + dir);
                }
                // file is assigned before the copy, so a partial copy is deleted by the catch
                // below.
                file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // On older systems the row points at the file already written, so it is inserted
                // only after the copy.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(resolver, values);
            }
            // Needs the write-settings permission, which the screen asks for before it starts us.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // Any failure in opening, copying, inserting or setting the default ends here; the row
            // and the file are removed so no half-copied sound is left listed.
            Log.w(TAG, "Could not set " + item.uri + " as sound type " + type, e);
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            if (file != null) {
                file.delete();
            }
            broadcastError(getString(R.string.ringtone_error, title));
            return;
        }

        // Reached only after setActualDefaultRingtoneUri succeeded; the type sent back is the
        // normalised one.
        Intent done = new Intent(RINGTONE_SET);
        done.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * An asset opens from folder + "/" + uri (the uri alone when there is no folder); a remote
     * track opens from its downloaded copy when the audio cache holds one, otherwise over HTTP.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "audio" and uri "psalm23.mp3" open the asset "audio/psalm23.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        // A cache entry whose file has since gone falls through to the network.
        if (cache != null && cache.isDownloaded(item.uri)) {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        // The connection is closed before throwing so a failed response does not keep it open.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static Uri insert(ContentResolver resolver, ContentValues values) throws IOException {
        // A null result, which the resolver gives when it could not add the row, becomes an
        // IOException so the caller's cleanup and error broadcast run.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("No MediaStore row for " + values);
        }
        return uri;
    }

    /**
     * Copies the track into the output, which it closes; the caller closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // ContentResolver.openOutputStream may give null; this turns that into the same failure
        // path as a write error.
        if (out == null) {
            throw new IOException("No stream to write to");
        }
        try (OutputStream output = out) {
            // The buffer size is the one FileDownloader uses.
            byte[] buffer = new byte[FileDownloader.BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        }
    }

    private void broadcastError(String message) {
        // The message is already localised, so the receiver can show it as it is.
        Intent intent = new Intent(ERROR);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

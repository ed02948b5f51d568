/*
 * Drives SetRingtoneService once per test under Robolectric and checks both its broadcast reply
 * and the system state it leaves. run() first registers a local receiver for RINGTONE_SET and
 * ERROR that stores every broadcast in answers. It then runs the service with the item, the folder
 * "audio" and a ringtone type. The success test reads the default sound back through
 * RingtoneManager and the content resolver, and the failure test checks that no default was set.
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService copies a track into the public sound folder and makes it the default. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each method, so this list starts empty in each test and
     * counts only that test's broadcasts.
     */
    private final List<Intent> answers = new ArrayList<>();

    private void run(AudioItem item, int type) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "audio");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent runs onHandleIntent on the test thread, so the service's work is done by
        // the time run returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() {
        run(new AudioItem("track.ogg", "Genesis 1", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(1, answers.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0).getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, answers.get(0).getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        // The default is read back from RingtoneManager rather than taken from the broadcast, so a
        // success reply with no default set would fail here.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(sound, new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // A non-empty file in the public notifications folder shows the track's bytes were
            // copied, and IS_NOTIFICATION 1 shows the row is marked as a notification sound.
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, file.getParentFile().getName());
            assertTrue(file.length() > 0);
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void missingTrackBroadcastsError() {
        run(new AudioItem("missing.ogg", "Missing", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(1, answers.size());
        assertEquals(SetRingtoneService.ERROR, answers.get(0).getAction());
        // A null alarm default shows the failed copy left no sound set for that type.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

/*
 * Drives AudioService under Robolectric through the same intents its notification buttons carry
 * and through the shadow media player's clock, then checks both the state broadcasts and the
 * service's own state. Each test starts from setUp, which gives both stream URIs a 1000 ms length
 * with no preparation delay, starts the service, hands it a two-track playlist and records every
 * state broadcast in order. The helpers call onStartCommand directly and then idle the main
 * looper, because the broadcasts and the player's callbacks only arrive when posted work runs.
 * Every assertion on states therefore follows such an idle.
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as its notification and the end of a track drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Both entries get media info in setUp before the service sees them, so the shadow player can
     * prepare them and time them.
     */
    private static final String[] URIS = {"http://localhost:18604/a.mp3", "http://localhost:18604/b.mp3"};

    private AudioService service;
    /**
     * Filled by the receiver in arrival order; tests read its last entry or compare the whole
     * list, and clear it to look only at what follows.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // MediaInfo(1000, 0) is a 1000 ms track that prepares without delay, which is why
            // idling for 1100 ms later runs one track past its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        service = Robolectric.setupService(AudioService.class);
        // The four arrays are parallel, one entry per track: URI, title, description and type, so
        // track 0 is titled "A" and track 1 is titled "B".
        service.setPlaylist(new Playlist.PlaylistExpander("test", "Test")
                .expand(URIS, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"url", "url"}).build());
        // Registered after the service is set up, so a broadcast sent during setup is not
        // recorded; all recorded states come from the helpers' intents and the player's clock.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, new IntentFilter(AudioService.BROADCAST_STATE_CHANGED));
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Without this idle the state broadcast is still queued on the main looper, and lastState
        // would read an older entry or throw on an empty list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        // An explicit intent with the service's play action and the track index extra; for
        // example, play(1) asks for track "B".
        send(new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null once the service has cancelled its notification, which the stop test relies
        // on.
        return shadowOf(manager).getNotification(R.id.audio_playback_notification);
    }

    /** Sends the intent of the notification's action for the given audio action. */
    private void tap(String action) {
        // Each button's PendingIntent is read back as the Intent it wraps, so tap sends exactly
        // what the button would send.
        for (Notification.Action button : notification().actions) {
            Intent intent = shadowOf(button.actionIntent).getSavedIntent();
            if (action.equals(intent.getAction())) {
                send(intent);
                return;
            }
        }
        fail("no notification action " + action);
    }

    private String lastState() {
        // Throws IndexOutOfBoundsException when nothing has been broadcast yet.
        return states.get(states.size() - 1);
    }

    @Test
    public void notificationActionsPauseSkipAndStop() {
        play(0);
        assertEquals("Playing", lastState());

        tap(service.getPauseAction());
        assertEquals("Paused", lastState());
        // The broadcast state and getState must agree after the pause.
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        // Next from track 0 moves to track 1, so the title becomes "B" and playback resumes even
        // though the service was paused.
        tap(service.getNextAction());
        assertEquals("Playing", lastState());
        assertEquals("B", service.getCurrentItem().title);

        tap(service.getStopAction());
        assertEquals("Stopped", lastState());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stop also removes the notification, so the lookup finds none.
        assertNull(notification());
    }

    @Test
    public void endOfLastTrackReplaysItUnderRepeatOneAndStopsUnderOff() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // 1100 ms passes the 1000 ms end of "B", the last track; under ONE_TRACK the same track is
        // prepared and played again, which gives the four states in this order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);
        assertEquals("B", service.getCurrentItem().title);

        // The repeat mode changes during play; clearing states leaves only what the next track end
        // produces, which under OFF is a single stop.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        states.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList("Stopped"), states);
    }

    @Test
    public void aPauseWhileADroppedStreamWaitsToRetryHoldsTheTrackWhenItComesBack() {
        ShadowMediaPlayer.MediaInfo dropping = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The stream reports a server-died error 100 ms into its 1000 ms; adding this info
        // replaces the info that setUp gave URIS[0].
        dropping.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[0]), dropping);
        play(0);
        // 200 ms runs past the error, and the test expects a position of -1 while the dropped
        // stream waits to retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(-1, service.getPosition());

        send(new Intent(service.getPauseAction(), null, service, AudioService.class));
        // After 1100 ms, by which time the stream is back, the pause must still hold and the track
        // must still be "A".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals("A", service.getCurrentItem().title);
    }
}

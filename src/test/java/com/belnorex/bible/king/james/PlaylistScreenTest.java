/*
 * Runs one test instance per screen that AppDriver.playlistScreens lists, each a playlist activity
 * loaded by class name from this package. start builds the activity through resume and has the
 * driver run, after which the screen's RecyclerView holds its expanded playlist and titles holds
 * that screen's own track titles. Rows, context menus and option items are then driven directly:
 * row lays the list out so view holders exist, contextMenu captures the entries a long press would
 * add, choose selects one by group and row, and waitFor polls for results that arrive from
 * background work. Resource names are derived from the screen name.
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Each playlist screen of R.array.activity_000_classes, driven as a user would drive it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return AppDriver.playlistScreens();
    }

    private final String screen;
    private AppDriver driver;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView list;
    private String[] titles;

    public PlaylistScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        driver = new AppDriver();
        // The parameter is a simple class name, so prefixing this package's name and a dot yields
        // the class to build.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        controller = Robolectric.buildActivity(cls).setup();
        activity = controller.get();
        // The saved list is not found, so the screen has its manager expand and save it.
        driver.run();
        list = activity.findViewById(R.id.recycler);
        // Looked up by name as the screen name plus "_track_titles"; if no such array exists the
        // lookup gives 0 and getStringArray throws.
        titles = activity.getResources().getStringArray(res("array", "_track_titles"));
    }

    private int res(String type, String suffix) {
        // For a screen named S and the suffix "_track_types", this resolves the array
        // S_track_types; a missing resource gives 0.
        return activity.getResources().getIdentifier(screen + suffix, type, activity.getPackageName());
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) list.getAdapter();
    }

    private View row(int position) {
        // A RecyclerView binds view holders only during layout. A fixed 480 by 2000 px layout
        // gives the top rows a holder; a row below that height has none, and itemView then throws
        // a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Every click is followed by driver.run before the test reads any state.
        driver.run();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // At most 2000 rounds of 10 ms, about 20 seconds; each round idles the main looper so that
        // results posted back from background threads are handled.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    /** The row's context menu as a long press builds it, each entry kept in a RoboMenu. */
    private Menu contextMenu(int position) {
        RoboMenu items = new RoboMenu(activity);
        // A dynamic proxy stands in for ContextMenu. Calls to add are forwarded to the RoboMenu,
        // which keeps the entries, and every other call returns the proxy itself, so chained calls
        // such as setHeaderTitle keep working.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
            new Class<?>[] {ContextMenu.class}, (proxy, method, args) ->
                method.getName().equals("add") ? method.invoke(items, args) : proxy);
        ((View.OnCreateContextMenuListener) list.findViewHolderForAdapterPosition(position))
            .onCreateContextMenu(menu, row(position), null);
        return items;
    }

    private boolean choose(Menu menu, int group, int position) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // An entry matches by group id and by an item id equal to the row position, so
            // choose(menu, 6, 0) selects the group 6 entry of row 0; the result is what
            // onContextItemSelected returns.
            if (item.getGroupId() == group && item.getItemId() == position)
                return activity.onContextItemSelected(item);
        }
        throw new AssertionError("no context menu entry " + group + " for row " + position);
    }

    private boolean showsTrackInfoOf(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Stays false until the latest dialog is showing and has a title view whose text starts
        // with that row's title, so it can be polled while the lookup runs.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
            && trackInfoText(R.id.title_text).startsWith(adapter().getItem(position).title);
    }

    private String trackInfoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        // A hidden field reads as empty, so tests can compare missing data with "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listsItsTracksWithTheFeedExpanded() {
        String[] types = activity.getResources().getStringArray(res("array", "_track_types"));
        int plain = 0;
        for (int i = 0; i < titles.length; i++) {
            // Podcast rows are skipped. The other titles must fill the first adapter positions in
            // array order, so types {plain, podcast, plain} put titles[0] and titles[2] at
            // positions 0 and 1.
            if (!"podcast".equals(types[i])) {
                assertEquals(titles[i], adapter().getItem(plain).title);
                plain++;
            }
        }
        // More items than plain tracks means the podcast entries were expanded into at least one
        // item of their own.
        assertTrue(adapter().getItemCount() > plain);
        // Row 0 must show titles[0], which also requires that the first track is not a podcast.
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void playsATappedTrackWithItsControls() throws Exception {
        row(0).performClick();
        driver.run();
        assertTrue(driver.audioService.isPlaying());
        assertEquals(titles[0], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag by the user, so the screen seeks to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        driver.run();
        assertEquals(2000, driver.audioService.getPosition());
        // 2000 ms is shown in minutes and seconds as "0:02".
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        click(R.id.pause);
        assertTrue(driver.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While playback is paused, the current time view's visibility must change within 500 ms.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());

        click(R.id.next);
        // Next goes to adapter position 1, which is not titles[1] when a podcast sits between the
        // tracks.
        assertEquals(adapter().getItem(1).title, driver.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], driver.audioService.getCurrentItem().title);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        driver.run();
        assertTrue(driver.audioService.isStopped());
    }

    @Test
    public void keepsShuffleAndRepeatInPreferences() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Shuffle is now on and the indicator set repeat-one; the menu item then sets repeat-all,
        // which is the mode the next start must keep.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        // A new start of the screen, with a new service, plays with the modes it kept.
        start();
        row(0).performClick();
        driver.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfAFile() throws Exception {
        // Group 6 opens the track info dialog; row 0 is an asset whose stored description must be
        // shown unchanged.
        choose(contextMenu(0), 6, 0);
        waitFor(() -> showsTrackInfoOf(0));
        assertEquals(adapter().getItem(0).description, trackInfoText(R.id.description_text));

        int remote = 1;
        // The shadow retriever returns metadata registered for the row's URI, so the dialog's
        // artist field must show this value.
        ShadowMediaMetadataRetriever.addMetadata(adapter().getItem(remote).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Moses");
        choose(contextMenu(remote), 6, remote);
        waitFor(() -> showsTrackInfoOf(remote));
        assertEquals("Moses", trackInfoText(R.id.artist_text));
    }

    @Test
    public void bringsBackATrackInfoLookupWhileItsListIsStillLoading() throws Exception {
        // The asset's lookup is held, so it is still running when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With the executor swallowing tasks the lookup never runs, so it is still outstanding
        // when the activity is torn down.
        choose(contextMenu(0), 6, 0);
        Bundle saved = new Bundle();
        // State is saved first, and the new instance is later built from this bundle.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // Passing null restores the default executor, so the recreated screen's tasks run.
        ShadowPausedAsyncTask.overrideExecutor(null);

        // Android prepares the restored progress dialog before the list has loaded again.
        activity = Robolectric.buildActivity(activity.getClass()).setup(saved).get();
        activity.showDialog(3);
        driver.run();
        // Once the list is back, the restored dialog must hold row 0's title.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
            && trackInfoText(R.id.title_text).startsWith(titles[0]));
    }

    @Test
    public void showsTheFiguresOfAStream() throws Exception {
        int stream = 2;
        // Row 2 is a stream; the dialog's status text must start with the online string, which
        // needs an answer from the stream's server.
        choose(contextMenu(stream), 6, stream);
        waitFor(() -> showsTrackInfoOf(stream));
        assertTrue(trackInfoText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void sharesATrack() {
        // Group 4 sends an ACTION_SEND intent whose text includes the track's title.
        choose(contextMenu(0), 4, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
    }

    /**
     * Through the write-settings screen and the storage permission, as a screen that offers the
     * entry has it; a screen whose settings turn the entries off offers none.
     */
    @Test
    public void setsATrackAsNotificationSound() throws Exception {
        Menu menu = contextMenu(0);
        // A screen without group 2 must also lack groups 1 and 3, and for such a screen the test
        // ends here.
        if (!hasEntry(menu, 2)) {
            assertFalse(hasEntry(menu, 1) || hasEntry(menu, 3));
            return;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is denied first, so the screen has to send the user to the system's
        // screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(menu, 2, 0);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation's positive button leads to the system write-settings screen, which is
        // started for a result.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user allows it on the system's screen, then grants the storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered only after the mode is allowed and storage is granted, so the
        // screen can go on to set the sound.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        driver.run();
        // A non-null default notification URI shows the sound was set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    private void writeSettings(int mode) {
        // Sets the app-op for this process's uid and package in the shadow AppOpsManager.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    private static boolean hasEntry(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            // True as soon as any entry has the group, whatever its row.
            if (menu.getItem(i).getGroupId() == group)
                return true;
        }
        return false;
    }

    @Test
    public void downloadsATrackAndDeletesItAgain() throws Exception {
        int remote = 1;
        String uri = adapter().getItem(remote).uri;
        // Group 11 downloads row 1 through the cache service; after driver.run the item must be
        // DOWNLOADED and its file must be on disk.
        choose(contextMenu(remote), 11, remote);
        driver.run();
        CacheItem item = driver.cacheService.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(driver.cacheService.getFilePath(item.fileName));
        assertTrue(file.exists());

        // Group 19 deletes the download, and the file's absence is polled rather than checked
        // once.
        choose(contextMenu(remote), 19, remote);
        waitFor(() -> !file.exists());
    }

    @Test
    public void refreshesItsExpandablePlaylist() throws Exception {
        int count = adapter().getItemCount();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        driver.run();
        // After the refresh the item count is the same and the last item is present.
        assertEquals(count, adapter().getItemCount());
        assertNotNull(adapter().getItem(count - 1));
        // The saved file is named with the screen name plus "_playlist.json" in the files
        // directory, as Audio177904_playlist.json is for that screen.
        assertTrue(new File(activity.getFilesDir(), screen + "_playlist.json").exists());
    }

    @Test
    public void goesToTheCurrentTrack() {
        // Nothing has played yet, so the screen only shows a toast saying there is no current
        // track.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}

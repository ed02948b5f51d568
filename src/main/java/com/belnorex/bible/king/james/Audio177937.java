/*
 * Drives one screen of an audio player: it builds or loads a Playlist, shows it in a RecyclerView
 * through AudioListAdapter, and controls playback by sending intents to a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies. Status comes back as local broadcasts:
 * AudioServiceReceiver updates the seek bar, times, title and play/pause buttons, and
 * PlaylistManagerReceiver installs playlists that Audio177937_PlaylistManager loads, expands or
 * saves in the background. Services are bound and receivers registered in onStart and released in
 * onStop, so broadcasts reach the activity only between those two calls. Shuffle and repeat modes
 * persist in a private SharedPreferences file. Track info comes from async loaders into a managed
 * dialog. Setting a ringtone walks through write-settings and storage permission steps, carried
 * across callbacks by pendingType and pendingIndex.
 */
package com.belnorex.bible.king.james;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity: shows the track list with playback controls and
 * handles track info, sharing, caching and ringtone actions for each track.
 */
public class Audio177937 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener {

    /* Audio Service Broadcast Receiver */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the playback broadcasts that the LocalBroadcastManager delivers between onStart
         * and onStop. Each action updates one part of the control bar.
         */
        @Override
        public void onReceive(Context context, Intent i) {

            String action = i.getAction();

            // Ignore broadcasts unless the service is playing this activity's playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = i.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                i.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlaybackState
                // constant; Enum.valueOf throws for any other string, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped: the seek bar and current time go back to 0 and "0:00", the play
                        // button replaces pause, and any blinking left from a pause ends with the
                        // time visible.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // statusText mirrors whatever setTrackTitle last wrote, so this blanks the
                        // title only when it shows a real track name; a title already reading the
                        // no_track string is left alone.
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!(statusText.equals(noTrack))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused: play is shown again and the current time starts to blink.
                        // stopBlinking undoes the blinking on the next Playing, Preparing or
                        // Stopped broadcast.
                        startBlinking();
                        break;

                    case Playing:
                        // Playing: refreshPlaybackUi rereads duration and position from the
                        // service and schedules progressUpdater, which then moves the seek bar
                        // once a second.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        // Preparing: a new track is loading, so the title comes from the service,
                        // and the seek bar and time restart at 0 before any position broadcast
                        // arrives. updatePlayPauseButtons(true) still shows pause only if the
                        // service is on this playlist.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list rows so the per-row play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra goes straight into the seek bar, whose max refreshPlaybackUi
                // set from getDuration, so both must use the same unit; a missing extra reads as
                // 0.
                if (seekBar != null) {
                    int position = i.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = i.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string. Otherwise, while the
                // service is stopped and the title shows a track name, the new text is replaced by
                // an empty string; for example, a stopped player showing "Track A" that receives
                // "Track B" ends up with a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the text if the player is stopped and a track title is shown
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing

            } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place until the next state or text broadcast;
                // a broadcast without the extra changes nothing.
                String errorMessage = i.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /* Check Whether a Stream Address Differs from the Last Bad One */
    private boolean isNewHtml(String html) {
        // Returns true only for a non-null address that differs from lastBadHtml, which
        // TrackInfoResultListener.onError sets. Example: after an error with code -3 for address
        // U, isNewHtml(U) is false, so the next track info request for U skips the MetadataLoader;
        // isNewHtml(V) for another address V is still true. A null address always gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    /* Show the Figures of a Stream, or its Title Alone Where None Came */
    static void computeTrackInfo(Audio177937 activity, AudioItem item, TrackMetadata2 metadata) {
        // Called by TrackInfoResultListener.onResult with whatever the MetadataLoader produced,
        // which may be TrackMetadata2.empty(). showTrackInfo posts the dialog work through
        // handler, so it runs on that handler's thread whatever thread the callback came on.
        activity.showTrackInfo(item, metadata);
    }

    /* End the Lookup: Nothing Runs or Is Pending Any More */
    static void resetTrackInfo(Audio177937 activity) {
        // With both cleared, the progress dialog's cancel listener finds no task to cancel.
        // onSaveInstanceState also stops storing pendingItem, so a recreated activity does not
        // restart the lookup.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /* Open New Info Scrolled to the Top */
    static void showBibleText(Audio177937 activity) {
        // onPrepareDialog posts scrollTo(0, trackInfoScrollY), so resetting it here makes the next
        // track info dialog open at the top rather than where the previous one was left.
        activity.trackInfoScrollY = 0;
    }

    /* Build the Info Dialog Afresh for the New Info */
    static void resetAutoHideTimer(Audio177937 activity) {
        // removeDialog throws away the managed dialog. The next showDialog(DIALOG_TRACK_INFO)
        // therefore goes through onCreateDialog again and inflates a new trackInfoView before
        // onPrepareDialog fills it.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /* Close the Progress Dialog and Show the Track Info Dialog */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // The task and pending item are cleared on the calling thread before the post, so the
        // lookup counts as finished at once even though the dialog appears later.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is dismissed first. The trackInfo fields and
                    // showingTrackInfo are set before showDialog because onPrepareDialog reads
                    // them while it builds the track info dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label is decided when the runnable runs, so it reads "Invalid 7.html"
                    // when the item's address is null or equals lastBadHtml at that moment.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /* Fill the Track Info Fields from an Item and its Stream Metadata */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastText;
        // Only the exact object returned by TrackMetadata2.empty() counts as no data, since !=
        // compares references. With data, the title gains the stream's song title after a blank
        // line: "Track A" and "Song B" give "Track A", an empty line, then "Song B", while an
        // empty song title leaves just "Track A". The stream text is five lines: online or offline
        // status, current and unique listeners, peak, maximum and bitrate.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are always emptied on this path, so onPrepareDialog hides those
        // three sections; only the title, the stream figures and the description can show.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /* Set a Track as Ringtone, Notification or Alarm Once Storage Permission is Granted */
    private void setAudioWithStoragePermission(final int requestCode, final int index) {
        // The pending pair is stored first because every path that finishes later reads or clears
        // it: the rationale dialog, onRequestPermissionsResult and onActivityResult. A value of -1
        // in both means nothing is pending.
        pendingType = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without asking not to be asked
            // again, so the app explains itself first. OK then asks the system; the negative
            // button, any other button value or backing out drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, one of the ringtone group
                                // values 1 to 3, which onRequestPermissionsResult switches on to
                                // choose the ringtone type.
                                ActivityCompat.requestPermissions(Audio177937.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });

            } else {
                // No explanation is needed, so the system prompt appears at once. The answer comes
                // back in onRequestPermissionsResult under requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission is already available, start background service to add item to ringtones
            switch (requestCode) {
                // Each context group maps to a RingtoneManager type. Any other request code starts
                // nothing but still clears the pending pair below.
                case CONTEXT_GROUP_SET_AS_RINGTONE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_SET_AS_NOTIFICATION:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_SET_AS_ALARM:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * AsyncTask to check state of cache files vs list contents
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * Must be assigned before execute(), since doInBackground reads the activity's playlist,
         * audioService and cacheService through it; cacheConnection sets it right after creating
         * the task.
         */
        Audio177937 activity;

        /**
         * Reconciles the cache service's records with the files on disk and with the player's
         * state, off the main thread. Returns Boolean.TRUE when any record changed so
         * onPostExecute knows to redraw the list.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            Playlist pl = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean update = false;
            if (pl != null && activity.cacheService != null) {

                // Both settings are read once per run, so a change made while the loop runs takes
                // effect only on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // and the sameAsService && sameItem checks below never treat any row as the
                    // player's track.
                    boolean sameAsService = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = sameAsService
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled between items, so onStop's cancel(true) ends it
                    // after the item in progress.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String fromUri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isAvailable(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // Verify item has a file if using external storage
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.hasCacheFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState cs = cacheItem.state;
                                // A download left QUEUED is requested again only when
                                // autoDownload is set and the item is cacheable and not a
                                // live stream. Other QUEUED records stay as they are.
                                if (autoDownload && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && !(sameAsService && sameItem)) {
                                    // Only the player's current item can be playing or streaming.
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // Now check the player's current item
                            if (sameAsService && sameItem) {
                                // For the service's current item the player state wins. Playing
                                // marks it STREAMING or PLAYING depending on isStreaming, paused
                                // marks it PAUSED, and a stopped player leaves whatever the checks
                                // above set.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; QUEUED downloads are
                    // not requested again and play states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isAvailable(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A cached record with its file, or an uncached record that is not
                                // DOWNLOADED, already agrees with the disk, so the item is skipped
                                // without setting update.
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            Boolean b = Boolean.valueOf(update);
            return b;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object results) {
            // Runs on the main thread after doInBackground. The list is redrawn only when the task
            // was not cancelled and at least one record changed.
            Boolean b = (Boolean) results;
            if (!isCancelled()) {
                if (b) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /* Check Whether a Cache File Exists */
    private boolean hasCacheFile(String fileName) {
        // False when the cache service is not bound or the name is null or empty. Otherwise true
        // when the path cacheService.getFilePath builds for the name exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /* Ask the User to Allow Writing System Settings */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // Used when Settings.System.canWrite is false. OK opens the system's write settings screen
        // for this package, and onActivityResult with REQUEST_WRITE_SETTINGS picks up the stored
        // pair; Cancel, any other button value or backing out clears it instead.
        pendingType = requestCode;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /* Start Blinking the Current Time */
    private void startBlinking() {
        // blinkController runs the runnable declared near the end of the class, which flips
        // currentTimeView between visible and invisible on each tick.
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /* Stop the Blinker and Restore Visibility of Timer TextView */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            // The view is forced visible after stopping because the last tick may have left it
            // invisible.
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /* Get "Listening To" Text for Share Action */
    private String getNowPlayingText(AudioItem item) {
        // Builds the share text for one item. With title "T", artist "A", album "B" and year "Y"
        // the blurb is "T (A, B, Y)". With only the year it is "T (Y)", and with none of the three
        // it is "T". A remote item then gets a space and its uri appended. An item with no title
        // uses its uri alone. The blurb, even when empty, is wrapped in the listening_to string.
        String blurb = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );
                if (hasArtist || hasAlbum || hasYear) {
                    blurb = title + " (";
                    if (hasArtist) {
                        blurb = blurb + artist;
                        if (hasAlbum) {
                            blurb = blurb + ", " + album;
                        }
                        if (hasYear) {
                            blurb = blurb + ", " + year;
                        }
                    } else if (hasAlbum) {
                        blurb = blurb + album;
                        if (hasYear) {
                            blurb = blurb + ", " + year;
                        }
                    } else if (hasYear) {
                        blurb = blurb + year;
                    }
                    blurb = blurb + ")";
                } else {
                    blurb = title;
                }
                if (item.isRemote()) {
                    if (blurb.length() > 0) {
                        blurb = blurb + " ";
                    }
                    blurb = blurb + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                blurb = item.uri;
            }
        }
        return getString(R.string.listening_to, blurb);
    }

    /* Initiate Loading of Expanded Playlist */
    private void loadPlaylist(long maxAgeMillis) {
        // The playlist manager answers with PLAYLIST_LOADED, which installs the saved playlist, or
        // with PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call expandPlaylist to
        // rebuild it from resources. onCreate and onRestart pass 86400000 ms (24 hours); onCreate
        // passes 0 while a track info dialog is being restored.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177937.PlaylistManager.action.LOAD",
                null,
                this,
                Audio177937_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /* Show a Confirmation Dialog for a Permission Request */
    private void showConfirmDialog(String message,
            final DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument. The
        // cancel listener covers leaving the dialog by back press or an outside touch.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /* Display or Hide the play and pause buttons */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause shows only while the service plays this activity's playlist. Example: isPlaying
        // true but the service holds another playlist gives enableActions false, so play is shown
        // and pause is hidden.
        boolean enableActions = ( isPlaying && isPlayingCurrentPlaylist() ? true : false );

        if (playButton == null) {
            // Both buttons are looked up once and cached in fields.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enableActions) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enableActions) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* Display Changes of Shuffle State */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator;
        // Shuffle tints the current icon with activeColor. Sequential, like any other mode,
        // restores the plain shuffle icon tinted with inactiveColor.
        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable((R.drawable.ic_shuffle_black_24dp)));
                    indicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /* Change the Shuffle State */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        // The local playlist is shuffled first. The service's playlist gets the same mode but is
        // shuffled only when hasSameOrder says its order differs from the local one; without a
        // local playlist it is always shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same;
                if (playlist != null) {
                    same = pl.hasSameOrder(playlist);
                } else {
                    same = false;
                }
                if (!same) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // The mode's name is written under PREF_SHUFFLE_MODE with commit, which writes
        // synchronously. loadSavedShuffleMode reads it back with valueOf, so renaming an enum
        // constant breaks reading an older saved value.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_SHUFFLE_MODE, mode.name());
                ed.commit();
            }
        }

        // Menu items pass null, so only the toolbar buttons show a confirmation toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /* Display the Repeat Mode Indicator */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator;
        // ONE_TRACK gets the repeat-one icon, and every other mode gets the plain repeat icon.
        // Repeating modes are tinted with activeColor, OFF with inactiveColor.
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_black_24dp)));
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_one_black_24dp)));
                    indicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_black_24dp)));
                    indicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /* Set the Repeat Mode */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // Both the service and the local playlist are set because they may hold different Playlist
        // objects. The name saved under PREF_REPEAT_MODE makes the choice survive restarts through
        // getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /* Show a Reused Short Toast */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created lazily and reused, so each call updates the text of the same
            // toast object and shows it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /* Set the Colors for the Buttons, Fonts and Timers */
    private void applyThemeColors(int textColor) {
        // -1 means no color was given, as in the call from onCreate. The text color then comes
        // from the toolbar theme; when the theme attribute is missing, activeColor keeps its
        // current value.
        if (textColor == -1) {
            // No color given: take it from the toolbar theme, if any
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        // inactiveColor starts equal to activeColor. When a toolbar theme exists, it is replaced
        // by that theme's secondary text color, with activeColor passed as the fallback.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeResId), activeColor);
        }

        // The transport buttons and time texts get activeColor. The shuffle and repeat indicators
        // start with inactiveColor until updateShuffleIndicator and updateRepeatIndicator retint
        // them for the active mode.
        ImageView v;
        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(
                    activeColor, 
                    PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(
                    activeColor, 
                    PorterDuff.Mode.SRC_IN);
        }

        TextView t;
        t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    /* Set the Current Playback Time Text */
    private void setCurrentTimeText(String text) {
        // currentTimeView is looked up once and cached; onStop does not clear it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /* Reset the Seek Bar and Current Time */
    private void resetSeekBar() {
        // The seek bar is looked up here on first use; refreshPlaybackUi always looks it up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /* Start the Service that Sets a Track as Ringtone, Notification or Alarm */
    private void startSetRingtoneService(int index, int ringtoneType) {

        // The checks run in order, and the first failure shows a long toast: storage not mounted,
        // no playlist, an invalid index, a live stream, or a ringtone on a device without
        // telephony. Only then does SetRingtoneService start with the item, the playlist folder
        // and the type. Its outcome comes back as a RINGTONE_SET or ERROR broadcast to
        // SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            String warningMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, warningMessage, Toast.LENGTH_LONG).show();

        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String warningMessage = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, warningMessage, Toast.LENGTH_LONG).show();

                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    int warningResId;
                    warningResId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, warningResId, Toast.LENGTH_LONG).show();

                } else {
                    Intent i;
                    i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                }

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /* Set the Track Title and Remember it as Status Text */
    private void setTrackTitle(String trackTitle) {
        // statusText is kept alongside the view because several places compare it with the
        // no_track string, and onSaveInstanceState stores it for the next onCreate.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /* Set the Total Time Text */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /* Play an audio track based on the index of that track */
    private void playTrack(int trackIndex) {

        // The local playlist's current index moves first. The item is fetched from the adapter
        // only to check that the row exists; a missing item or an unbound service stops here.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                // The service gets the local playlist with startIndex 0 and auto resume off. The
                // track to play travels in the TRACK_INDEX extra of the play intent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent intent;
                Class cls = audioService.getClass();
                intent = new Intent(audioService.getPlayAction(), null, this, cls);
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Dropping the cached title view makes refreshPlaybackUi take the title from the
                // service again, and makes setTrackTitle look the view up anew.
                trackTitleView = null;
                // If the service is not bound yet, binding starts and
                // audioConnection.onServiceConnected refreshes the controls later; otherwise they
                // are refreshed right away.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /* Update Seek Bar, Times, Title and Buttons from the Audio Service */
    private void refreshPlaybackUi() {
        // The seek bar is looked up afresh on every call because onStop clears the field. With the
        // service on this playlist and a track loaded, max becomes the duration and progress the
        // position. A position or duration of -1 shows as 0 and "0:00"; for example, position -1
        // gives progress 0 and current time "0:00" while the total still shows the formatted
        // duration.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it reads
                    // no_track, so a title from a broadcast or an error message is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms for as long as the service
                        // keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. A drag by the user seeks the service
                // only while it plays this playlist, but the time text follows the thumb in any
                // case; progress set by code is ignored through fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is not bound or plays another playlist. The seek bar is
            // disabled, the controls show the idle no_track state, and the rows are redrawn so
            // none looks current.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /* Get the Display Name of a Ringtone Type */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used by the context menu are accepted; any other
        // value throws IllegalArgumentException.
        int typeNameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeNameResId);
    }

    /* Get the Analytics Event Name */
    private static String getEventName() {
        // Lowercases "Audio" and joins it to "event" with an underscore, giving "audio_event".
        StringBuilder sb = new StringBuilder();
        String s;
        s = "Audio";
        s = s.toLowerCase();
        sb.append(s);
        sb.append('_');
        sb.append("event");
        String processedAction = sb.toString();
        return processedAction;
    }

    /* Start the Playlist Manager to Expand the Playlist */
    private void expandPlaylist() {
        // The manager rebuilds the playlist from the four parallel resource arrays whose ids
        // travel in the intent. The playlist built here goes along through setLoadedPlaylist and
        // carries the id, the saved shuffle and repeat modes and the owner class.
        // SAVE_AFTER_EXPANDING asks the manager to write the result to FILENAME. The refresh
        // spinner stays on until PLAYLIST_EXPANDED arrives, or an ERROR with ERROR_EXPANDING.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177937.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177937_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This is the same id string onCreate gives the playlist it builds without the manager.
        expander.id = "Audio177937/playlist_86";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio177937_PlaylistManager.setLoadedPlaylist(expander.build());

        // Track items (array indices are parallel)
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177937_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177937_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177937_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177937_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /* Refresh the Track List and Start Any Pending Auto-Play */
    private void refreshList() {
        // The adapter is created once, with this activity passed three times and the row layout;
        // later calls only hand it the current playlist. The saved scroll position is then
        // restored, and an auto-play request is served once both playlist and service exist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio177937
            );
            recyclerView.setAdapter(adapter);

        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {

            // An AutoPlayTrack index from the launching intent takes precedence over
            // autoPlayPending. It is consumed even when the service is busy on this playlist.
            // Example: autoPlayTrack 3 with the service stopped plays track 3, and the field then
            // becomes -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Play if stopped, or if paused on another playlist
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing more happens here, and autoPlayPending stays
                // as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /* Handle a List Item Being Clicked */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored before any playback starts.
        if (index < 0) {
            return;
        }
        playTrack(index);

        // Log the event
        getEventName();
        getString(R.string.Audio177937_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177937");
    }

    /* Show Refresh Progress on the Refresh Menu Item, or Remember to Do So */
    private void startRefreshProgress() {
        // If the refresh item exists, it is updated now and nothing stays pending. Otherwise
        // startProgressWhenReady records the request, and onCreateOptionsMenu calls this again once the
        // item is found.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /* Stop Refresh Progress on the Refresh Menu Item */
    private void stopRefreshProgress() {
        // Collapsing the action view ends the spinner. The flag is cleared even when the menu item
        // does not exist yet, so onCreateOptionsMenu will not start the spinner again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /* Get the Preferences Holding Shuffle and Repeat Modes */
    private SharedPreferences getAudioPrefs() {
        // Shuffle and repeat modes share this private preferences file; the list position lives
        // separately in getPreferences(0).
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /* Get the Repeat Mode */
    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns null only when getSharedPreferences returns null, since a
        // missing key defaults to OFF. The playlist, service and OFF fallbacks apply only in that
        // case.
        Playlist.RepeatMode repeatMode;
        repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /* Get the Shuffle Mode */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, a missing key gives SEQUENTIAL, so the playlist, service and SEQUENTIAL
        // fallbacks apply only when there are no preferences.
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /* Load the preferences of the last saved repeat mode */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            // A stored name that is not a RepeatMode constant makes valueOf throw, so this key
            // must only ever hold values written by mode.name().
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE, defaultMode);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /* Load the preferences of the last saved playlist mode */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            // The key string is "PLAYLIST_MODE" although it stores the shuffle mode; changing the
            // string would stop older saved settings from being read.
            String shuffleModeName = prefs.getString(PREF_SHUFFLE_MODE, defaultMode);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /* Restore the Saved List Scroll Position */
    private void restoreListScroll() {
        // Reads the index that saveListState wrote. A missing key scrolls to 0, and nothing
        // scrolls while layoutManager is null.
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /* Save Last Scroll Position, State, and Current Track Index in Preferences */
    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. When none is fully visible, for example a
            // single row taller than the screen, NO_POSITION is stored as 0. The playlist's player
            // state name and current index are saved with it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        ed.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /* Save the Playlist through the Playlist Manager */
    private void savePlaylist() {
        // The manager reads the playlist from the static slot that setLoadedPlaylist fills, so the
        // slot is set before the SAVE intent goes out. The answer is a PLAYLIST_SAVED broadcast.
        Intent i = new Intent("com.belnorex.bible.king.james.Audio177937.PlaylistManager.action.SAVE", null, this,
                Audio177937_PlaylistManager.class);
        i.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", FILENAME);
        Audio177937_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /* Give the Audio Service the Loaded Playlist, Keeping its Current Track */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign loadedPlaylist to playlist first, so this compares the service's
                // list with the loaded one. When they differ but isSamePlaylist says they are the
                // same list, the loaded copy's current index is pointed at the service's current
                // track. It takes the service's own index if that still holds the item, otherwise
                // the item's position in the loaded list by item, then by uri. Example: the item
                // the service plays at index 4 now sits at 6, so 6 is set. A different list
                // returns early, and the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = loadedPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded copy takes the service's playback state. It then replaces the
                // service's playlist with startIndex 0.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /* Show the Current Shuffle and Repeat Modes */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /* Verify the Playing Playlist is Current Playlist */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service is unbound or no playlist is loaded; otherwise isSamePlaylist
        // decides.
        boolean playingCurrentPlaylist = false;

        if (audioService != null) { // service is active
            if (playlist != null) { // playlist is active
                Playlist sp = audioService.getPlaylist();
                playingCurrentPlaylist = playlist.isSamePlaylist(sp);
            }
        }
        return playingCurrentPlaylist;
    }

    /* Verify External Storage is Mounted */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only and every other state are treated as not mounted.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /* Verify Write Settings are Permitted */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Settings.System.canWrite exists from API 23; on earlier releases writing settings is
        // treated as allowed without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /* Verify the Device Has Telephony */
    private boolean hasTelephony() {
        boolean hasTelephony;
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        hasTelephony = ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
        return hasTelephony;
    }

    /* Apply Background and Font Colors */
    @Override
    protected final void applyColors(int primaryColor, int fontColor) {
        // -1 means no primary color, which leaves the control bar background unchanged. The font
        // color goes to applyThemeColors, where -1 likewise means take it from the theme.
        if (primaryColor != -1) {
            accentColor = primaryColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(fontColor);
    }

    /* Fill the List Item's Context Menu */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the row index and its group id the action; onContextItemSelected
        // reads both back. An invalid index adds nothing at all, and track info is offered only
        // for a real item.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                int tag;
                int order = 0;
                tag = CONTEXT_GROUP_TRACK_INFO;
                menu.add(tag, index, order, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone, notification and alarm flags start false, so these entries appear only
            // when those fields are set. The ringtone entry also needs telephony, matching the
            // check in startSetRingtoneService.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_GROUP_SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_GROUP_SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /* Resume Setting a Ringtone after Returning from the Write Settings Screen */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // The result code is not consulted; canWriteSettings is asked again. When it now
            // passes, the stored action continues into the storage permission step; otherwise the
            // pair is cleared.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setAudioWithStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                    // Permission was not granted, but don't warn user
                }
                break;
        }
        // Every request code, including REQUEST_WRITE_SETTINGS, is also passed on to the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177937_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // After the base refresh, the content ad in contentAdLayout is loaded again.
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* Play, Pause, Stop, Previous, Next, Shuffle and Repeat Buttons */
    @Override
    public void onClick(View v) {
        int id;
        if (v == null) {
            return;
        }
        id = v.getId();

        // Next and previous go to the service only while it plays this playlist. Otherwise they
        // move the local playlist's current index and redraw the rows, so the next play starts
        // from there.
        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent;
                Class cls = audioService.getClass();
                intent = new Intent(audioService.getNextAction(), null, this, cls);
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.play) {

            if (audioService != null) {
                /**
                 * Always set service's trackIndex to zero.
                 */
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent;
                Class cls = audioService.getClass();
                intent = new Intent(audioService.getPlayAction(), null, this, cls);

                // The local playlist's current index, moved by next, previous or a row tap,
                // chooses the track. Without a playlist, track 0 is requested.
                int trackIndex = ( playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                startService(intent);

                // Log the event
                getEventName();
                getString(R.string.Audio177937_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177937");
            }

        } else if (id == R.id.pause) {
            // Pause and stop are sent whenever the service is bound, whatever playlist it holds.
            if (audioService != null) {
                Intent intent;
                Class cls = audioService.getClass();
                intent = new Intent(audioService.getPauseAction(), null, this, cls);
                startService(intent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent;
                Class cls = audioService.getClass();
                intent = new Intent(audioService.getPreviousAction(), null, this, cls);
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between sequential and shuffle, starting from the saved mode rather than
            // from how the indicator looks.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }

        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {

                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String repeatCurrent = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, repeatCurrent);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String repeatAll = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, repeatAll);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    String repeatOff = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, repeatOff);
                    break;

                default:
                    break;
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent;
                Class cls = audioService.getClass();
                intent = new Intent(audioService.getStopAction(), null, this, cls);
                startService(intent);
            }
        }
    }

    /* Start an Action on a Track from the List */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId;
        int groupId;
        AudioItem audioItem;
        // The item id is the row index set in onCreateItemContextMenu; -1 is left to the
        // superclass. Every group below reports the item as handled, even when its feature flag is
        // off and nothing happens.
        itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    String message;
                    Intent sendTextIntent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String blurb = getNowPlayingText(track);
                            if (blurb.length() == 0) {
                                message = getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex));
                            } else {
                                message = blurb;
                            }
                            sendTextIntent = new Intent(Intent.ACTION_SEND);
                            sendTextIntent.setType("text/plain");
                            sendTextIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendTextIntent != null) {
                        startActivity(sendTextIntent);
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_SET_AS_RINGTONE:
                {
                    // Setting a sound takes up to three steps: the system write settings screen
                    // when canWrite is false, then the storage permission, then
                    // SetRingtoneService.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(CONTEXT_GROUP_SET_AS_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_SET_AS_RINGTONE, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

            case CONTEXT_GROUP_SET_AS_NOTIFICATION:
                {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(CONTEXT_GROUP_SET_AS_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_SET_AS_NOTIFICATION, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

            case CONTEXT_GROUP_SET_AS_ALARM:
                {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(CONTEXT_GROUP_SET_AS_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_SET_AS_ALARM, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // onPrepareDialog for the progress dialog reads pendingItem to start the
                        // lookup, so it must be set before showDialog.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_PLAYER_PAUSE:
                {
                    if (audioService != null && playlist != null) {
                        // Pause and stop from a row act only on the service's current track of
                        // this same playlist; for any other row nothing is sent.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null, 
                                    this, 
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_PLAYER_STOP:
                {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null, 
                                    this, 
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_PLAYER_PLAY:
            case CONTEXT_GROUP_CACHE_PLAY:

                playTrack(itemId);

                // Log the event
                getEventName();
                getString(R.string.Audio177937_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177937");

                handled = true;
                break;

            case CONTEXT_GROUP_CACHE_RESTART:
                {
                    if (audioService != null && playlist != null) {
                        boolean restarted = false;
                        // For the playing row the service seeks to 0 and the cached size is reset.
                        // For any other row only the size is reset, which needs the cache service.
                        // Either way the rows are redrawn.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            restarted = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_CACHE_STOP:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Nothing happens while the cache service is unbound.
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        Intent intent;
                        // Rows that are not downloadable, and live streams, are skipped. With the
                        // cache service unbound, the download goes through a DOWNLOAD intent with
                        // AUTOPLAY false; otherwise it is requested directly.
                        if (cacheService == null) {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);

                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        PendingIntent autoplayIntent;

                        // Each PendingIntent gets a fresh request code from IdGenerator. The
                        // system hands back an existing PendingIntent when the request code and
                        // intent match, and it would keep that one's older extras.
                        int requestCode = IdGenerator.next();
                        Playlist activeList = playlist;
                        String activeTitle = audioItem.title;

                        // Intent that starts playback once the download allows it
                        Intent serviceIntent;
                        Class cls = AudioService.class;
                        // The play intent carries the row index, the player type, the playlist id,
                        // the manager's key prefix, the title when there is one, and a nested
                        // PendingIntent for the manager's load of FILENAME.
                        serviceIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, cls);
                        serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                        if (activeList != null) {
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", activeList.id);
                        }
                        serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio177937_PlaylistManager.getKeyPrefix());

                        if (activeTitle != null && !activeTitle.isEmpty()) {
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", activeTitle);
                        }

                        // Lets the service load the saved playlist if needed
                        Intent managerIntent = Audio177937_PlaylistManager.newLoadIntent(this, FILENAME);
                        PendingIntent loadPendingIntent;
                        int flags = 0;
                        loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), managerIntent, flags);
                        serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // autoplayIntent is handed over with the download request. With the cache
                        // service bound this is a direct call; otherwise the same PendingIntent
                        // rides on a DOWNLOAD intent with AUTOPLAY true.
                        autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        if (autoplayIntent != null) {

                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);

                            } else {
                                Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            // Log the event
                            getEventName();
                            getString(R.string.Audio177937_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177937");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_CLEAR:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The cached copy is deleted through the bound service, or through a
                        // DELETE intent when the service is not bound.
                        if (cacheService == null) {
                            Intent intent;
                            intent = new Intent(
                                    "com.belnorex.bible.king.james.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(intent);

                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onContextItemSelected(item);
    }

    /* Set Up the Player and Load or Build the Playlist */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched first because onStart registers every receiver on it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177937_activity_title);

        // The music controls live in a ViewStub. With NO_ID as the inflated id, the inflated view
        // keeps the id from its own layout; a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The controls all route their clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because recyclerView is used without a null check
        // here, in playTrack, in onClick and in the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // After recreation, restoringTrackInfo is true when the track info dialog was open or a
        // lookup was still pending. That later makes loadPlaylist get a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(WEB_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(WEB_LAST_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(WEB_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(WEB_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(WEB_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(WEB_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(WEB_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(WEB_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(WEB_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(WEB_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(PREF_STATE_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner request and menu flags come back so onCreateOptionsMenu can show the
            // same state again.
            startProgressWhenReady = savedInstanceState.getBoolean(WEB_BGND_IN_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(WEB_NEED_BGND_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(WEB_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Only a fresh launch reads AutoPlayTrack, so recreating the activity does not start
            // the track again; -1 means no request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, normally
        // accepting one up to 24 hours old, with 0 passed while a track info dialog is being
        // restored. A non-expandable playlist is built straight from the four parallel resource
        // arrays and shown at once, since no broadcast will bring it.
        if (!Audio177937_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177937_track_types,
                    R.array.Audio177937_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177937/playlist_86";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio177937_track_files,
                        R.array.Audio177937_track_titles,
                        R.array.Audio177937_track_descriptions,
                        R.array.Audio177937_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClass = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // The manager is already busy, for example after a configuration change. On a fresh
            // launch the expandable flags are computed here, and the spinner is requested while it
            // is expanding. The playlist then arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio177937_track_types, R.array.Audio177937_track_files);
            }
            if (Audio177937_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys then change the music stream's volume while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the text colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /* Create dialog to show audio track information */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {

            case DIALOG_GETTING_TRACK_INFO:

                // The progress dialog stays up until a track info path removes it. Cancelling it
                // cancels the running lookup and clears the pending state, so no info dialog
                // follows.
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                d = gettingInfoDialog;
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new trackInfoView is inflated each time this dialog is created.
                // onPrepareDialog fills it, and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Audio177937.this);
                d = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or back clears showingTrackInfo, so a later
                                // recreation does not bring the dialog back and onPrepareDialog
                                // stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                        })
                        .create();
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    /* Create the Options Menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionVisible set, the Share item is forced onto the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareActionVisible) {
            // Show the Share item as an action bar button
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, which onCreate does for
        // expandable playlists. A spinner requested before the menu existed starts now through
        // startRefreshProgress.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /* Cancel Pending Tasks and Release the Service */
    @Override
    public void onDestroy() {
        // A running track info lookup is cancelled and the pending item dropped. The audio service
        // was unbound in onStop, so only its reference is left to clear.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /* Handle Options Menu Items */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = true;
        // Items not handled below fall through to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // Saving the scroll position first lets refreshList bring the list back to the same
            // row once the re-expanded playlist arrives.
            saveListState();
            expandPlaylist();

            // Log the event
            getEventName();
            getString(R.string.Audio177937_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio177937");
            Analytics.logEvent("Audio", "Refresh", null);

        } else if (itemId == R.id.repeat_mode_all) {
            // The repeat items need a loaded playlist; without one they fall through to the
            // superclass.
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }

        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }

        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }

        } else if (itemId == R.id.share) {
            String message;
            Intent sendTextIntent = null;

            String nowPlayingText = "";

            // Share prefers the service's current track: its now-playing text unless empty or
            // no_track, plus the address of a remote item. Without a loaded track,
            // getNowPlayingText describes the local playlist's current item. With neither, the
            // fallback message is built from AdGate.getTitle.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    String noTrack = getString(R.string.no_track);
                    if (!(trackTitle.equals(noTrack))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                }

                // Append the address of a track that can be shared
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                nowPlayingText = getNowPlayingText(item);
            }
            if (nowPlayingText.length() == 0) {
                message = getString(R.string.listening_to, AdGate.getTitle(this, selectedIndex));
            } else {
                message = nowPlayingText;
            }

            sendTextIntent = new Intent(Intent.ACTION_SEND);
            sendTextIntent.setType("text/plain");
            sendTextIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendTextIntent);

        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent;
                Class cls = audioService.getClass();
                intent = new Intent(audioService.getStopAction(), null, this, cls);
                startService(intent);
            }

        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /* Save the List State */
    @Override
    public void onPause() {

        // The list position, player state and current index are saved on every pause so a restart
        // returns to them.
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /* Fill the Track Info Dialog, or Start Loading Track Info */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView t;

        // Each section (artist, album, year, stream figures and description) shows its heading,
        // divider line and text only when its value is non-empty; otherwise all three are hidden.
        // Nothing is filled unless showingTrackInfo is set and the view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        t.setText(trackInfoTitle);
                    } else {
                        t.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // Set scrolled location
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, when the scroll view knows its content height.
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } 
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup the progress dialog waits for, chosen by the kind of item. A live
            // stream asks a MetadataLoader for stream figures unless its address fails isNewHtml,
            // in which case the title-only dialog shows at once. Other items go to AssetInfoTask
            // for assets or StreamInfoTask for addresses, both reporting to
            // TrackInfoMetadataCallback. With no pending item, TrackInfoUnavailableTask is posted.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String fromUri = item.uri;
                    if (isNewHtml(fromUri)) {
                        pendingItem = item;
                        TrackInfoResultListener listener = new TrackInfoResultListener(this, item);

                        MetadataLoader loader = new MetadataLoader(listener);
                        infoTask = loader;
                        loader.execute(new String[] {fromUri});
                        // The progress dialog stays up until the loader reports through
                        // TrackInfoResultListener.
                        return;
                    }

                    showTrackInfo(item, TrackMetadata2.empty());

                } else {
                    pendingItem = item;
                    TrackInfoMetadataCallback listener = new TrackInfoMetadataCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fromUri = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3". Otherwise the uri is used as it
                            // is.
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                fromUri = playlistFolder + "/" + fromUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fromUri);
                            assetTask.execute(new AssetFileDescriptor[] {afd});

                        } catch (IOException e) {
                            // An asset that cannot be opened still gets a dialog:
                            // TrackInfoErrorTask shows the title and description without tags.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask(this, item));
                            }
                        }

                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                }

            } else {
                if (handler != null) {
                    handler.post(new TrackInfoUnavailableTask(this));
                }

                // Logging
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /* Check the Current Shuffle and Repeat Menu Items */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        MenuItem item;

        // The submenus' checked items follow the saved modes each time the menu is about to show,
        // so changes made with the toolbar buttons also appear in the menu.
        int id = 0;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* Set the Ringtone Once Storage Permission is Granted */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Request codes 1 to 3 come from setAudioWithStoragePermission and choose the ringtone
        // type, and the track is the stored pendingIndex. A refusal or an empty result array does
        // nothing. The pair is cleared in every case.
        switch (requestCode) {
            case CONTEXT_GROUP_SET_AS_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_GROUP_SET_AS_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_GROUP_SET_AS_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /* Reload or Re-expand an Expandable Playlist */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status redoes the expansion, and a
        // SAVED one reloads the file, accepting one up to 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177937_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /* On Restore of Saved State */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /* On Resumption */
    @Override
    public void onResume() {
        super.onResume();
    }

    /* Use Custom Retainer */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /* Save Instance State */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only while a lookup is unfinished; onCreate then treats it as a
        // track info dialog to restore.
        if (pendingItem != null) {
            outState.putParcelable(WEB_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(WEB_LAST_HTML, lastBadHtml);
        outState.putBoolean(WEB_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's live scroll offset is read here, since trackInfoScrollY is not updated
        // while the user scrolls.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(WEB_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(WEB_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(WEB_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(WEB_TRACK_INFO_ARTIST, trackInfoArtist);        
        outState.putString(WEB_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(WEB_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);        
        outState.putString(WEB_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(WEB_BGND_IN_PROGRESS, startProgressWhenReady);
        outState.putBoolean(WEB_NEED_BGND_ACTION, needRefreshAction);
        outState.putBoolean(WEB_EXPANDABLE, playlistExpandable);

        outState.putString(PREF_STATE_TEXT, statusText);
    }

    /* Bind the Audio Service and Register Receivers */
    @Override
    public void onStart() {

        super.onStart();

        // The player type is read from preferences again on each start.
        podcastMode = PodcastPreferences.getPlayerType(this);

        Intent intent;
        Class cls;
        // audioBinding is set before bindService so a repeated onStart, or playTrack, does not
        // bind twice before onServiceConnected sets audioBound. The START action and player type 0
        // ride on the bind intent.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            cls = AudioService.class;
            intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, cls);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Each time the cache binding connects, cacheConnection starts a new CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and dropped in onStop; the null
        // checks keep a second registration from happening.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            iFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        iFilter
                );
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter;
            ringtoneFilter = new IntentFilter(
                    "com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        ringtoneFilter
                );
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter;
            playlistFilter = new IntentFilter(
                    "com.belnorex.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio177937.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        playlistFilter
                );
            }
        }

        // Until the audio service connects this shows the idle no_track state; onServiceConnected
        // refreshes the controls again.
        refreshPlaybackUi();
    }

    /* Save the Playlist, Unbind and Unregister when the Activity is Stopped */
    @Override
    public void onStop() {

        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio177937_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
            // list is not redrawn by this run.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind audio service when activity is stopped, but only if we bound it
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are dropped so they are looked up again after a restart. refreshPlaybackUi
        // also takes a null title view as the sign that the title must come from the service.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress stops and startProgressWhenReady is cleared.
        stopRefreshProgress();
        // The blinking stops here; onServiceConnected starts it again while paused.
        stopBlinking();
    }

    /* Audio Cache Service Broadcast Receiver */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /* Ringtone Service Broadcast Receiver */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /* Playlist Manager Broadcast Receiver */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both install the manager's playlist with the saved modes and sync it
         * into the service. LOADED also saves it and refreshes the controls. NOT_LOADED falls back
         * to expanding from resources, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.belnorex.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service was on the old playlist, or had none, is worked out before
                // playlist is replaced, since afterwards the comparison would test against the new
                // list.
                boolean serviceUseCurrentList = ( audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) );

                Playlist.RepeatMode savedMode;
                savedMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio177937_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // The loaded list is written back through the manager at once, with the modes
                    // just applied.
                    savePlaylist();

                    if (serviceUseCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.belnorex.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.belnorex.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list is not saved here; the expand intent already asked the manager
                // to save after expanding.
                boolean serviceUseCurrentList = ( audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) );

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio177937_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (serviceUseCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();

            } else if ("com.belnorex.bible.king.james.Audio177937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing...

            } else if ("com.belnorex.bible.king.james.Audio177937.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName;
                statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Connect to the Media Cache Service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder hands over the service through serviceRef. The cache's current file is
            // set and mergeAndDelete is called with this screen's cache file name; only then does
            // a CacheSyncTask compare the records with the disk and the player.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio177937_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio177937.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and the listener change; cacheService keeps its reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /* ////////// DATA ////////// */

    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private TrackInfoLoader cacheListener;

    // Track information
    private View trackInfoView;
    /**
     * Content of the track info dialog. setTrackInfo or the callbacks fill it, onPrepareDialog
     * reads it, and onSaveInstanceState keeps it so a recreated activity can show the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is set before the progress dialog shows and
     * cleared when a result, an error or a cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Written by TrackInfoResultListener.onError. It is volatile so a write on one thread is seen
     * by reads on another, and it survives recreation through the saved instance state.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
    private static boolean firstRun = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Refresh Action State */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh spinner is wanted but could not start because the menu item did not
     * exist yet; saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups; ringtone groups are also used as permission request codes
    private static final int CONTEXT_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_AS_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CACHE_STOP = 13;
    private static final int CONTEXT_GROUP_PLAYER_PLAY = 14;
    private static final int CONTEXT_GROUP_CACHE_PLAY = 15;
    private static final int CONTEXT_GROUP_PLAYER_PAUSE = 16;
    private static final int CONTEXT_GROUP_PLAYER_STOP = 17;
    private static final int CONTEXT_GROUP_CACHE_RESTART = 18;
    private static final int CONTEXT_GROUP_CLEAR = 19;

    /**
     * The file the playlist manager loads and saves. It is passed with every LOAD, EXPAND and SAVE
     * intent and in the cache-and-play load intent.
     */
    private static final String FILENAME = "Audio177937_playlist.json";
    /**
     * Keys in getPreferences(0), written by saveListState; listIndex is read back by
     * restoreListScroll.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Name of the private preferences file that holds the shuffle and repeat modes.
     */
    private static final String PREF_NAME = "com.belnorex.bible.king.james.AudioActivity";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    private static final String PREF_STATE_TEXT = "StatusText";
    private static final String WEB_NEED_BGND_ACTION = "NeedRefreshAction";

    private static final String WEB_LAST_HTML = "LastBad7Html";

    private static final String WEB_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String WEB_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String WEB_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String WEB_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String WEB_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String WEB_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String WEB_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String WEB_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String WEB_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String WEB_EXPANDABLE = "PlaylistIsExpandable";

    private static final String WEB_BGND_IN_PROGRESS = "StartProgressWhenActionReady";

    /**
     * Set by audioConnection and cleared only in onDestroy; onServiceDisconnected leaves it set.
     */
    private AudioService audioService;

    /**
     * Created while the activity is constructed, so work posted to it runs on the main thread; the
     * track info paths post their dialog work here.
     */
    private final Handler handler = new Handler();

    /**
     * Replaced by onServiceConnected with the service's copy, and by PlaylistManagerReceiver with
     * each loaded or expanded list.
     */
    private Playlist playlist;

    /* Receivers */
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private Toast toast = null;

    /* Audio Control Views */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* Runtime Data Custom State */
    int selectedIndex = -1;
    /**
     * The ringtone action awaiting a permission: the context group and the row index, with -1 in
     * both when nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /* Preferences Values */
    private PlayerType podcastMode = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    // Indicator colors, replaced once theme colors are applied
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int accentColor;

    /* Audio Control Operations */
    private String statusText;
    /**
     * audioBinding is true from bindService until onStop; audioBound is true from
     * onServiceConnected until a disconnect or onStop. onStop unbinds when either is set.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /* Audio Track Controls */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /* Selection Actions */
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    /* Blinking of the current time while paused */
    private boolean blinkVisible = false;

    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
     * consumed by refreshList or onServiceConnected, whichever first has both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /* Connect to the Music Player */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // The controls are refreshed first and blinking resumes for a paused track of this
        // playlist. The playlists are then reconciled: a non-empty service list that is the same
        // playlist is adopted, while an empty or missing one gets the local list. Only after that
        // is a waiting auto-play request served.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                    if (sameList) {

                        // Use the service's copy of the playlist
                        playlist = servicePlaylist;

                        // From here the activity and the service hold one Playlist object, so
                        // current index and mode changes made on either side are seen by both.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // Ensure that service has playlist data.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // The auto-play request is served here when the playlist was ready before the
                // service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators show the saved modes, which now also apply to the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only audioBound is cleared; audioService keeps its old reference until onDestroy.
            audioBound = false;
        }
    };

    /* Blink the Current Time View */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips blinkVisible, so the view alternates between shown and hidden;
            // stopBlinking forces it back to visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* Update the Seek Bar and Current Time Every Second While Playing */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // The seek bar runs this through postDelayed. A position of -1 shows "0:00". It
            // reposts only while the service is playing, so a pause or stop ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Continue to post event
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the MetadataLoader's answer for a live stream. A result opens the track info dialog
     * through computeTrackInfo.
     */
    static final class TrackInfoResultListener implements MetadataLoader.ResultListener {
    	final Audio177937 owner;
    	final AudioItem item;

    	TrackInfoResultListener(Audio177937 owner, AudioItem item) {
    	    this.owner = owner;
    	    this.item = item;
    	}

        @Override
        public final void onResult(TrackMetadata2 metadata) {
            Audio177937.computeTrackInfo(this.owner, this.item, metadata);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Only these two error codes keep the stream's uri; other errors are ignored.
            if((errorCode == -3) || (errorCode == -1)) {
                // Recording the address makes isNewHtml false for it, so the next info request for
                // this stream skips the loader.
                this.owner.lastBadHtml = this.item.uri;
            }
        }
    }

    /**
     * Receives tags from AssetInfoTask or StreamInfoTask. It dismisses the progress dialog and
     * clears the lookup, stores the title, artist, album, year and description, then rebuilds and
     * shows the track info dialog scrolled to the top. Null metadata leaves artist, album and year
     * empty.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
        final Audio177937 owner;
        final AudioItem item;

        TrackInfoMetadataCallback(Audio177937 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio177937.resetTrackInfo(this.owner);
            this.owner.trackInfoTitle = this.item.title;
            if(metadata != null) {
                this.owner.trackInfoArtist = metadata.artist;
                this.owner.trackInfoAlbum = metadata.album;
                this.owner.trackInfoYear = metadata.year;
            }
            else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            Audio177937.showBibleText(this.owner);
            this.owner.showingTrackInfo = true;
            Audio177937.resetAutoHideTimer(this.owner);
            // The fields are all set before showDialog because onPrepareDialog reads them.
            // resetAutoHideTimer ran just before, so onCreateDialog builds a fresh view.
            this.owner.showDialog(DIALOG_TRACK_INFO);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when an asset file cannot be opened. It shows the dialog with only the item's title
     * and description and logs the failure.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Audio177937 owner;
        final AudioItem item;

    	TrackInfoErrorTask(Audio177937 owner, AudioItem item) {
    	    this.owner = owner;
    	    this.item = item;
    	}

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio177937.resetTrackInfo(this.owner);
            Audio177937.resetAutoHideTimer(this.owner);
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            Audio177937.showBibleText(this.owner);
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(DIALOG_TRACK_INFO);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when the progress dialog has no pending item to look up. It closes that dialog and
     * tells the user with a long toast.
     */
    static final class TrackInfoUnavailableTask implements Runnable {
    	final Audio177937 owner;

        TrackInfoUnavailableTask(Audio177937 owner) {
    	    this.owner = owner;
    	}

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

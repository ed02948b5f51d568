/*
 * Drives a playlist screen that shows a Playlist in a RecyclerView and forwards play, pause, seek,
 * shuffle and repeat actions to a bound AudioService, then mirrors that service's local broadcasts
 * in the transport controls. onStart binds the audio and cache services and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so any code that reads
 * audioService or audioCacheService must cope with null between those calls. Playlists arrive
 * through Audio178010_PlaylistManager, which is started with load, expand or save intents and
 * answers with broadcasts, while the Playlist object itself passes through that class's static
 * setter and getter. Most controls act only while isPlayingPlaylist holds, and the shuffle and
 * repeat preferences stored in shared preferences override the modes carried by any loaded
 * playlist. Each context menu action is dispatched by group id, and the menu item id carries the
 * track position.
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
 * Audio list screen. It binds to AudioService for playback, keeps the shown playlist in step with
 * the service's playlist, and handles the ringtone, share, download and track-info actions on each
 * row.
 */
public class Audio178010 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
   /**
    * Managed dialog ids for showDialog and removeDialog, used by onCreateDialog and
    * onPrepareDialog. DIALOG_GETTING_INFO is the spinner shown while metadata is fetched.
    * showTrackInfo replaces it with DIALOG_TRACK_INFO once a result or an empty result arrives.
    */
   final static int DIALOG_TRACK_INFO = 2;
   final static int DIALOG_GETTING_INFO = 3;

   /**
    * Request code for the system write-settings screen. onActivityResult matches it to decide
    * whether to retry the ringtone request held in pendingRingtoneType and pendingRingtoneIndex.
    */
   private final static int REQUEST_CODE_SETTINGS = 50;

   /**
    * Context menu group ids. onCreateItemContextMenu adds items under these groups and
    * onContextItemSelected dispatches on them. The three ringtone-type groups are also passed as
    * runtime-permission request codes in setAsRingtone and matched in onRequestPermissionsResult,
    * so changing a value changes both uses at once.
    */
   private final static int MENU_GROUP_SET_RINGTONE = 1;
   private final static int MENU_GROUP_SET_NOTIFICATION = 2;
   private final static int MENU_GROUP_SET_ALARM = 3;
   private final static int MENU_GROUP_SHARE = 4;
   private final static int MENU_GROUP_TRACK_INFO = 6;

   /**
    * The same file name goes into every load, save and expand intent sent to the playlist manager,
    * so a load reads exactly what an earlier save or save-after-expand wrote.
    */
   private static final String PLAYLIST_FILENAME = "Audio178010_playlist.json";

   /**
    * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. List position and player
    * state are kept apart, in the activity's own getPreferences file.
    */
   private final static String PREFERENCES_NAME = "com.belnorex.bible.king.james.AudioActivity";

   private static boolean sFirstLaunch = true;
   /**
    * Static, so one helper is shared by every instance of this screen. checkAccess asks it whether
    * the screen may open.
    */
   private static AndromoActivity.ActivityHelper adGate = new AndromoActivity.ActivityHelper();
   /**
    * The last background color that applyColors gave the music controls bar.
    */
   private int controlsBackgroundColor;
   /**
    * Mirrors the text last passed to setTrackTitle, even when the title view is missing. Several
    * branches compare it with the no_track string to tell the placeholder from real text.
    * onSaveInstanceState saves it and onCreate restores it.
    */
   private String statusText;
   /**
    * Set in onServiceConnected and set to null in onDestroy. Before the first connection it is
    * null, and every method that uses it checks for that first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * True between the cache service connecting and onStop unbinding it, or until
    * onServiceDisconnected. onStart binds again only while it is false.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   /**
    * The receiver fields are created in onStart and unregistered and set to null in onStop.
    * onStart checks each for null, so each receiver is registered at most once per start.
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * A new task is started on every cache service connection and cancelled in onStop, so no sync
    * outlives the visible period of the screen.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Content view of the track info dialog, inflated in onCreateDialog and reused by
    * onPrepareDialog and onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the description inside the track info dialog. onSaveInstanceState
    * captures it, and onPrepareDialog reapplies it after layout.
    */
   int trackInfoScrollY;
   /**
    * Text shown by the track info dialog. fillTrackInfo writes these fields, onPrepareDialog reads
    * them, and onSaveInstanceState with onCreate carries them across recreation, so the dialog can
    * be rebuilt without a new lookup. A null or empty value hides the matching section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose metadata is being fetched. It is set when Track Info is picked and cleared by
    * showTrackInfo, by a cancel, or by a failed asset open. A non-null value saved in the bundle
    * tells onCreate that a lookup was interrupted.
    */
   AudioItem pendingInfoItem;
   /**
    * The running metadata task. It is kept so that cancelling the progress dialog, or onDestroy,
    * can cancel it.
    */
   TrackInfoTask infoTask;
   /**
    * URI of the most recent item whose lookup gave null or empty metadata. isNewHtml checks it so
    * that a live stream with that URI is not queried again. Only one address is kept, and any new
    * failure overwrites it.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resource arrays describe a playlist that must go through the playlist
    * manager. It decides whether onStop saves, whether onRestart reloads or re-expands, and it is
    * saved across recreation.
    */
   private boolean playlistExpandable;
   /**
    * Asks for track 0 to be played once both a playlist and the service exist. Whichever of
    * refreshPlaylistUi and onServiceConnected first finds both consumes it.
    */
   private boolean autoPlayPending;
   /**
    * Set by onRetainCustomNonConfigurationInstance and cleared in every onPause.
    */
   private boolean retainingConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action in the options menu. It is null before the menu exists and when the
    * playlist is not expandable, and then showRefreshProgress only records the request in
    * progressWhenReady.
    */
   private MenuItem refreshMenuItem;
   private boolean progressWhenReady;
   /**
    * Read by onCreateOptionsMenu to decide whether the refresh item stays in the menu. It is set
    * when the playlist is expandable and kept across recreation.
    */
   private boolean refreshNeeded;
   /**
    * True while the track info dialog is open or should reopen after recreation. The dialog's OK
    * and cancel handlers clear it, and onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * The playlist shown in the list. After onServiceConnected adopts the service's playlist, or
    * after a merge hands this one to the service, both sides can hold the same object, so a change
    * to its index or modes here also affects playback.
    */
   private Playlist playlist;
   private TrackInfoLoader trackInfoLoader;
   /**
    * The view fields are looked up lazily on first use and then cached. onStop sets trackTitleView
    * and seekBar to null so the next lookups find the current layout.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Position handed to AdGate.getTitle when the share text would otherwise be empty.
    */
   int lastPlayedIndex = -1;
   /**
    * A value of -1 means no pending ringtone request. Type and index are always set and cleared
    * together.
    */
   private int pendingRingtoneType = -1;
   /**
    * Playlist position to act on once the storage permission result or the write-settings screen
    * comes back. It is always changed together with pendingRingtoneType.
    */
   private int pendingRingtoneIndex = -1;
   /**
    * Reloaded from PodcastPreferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created lazily by showToast and reused for every mode-change message.
    */
   private Toast toast = null;
   /**
    * ARGB tints for the controls, both starting as a mostly opaque white. shuffleColor tints the
    * transport buttons and any active mode indicator, and repeatColor tints inactive indicators.
    * applyThemeColors replaces both.
    */
   private int shuffleColor = 0xdfffffff;
   private int repeatColor = 0xdfffffff;
   /**
    * bindRequested marks a bindService call that onStop has not yet undone. onStart and playTrack
    * therefore never bind twice, and onStop still unbinds when the connection has not reported
    * yet.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * These flags decide which context menu entries are offered, and onContextItemSelected checks
    * them again before acting. The ringtone, notification and alarm flags start false, and sharing
    * starts allowed.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   /**
    * Read in onCreateOptionsMenu to keep the share action as an always-shown icon or to remove it.
    */
   private boolean shareActionVisible = true;
   /**
    * Visibility phase of the blinking time text, flipped on each blink tick.
    */
   private boolean titleBlinkOn = false;
   /**
    * Created during construction of the activity, on the main thread, so the runnables posted by
    * showTrackInfo and onPrepareDialog run on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Stays -1 until onCreate reads the display rotation.
    */
   private int displayRotation = -1;
   /**
    * A value of -1 means no track requested by the launching intent.
    */
   private int autoPlayTrack = -1;

   /**
    * Used by both onStart and playTrack. On connection it reconciles the UI playlist with the
    * service's playlist and replays any deferred auto-play. On disconnection only serviceBound
    * drops, and audioService keeps its last reference until onDestroy.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         // audioService can still be null after this. Every use below checks it.
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Called before the playlist handling, so the controls first show whatever the service is
         // already doing. The auto-play branch below calls playTrack, which refreshes them again.
         refreshPlaybackUi();

         // use status to start blinking
         if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startTitleBlink();

         // With no UI playlist yet, because loading is still under way, nothing is handed over
         // here. The PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast later merges the new playlist
         // through mergeServicePlaylist.
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service playlist that is not empty and does not match is left in place. The
            // service keeps playing its own list, and this screen's controls stay inactive because
            // isPlayingPlaylist is false.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               // When the service already holds a matching playlist, the UI adopts the service's
               // instance. UI and service then share one object, so the current index and player
               // state seen here are the service's.
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  // service playlist is same, bring it into the UI
                  playlist = servicePlaylist;
                  // Playback from here starts at the beginning of a track, not at a resumed
                  // position.
                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);

                  // The adapter must show the adopted instance. Otherwise the list would highlight
                  // the old UI copy's current index rather than the one the service advances.
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               // service playlist is empty, bring UI playlist into service
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoResume(false);
            }

            // An explicit autoPlayTrack takes precedence over autoPlayPending. Both are cleared so
            // playback starts only once per connection.
            if (autoPlayTrack >= 0)
            {
               // The service is bound at this point, so playTrack sends the play intent and
               // refreshes the controls directly instead of binding again.
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // This runs even when there is no playlist, so the shuffle and repeat icons always
         // reflect the stored preferences after a connection.
         updateModeIndicators();
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         serviceBound = false;
      }
   };

   /**
    * Connection for the cache service, bound in onStart. Connecting merges the per-screen cache
    * file into the shared one and starts a CacheSyncTask to reconcile row states.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceRef.get();

         cacheServiceBound = true;

         // The shared cache file is made current first, so the per-screen cache file has a target
         // to be merged into before it is deleted.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio178010_cache.dat");
         // A new task is built each time, because an AsyncTask can run only once. The activity
         // must be set before execute, since doInBackground reads activity fields straight away.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio178010.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheServiceBound = false;
         // trackInfoLoader is dropped along with the cache service.
         trackInfoLoader = null;
      }
   };

   // toggles the visibility of the current time text
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
   {
      // Alternates visibility on each tick. Starting while visible hides the text on the next
      // tick.
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            // Trace: with titleBlinkOn false, the first tick makes the view INVISIBLE and sets the
            // flag true. The second tick makes it VISIBLE and sets it false again, giving one
            // blink per two ticks.
            currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
            titleBlinkOn = !titleBlinkOn;
         }
      }
   });

   // updates the progress bar as audio plays
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // A null service ends the loop without reposting. The loop starts again only when
         // refreshPlaybackUi finds the service playing.
         if (audioService != null)
         {
            if (seekBar != null)
            {
               // getPosition returns -1 when there is no position to report. The else branch
               // passes that -1 to setProgress, which a SeekBar clamps to its minimum of 0, and
               // shows "0:00".
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
               else
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText("0:00");
               }

               // keep updating seek position
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * If the options menu has not been created yet, the request is remembered in progressWhenReady.
    * onCreateOptionsMenu replays it once the refresh item exists.
    */
   private void showRefreshProgress()
   {
      // Trace: when the menu already exists, the action view expands and the flag is cleared.
      // Before the menu exists, the flag is set and onCreateOptionsMenu calls this method again,
      // taking the first branch.
      boolean pendingWhenReady;
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         pendingWhenReady = false;
      }
      else
         pendingWhenReady = true;
      progressWhenReady = pendingWhenReady;
   }

   private void hideRefreshProgress()
   {
      // Clearing progressWhenReady also drops a request that onCreateOptionsMenu has not yet
      // replayed, so a hidden spinner never reappears when the menu is built later.
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);

      progressWhenReady = false;
   }

   // resets UI from state stored in enclosing service
   private void refreshPlaybackUi()
   {
      // The seek bar is looked up afresh on every call, since onStop discards the cached
      // reference.
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (this.seekBar != null)
      {
         // Everything here depends on isPlayingPlaylist. If the service plays another list, or is
         // not bound, this screen shows a disabled bar, "0:00" times and the no_track title.
         if (this.audioService != null && isPlayingPlaylist())
         {
            this.seekBar.setEnabled(true);

            // set most recent values...
            if (this.audioService.hasTrack())
            {
               // The maximum is the service's duration, in the same unit as getPosition and the
               // SEEK_POSITION broadcasts, so progress values map straight onto the bar.
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is taken from the service only when nothing real is shown yet. This
               // keeps text set by NOW_PLAYING_TEXT_CHANGED broadcasts from being overwritten.
               if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(this.audioService.getNowPlayingText());

               int seekPosition = this.audioService.getPosition();
               if (seekPosition != -1)
               {
                  this.seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
               else
               {
                  this.seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int length = this.audioService.getDuration();
               setTotalTimeText(length != -1 ? TimeFormatter.format(length) : "0:00");

               if (this.audioService.isPlaying())
               {
                  // Starts the once-a-second progress loop, which reposts itself only while the
                  // service is playing.
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            }
            else
            {
               this.seekBar.setProgress(0);
            }

            // A new listener is installed on every refresh, replacing the previous one. Only
            // changes made by the user seek the service, and the time text follows the drag either
            // way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     // don't seek if we're not playing the current playlist
                     if (isPlayingPlaylist())
                        audioService.seekTo(progress);
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
            });

            // Passes the service's real playing flag. updatePlayPauseButtons still treats it as
            // not playing unless this screen's playlist is the one being played.
            updatePlayPauseButtons(this.audioService.isPlaying());
         }
         else
         {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // The rows are rebound so that none keeps a playback marker from before the service
            // stopped playing this list.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   private void savePlaylist()
   {
      // The playlist travels through a static setter, not the intent, so it must be set before the
      // service starts.
      Intent savePlaylistIntent = new Intent("com.belnorex.bible.king.james.Audio178010.PlaylistManager.action.SAVE", null, this, Audio178010_PlaylistManager.class);
      // The same file name as in load and expand intents, so the next loadPlaylist reads this
      // save.
      savePlaylistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio178010_PlaylistManager.setCurrentPlaylist(this.playlist);
      startService(savePlaylistIntent);
   }

   // stops the time text blink
   private void stopTitleBlink()
   {
      // Visibility is forced back on, since the blinker may have stopped right after a tick that
      // hid the text.
      if (this.titleBlinker != null && this.currentTimeView != null)
      {
         this.titleBlinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // describes current track
   private String describeTrack(AudioItem audioItem)
   {
      // Builds the argument for the listening_to string: the title, then any artist, album and
      // year in parentheses, then the URI for a remote item. Example: title T, artist A, no album,
      // year Y and remote URI U give "T (A, Y) U". Without a title only the URI is used. With a
      // null item, or an empty title and URI, the argument is empty.
      String listeningTo = "";
      if (audioItem != null)
      {
         String title = audioItem.title;
         if (title != null && title.length() > 0)
         {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasArtist || hasAlbum || hasYear)
            {
               title += " (";
               if (hasArtist)
               {
                  title += artist;
                  if (hasAlbum)
                     title += ", " + album;
                  if (hasYear)
                     title += ", " + year;
               }
               else if (hasAlbum)
               {
                  title += album;
                  if (hasYear)
                     title += ", " + year;
               }
               else if (hasYear)
               {
                  title += year;
               }

               title += ")";
            }

            // append the address if available
            if (audioItem.isRemote())
            {
               if (title.length() > 0)
                  title += " ";
               title += audioItem.uri;
            }

            listeningTo = title;
         }
         else
         {
            String url = audioItem.uri;
            if (url != null && url.length() > 0)
               listeningTo = audioItem.uri;
         }
      }

      return getString(R.string.listening_to, listeningTo);
   }

   /**
    * maxAge is in milliseconds and tells the manager how old a saved file may be. The manager
    * answers with PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which
    * makes the receiver expand the playlist instead.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent loadPlaylistIntent = new Intent("com.belnorex.bible.king.james.Audio178010.PlaylistManager.action.LOAD", null, this, Audio178010_PlaylistManager.class);
      loadPlaylistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      loadPlaylistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadPlaylistIntent);
   }

   // fills the track info fields shown in the track info dialog
   private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata)
   {
      String shoutcastInfo;
      // The metadata object is compared by identity with the empty() sentinel. With real metadata
      // the title becomes the item title, two line breaks, then the current song title.
      if (metadata != null && metadata != TrackMetadata2.empty())
      {
         // The platform line separator is used, so the dialog text breaks the same way on every
         // device.
         String lineBreak = System.getProperty("line.separator");
         if (metadata.getSongTitle().length() > 0)
            trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
         else
            trackInfoTitle = item.title;

         // Each stream statistic goes on its own line, in this order: online or offline status (a
         // nonzero status means online), current and unique listeners, peak listeners, maximum
         // listeners, and bitrate.
         shoutcastInfo = new StringBuilder()
            .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
            .append(lineBreak)
            .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
            .append(lineBreak)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
            .append(lineBreak)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
            .append(lineBreak)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
            .toString();
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcastInfo = "";
      }

      trackInfoShoutcast = shoutcastInfo;
      // Stream metadata has no artist, album or year, so these are cleared. This hides those
      // sections in onPrepareDialog.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   // ends the lookup: nothing runs or is pending any more
   static void clearTrackInfo(Audio178010 activity)
   {
      // Takes the activity as an argument, so code that holds only a reference to it can end a
      // lookup. With both fields null, onSaveInstanceState writes no GettingTrackInfo entry.
      activity.infoTask = null;
      activity.pendingInfoItem = null;
   }

   // new info opens scrolled to the top
   static void refreshTrackInfo(Audio178010 activity)
   {
      // The scroll offset is reset so that the next onPrepareDialog scrolls the description to the
      // top.
      activity.trackInfoScrollY = 0;
   }

   // the info dialog is built afresh for the new info
   static void prepareTrackInfoDialog(Audio178010 activity)
   {
      // removeDialog discards the managed instance, so the next showDialog goes through
      // onCreateDialog and inflates a new trackInfoView.
      activity.removeDialog(DIALOG_TRACK_INFO);
   }

   // shows the track info dialog for the given item
   void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
   {
      // remember pages that gave no info
      if (metadata == null || metadata == TrackMetadata2.empty())
         lastBadHtml = item.uri;
      // Clearing the task and pending item first means a configuration change after this point
      // shows the finished info instead of restarting the lookup.
      this.infoTask = null;
      this.pendingInfoItem = null;

      if (this.handler != null)
      {
         // Dialog changes are posted to the UI-thread handler, since the metadata callback may
         // arrive from another thread.
         this.handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // The progress dialog is removed rather than dismissed. The next Track Info request
               // then recreates it, and onPrepareDialog starts a fresh task for the new pending
               // item.
               removeDialog(DIALOG_GETTING_INFO);
               fillTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               // The flag has to be set before showDialog, because onPrepareDialog fills the view
               // only while showingTrackInfo is true.
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               // The label records whether this item's address is the one remembered as having
               // given no metadata.
               Analytics.logEvent("Audio", "Show Track Info", (isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
            }
         });
      }
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      // The indicator is looked up on each call. If the layout has no such view, only the
      // preference and the playlist change.
      final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         switch (shuffleMode)
         {
            // Shuffle on tints the current icon with the foreground color. Every other mode uses
            // the dimmer repeatColor.
            case SHUFFLE:
               shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
               break;
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
   {
      // Shuffling reorders the UI playlist in place. When the service shares this instance, the
      // service order changes too, which the check below relies on.
      if (this.playlist != null)
      {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            this.playlist.shuffle();
      }

      Playlist servicePlaylist = null;
      if (this.audioService != null)
         servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         // If the service holds the same instance as the UI, or the same order, the shuffle above
         // already reordered it. A second shuffle would leave the service playing in a different
         // order than the list shows.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)))
            servicePlaylist.shuffle();
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // Stored by enum name and read back with valueOf, so renaming a ShuffleMode constant
            // makes a previously stored value throw IllegalArgumentException.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // The options menu passes null, so it shows no toast. Taps on the shuffle indicator pass the
      // on or off message.
      if (toast != null && toast.length() > 0)
         showToast(toast);
   }

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      // Each mode sets its own drawable, so switching between ONE_TRACK and the other modes also
      // swaps the icon.
      final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatImage != null)
      {
         switch (repeatMode)
         {
            case OFF:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
               break;
            // Any active repeat mode is tinted with the foreground color. OFF uses the dimmer
            // repeatColor.
            case ONE_TRACK:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
   {
      // Unlike shuffle, the repeat mode goes to the service through its setter and is also written
      // to the UI playlist, which may be the same object.
      if (this.audioService != null)
         this.audioService.setRepeatMode(repeatMode);
      if (this.playlist != null)
         this.playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // Stored by enum name and read back with valueOf, so renaming a RepeatMode constant
            // makes a stored value throw IllegalArgumentException.
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0)
         showToast(toast);
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cancelListener)
   {
      // Both buttons share one listener, which tells them apart by its which argument. Dismissing
      // the dialog with back or an outside touch goes to cancelListener instead.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      Dialog confirmDialog = builder
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, l)
         .setNegativeButton(android.R.string.cancel, l)
         .setOnCancelListener(cancelListener)
         .create();
      confirmDialog.show();
   }

   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // Playback by the service only counts as playing here when it is this screen's playlist.
      // Exactly one of play and pause is visible.
      if (isPlaying)
      {
         if (!isPlayingPlaylist())
            isPlaying = false;
      }

      // The buttons are looked up lazily, because this can run from a broadcast before onCreate
      // has cached them.
      if (this.playButton == null)
         this.playButton = (ImageButton) findViewById(R.id.play);
      if (this.playButton != null)
      {
         if (isPlaying)
            this.playButton.setVisibility(View.GONE);
         else
            this.playButton.setVisibility(View.VISIBLE);
      }

      if (this.pauseButton == null)
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      if (this.pauseButton != null)
      {
         if (isPlaying)
            this.pauseButton.setVisibility(View.VISIBLE);
         else
            this.pauseButton.setVisibility(View.GONE);
      }
   }

   // checks whether the cached file for the given name exists
   private boolean isCachedFileAvailable(String fileName)
   {
      // False without a cache service or a file name, so nothing is looked up on disk.
      return this.audioCacheService != null && fileName != null && fileName.length() > 0
         && new File(this.audioCacheService.getFilePath(fileName)).exists();
   }

   private boolean isNewHtml(String siteHtml)
   {
      // False for null, and for the address whose last lookup returned no metadata.
      return (siteHtml != null && !siteHtml.equals(lastBadHtml));
   }

   /**
    * Handles the storage-permission step for a ringtone, notification or alarm request. Callers
    * have already passed the write-settings check. requestType must be one of the three
    * MENU_GROUP_SET_ values, since any other value reaches no case below, and position is the
    * playlist position from the context menu.
    */
   private void setAsRingtone(int requestType, int position)
   {
      this.pendingRingtoneType = requestType;
      this.pendingRingtoneIndex = position;

      // The pending type and index are stored before any permission prompt, because the permission
      // result only brings back a request code. requestType doubles as that request code, which is
      // why onRequestPermissionsResult switches on the MENU_GROUP_ values.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // The stored pendingRingtoneType is used as the request code. It still
                           // equals requestType, unless another request has replaced it while the
                           // dialog was open.
                           ActivityCompat.requestPermissions(Audio178010.this, new String[]
                              {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRingtoneType = -1;
                           pendingRingtoneIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRingtoneType = -1;
                     pendingRingtoneIndex = -1;
                  }
               }
            );
            return;
         }

         // No explanation needed, we can request the permission.
         ActivityCompat.requestPermissions(this, new String[]
            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
         // The outcome arrives in onRequestPermissionsResult, which runs startSetRingtone on a
         // grant and clears the pending values either way.
         return;
      }

      // Reached only with storage permission granted. The pending values are cleared afterwards so
      // a later permission result cannot replay this request.
      switch (requestType)
      {
         case MENU_GROUP_SET_RINGTONE:
            startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case MENU_GROUP_SET_NOTIFICATION:
            startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case MENU_GROUP_SET_ALARM:
            startSetRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      this.pendingRingtoneType = -1;
      this.pendingRingtoneIndex = -1;
   }

   // merges the newly loaded playlist with the one held by the service
   private void mergeServicePlaylist(Playlist newPlaylist)
   {
      // Installs newPlaylist in the service while keeping the track the service is already on. The
      // caller must already have put the new playlist in this.playlist, since the match test below
      // compares against that field.
      if (this.audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            // Called before the matches and isSamePlaylist comparisons below.
            Playlist.prepare();
            // Index mapping is needed only when the service playlist is not the UI's current
            // playlist. If the service playlist does not match the new one, the service keeps its
            // own playlist and nothing is handed over.
            if (!servicePlaylist.matches(this.playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;

               // The service's index is trusted only if it still points at the item the service is
               // playing. Otherwise the playing item is searched in the new playlist, first as an
               // item, then by URL.
               int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
               // Trace: the service's index is 3, but its current item is now at position 5 of the
               // new list. The item at 3 differs, so indexOf finds 5, and indexOfUri is tried only
               // when indexOf returns -1.
               if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), this.audioService.getCurrentItem()))
               {
                  AudioItem currentAudioItem = this.audioService.getCurrentItem();
                  if (currentAudioItem != null)
                  {
                     servicePlaylistIndex = newPlaylist.indexOf(currentAudioItem);
                     if (servicePlaylistIndex == -1)
                        servicePlaylistIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                  }
                  else
                     servicePlaylistIndex = -1;
               }

               // An index that cannot be found (-1) or is out of range leaves the new playlist's
               // current index as it was.
               if (newPlaylist.isValidIndex(servicePlaylistIndex))
                  newPlaylist.setCurrentIndex(servicePlaylistIndex);
            }
            // The new playlist takes the service's playback state, so savePlaybackState and the
            // rows see what the service is really doing.
            newPlaylist.playerState = this.audioService.getState();
         }

         // Reached whenever a service and new playlist exist, including when the service had no
         // playlist.
         this.audioService.setPlaylist(newPlaylist);
         // The same startIndex reset that every hand-over in this class performs after
         // setPlaylist.
         this.audioService.startIndex = 0;
      }
   }

   private void showToast(String message)
   {
      // A null or empty message is ignored, so callers can pass optional text without checking it
      // first.
      if (message != null && message.length() > 0)
      {
         // A single Toast is reused, so rapid mode changes replace its text instead of queueing
         // several toasts.
         if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (this.toast != null)
         {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Opens the system write-settings screen for this package. The pending type and index survive
    * until onActivityResult sees REQUEST_CODE_SETTINGS, or until the dialog is declined or
    * cancelled.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int position)
   {
      // Stored before the dialog opens, because the answer comes back through onActivityResult,
      // which receives no track data.
      this.pendingRingtoneType = ringtoneType;
      this.pendingRingtoneIndex = position;

      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI opens this app's own entry on the system write-settings
                     // screen rather than a general list.
                     intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                     Audio178010.this.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                  {
                     pendingRingtoneType = -1;
                     pendingRingtoneIndex = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRingtoneType = -1;
               pendingRingtoneIndex = -1;
            }
         }
      );
   }

   private void setTotalTimeText(String time)
   {
      // Looked up lazily and cached. onStop does not clear this view, unlike the title and seek
      // bar.
      if (this.totalTimeView == null)
         this.totalTimeView = (TextView) findViewById(R.id.time_total);
      if (this.totalTimeView != null)
         this.totalTimeView.setText(time);
   }

   private void applyThemeColors(int textColor)
   {
      // A value of -1 means take the color from the toolbar theme. An opaque white argument,
      // 0xffffffff, equals -1 and is therefore treated the same way. Without a toolbar theme,
      // shuffleColor keeps its initial 0xdfffffff.
      if (textColor == -1)
      {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            this.shuffleColor = textColor;
         }
      }
      else
         this.shuffleColor = textColor;

      // repeatColor defaults to shuffleColor. It is replaced by the theme's secondary color when a
      // toolbar theme exists, which dims the mode indicators relative to the transport buttons.
      this.repeatColor = this.shuffleColor;

      // The toolbar theme is resolved a second time, because the first lookup happens only when
      // textColor is -1. Trace: with a theme, repeatColor becomes that theme's secondary text
      // color, falling back to shuffleColor. Without a theme, both tints stay equal.
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
         this.repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.shuffleColor);

      // The transport buttons, title and time texts use shuffleColor. The two mode indicators use
      // repeatColor until updateShuffleIndicator or updateRepeatIndicator tints them for the
      // current mode.
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(this.shuffleColor);

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(this.shuffleColor);

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null)
         imageView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null)
         imageView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
         imageView.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
         imageView.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
         textView.setTextColor(this.shuffleColor);
   }

   // checks whether the track can be set as ringtone and starts the service
   private void startSetRingtone(int index, int type)
   {
      // The checks run in this order: external storage, playlist, valid position, not a live
      // stream, and telephony for the ringtone type. Each failure shows a long toast and sends no
      // intent.
      if (Audio178010.isExternalStorageMounted())
      {
         if (this.playlist != null)
         {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(index))
               audioItem = this.playlist.getItem(index);
            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               // Ringtones are refused on devices without telephony. Notification and alarm sounds
               // are still allowed there.
               if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The service receives the item itself, the playlist folder that asset paths are
               // relative to, and the RingtoneManager type. The outcome comes back as a
               // RINGTONE_SET or ERROR local broadcast to SetRingtoneReceiver.
               Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
               setRingtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
               setRingtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               setRingtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
               startService(setRingtoneIntent);
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
   }

   private void setCurrentTimeText(String time)
   {
      // Looked up lazily, and reused by the blinker and the progress loop, which both touch this
      // view.
      if (this.currentTimeView == null)
         this.currentTimeView = (TextView) findViewById(R.id.time_current);
      if (this.currentTimeView != null)
         this.currentTimeView.setText(time);
   }

   /**
    * The UI index is set even when no track can be started, so the list selection still moves.
    */
   private void playTrack(int index)
   {
      if (this.playlist != null)
         this.playlist.setCurrentIndex(index);

      // The adapter lookup works as the range check. A position the list cannot show sends nothing
      // to the service, although the playlist index above has already moved.
      AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
      if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null)
      {
         // The service receives this playlist before the play intent, so TRACK_INDEX refers to it.
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoResume(false);

         Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
         startService(serviceIntent);
         // Nulling the cached view makes refreshPlaybackUi treat the title as stale and take the
         // new one from the service.
         this.trackTitleView = null; // force track update on next refresh

         // When not yet bound, the UI refresh waits for onServiceConnected, which calls
         // refreshPlaybackUi.
         if (!this.serviceBound)
         {
            this.bindRequested = true;
            // Binding with the play intent creates the service if needed. The play itself was
            // already requested by startService above.
            bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   private void setTrackTitle(String trackTitle)
   {
      // statusText is updated even when there is no view, so the saved state and the no_track
      // comparisons always see the latest text.
      statusText = trackTitle;
      if (this.trackTitleView == null)
         this.trackTitleView = (TextView) findViewById(R.id.track_title);
      if (this.trackTitleView != null)
         this.trackTitleView.setText(trackTitle);
   }

   // gets name for ringtone type
   private String ringtoneTypeName(int ringtoneType)
   {
      int resId = -1;
      // Used only for the text of error toasts. The type values are RingtoneManager constants, not
      // the MENU_GROUP_ ids.
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         // Only the three RingtoneManager types used by this screen are valid. Any other value
         // throws.
         default:
         {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
         }
      }

      return getString(resId);
   }

   private static String getEventName()
   {
      // Always yields "audio_event".
      return ("Audio").toLowerCase() + "_event";
   }

   // start playlist expander
   private void expandPlaylist()
   {
      // Uses the application context, so the intent does not hold a reference to this activity.
      Intent expandIntent = new Intent("com.belnorex.bible.king.james.Audio178010.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178010_PlaylistManager.class);
      // Unlike the non-expandable path in onCreate, no tracks are added to this expander. The
      // intent below carries the resource array ids instead.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio178010/playlist_94";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClass = getClass().getName();
      // The expander result is handed over statically before the intent is sent. The four resource
      // arrays describe the tracks to expand.
      Audio178010_PlaylistManager.setCurrentPlaylist(expander.build());

      expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178010_track_files);
      expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178010_track_titles);
      expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178010_track_descriptions);
      expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178010_track_types);
      expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      // Asks the manager to save once expansion finishes, so the next launch can load instead of
      // expanding.
      expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);
      // The spinner is hidden again by PLAYLIST_EXPANDED, or by an ERROR broadcast whose status is
      // ERROR_EXPANDING.
      showRefreshProgress();
   }

   // refresh the playlist UI update when necessary
   private void refreshPlaylistUi()
   {
      // onCreate can call this before the list exists only if the layout lacks the recycler, so a
      // missing view simply ends the refresh.
      if (this.recyclerView == null)
         return;

      // The adapter is created once, with this activity as its context menu and click listeners.
      // Later calls only swap the playlist, so the listeners stay in place.
      if (this.recyclerView.getAdapter() == null)
      {
         this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio178010));
      }
      else
      {
         AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(this.playlist);
      }

      // The position comes from the last savePlaybackState, so a reload or refresh keeps the list
      // scrolled where it was.
      restoreListPosition();

      if (this.playlist != null && this.audioService != null)
      {
         if (this.autoPlayTrack >= 0)
         {
            // An auto-play request only starts playback if the service is stopped, or paused on a
            // different playlist. Playback already under way is not interrupted. autoPlayTrack is
            // consumed either way.
            boolean isPlaylistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Trace: service stopped means play. Paused on this same playlist means no play, so
            // the pause is kept. Paused on another playlist means play. Playing anything means no
            // play.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistMatch))
               playTrack(this.autoPlayTrack);
            this.autoPlayTrack = -1;
         }
         else
         {
            // autoPlayPending is left set when it is not requested, and stays set when there is no
            // service yet, so onServiceConnected can still act on it.
            if (!this.autoPlayPending)
               return;

            boolean isPlaylistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistMatch))
               playTrack(0);
         }

         this.autoPlayPending = false;
      }
   }

   private void resetSeekPosition()
   {
      // Uses the cached bar when present and otherwise looks it up, because a STOPPED broadcast
      // can arrive after onStop has cleared the field.
      if (this.seekBar == null)
         this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (this.seekBar != null)
         this.seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }

   private SharedPreferences getPrefs()
   {
      // MODE_PRIVATE, so only this app reads the stored modes.
      return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
   }

   // get user settings
   private Playlist.RepeatMode getRepeatMode()
   {
      // loadRepeatModePref supplies OFF as its default, so the fallback below runs only when
      // getPrefs returns null. In practice the stored or default preference decides.
      Playlist.RepeatMode repeatMode = loadRepeatModePref();

      // The stored preference wins over the playlist and service modes. The fallback chain is
      // playlist, then service, then OFF.
      if (repeatMode == null)
      {
         if (this.playlist != null)
            repeatMode = this.playlist.repeatMode;
         else if (this.audioService != null)
            repeatMode = this.audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      // As with repeat, loadShuffleModePref supplies SEQUENTIAL as its default, so the playlist
      // and service fallbacks apply only when getPrefs returns null.
      Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
      // The stored preference wins. Without it the fallback chain is playlist, then service, then
      // SEQUENTIAL.
      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if (this.audioService != null)
            shuffleMode = this.audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   private void startTitleBlink()
   {
      // Starts the blink ticks. stopTitleBlink also makes the text visible again, which this call
      // does not need to do.
      if (this.titleBlinker != null)
         this.titleBlinker.start();
   }

   // load repeat pref
   private Playlist.RepeatMode loadRepeatModePref()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      // Missing keys give the OFF default. A stored string that is not a RepeatMode name makes
      // valueOf throw.
      if (prefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      return repeatMode;
   }

   // load shuffle pref
   private Playlist.ShuffleMode loadShuffleModePref()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      // Missing keys give SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf
      // throw.
      if (prefs != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      return shuffleMode;
   }

   private void restoreListPosition()
   {
      // Reads the same activity-private file savePlaybackState writes. A missing key scrolls to
      // the top.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // restore listIndex position
         int listIndex = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null)
            this.layoutManager.scrollToPosition(listIndex);
      }
   }

   private void savePlaybackState()
   {
      // Without a layout manager nothing is saved, so the previous listIndex stays in place.
      if (this.layoutManager != null)
      {
         // get the first item that is completely visible
         int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstPosition == RecyclerView.NO_POSITION)
            firstPosition = 0; // default to first item

         // save in preferences
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               // Save the first visible row position
               editor.putInt("listIndex", firstPosition);
               if (playlist != null)
               {
                  // Stored in the activity's own preferences, next to listIndex, and separate from
                  // the PREFERENCES_NAME file that holds the modes.
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void updateModeIndicators()
   {
      // Reads the stored preferences first, so the icons show the user's choice even before a
      // playlist loads.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   private boolean isPlayingPlaylist()
   {
      // True only while the service holds a playlist matching this screen's. Most controls and
      // broadcasts are ignored or degraded when it is false.
      return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
   }

   private boolean canWriteSettings()
   {
      // Defaults to true for the API levels where the check below is skipped.
      boolean canAccess = true;
      // Before API 23 no runtime write-settings grant exists, so access is assumed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         canAccess = Settings.System.canWrite(this);
      return canAccess;
   }

   private boolean isCellularPhone()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager is treated as a phone. Only an explicit PHONE_TYPE_NONE counts
      // as non-cellular.
      return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private static boolean isExternalStorageMounted()
   {
      // Only the fully mounted state counts. Read-only or absent storage makes startSetRingtone
      // refuse with a toast.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   @Override
   protected final void applyColors(int backgroundColor, int textColor)
   {
      // A value of -1 leaves the controls background as it is.
      if (backgroundColor != -1)
      {
         this.controlsBackgroundColor = backgroundColor;
         // The controls bar is looked up here rather than cached, since applyColors may run before
         // or after the stub in onCreate is inflated.
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null)
            controls.setBackgroundColor(this.controlsBackgroundColor);
      }
      applyThemeColors(textColor);
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int track)
   {
      // An invalid position adds nothing, not even a header, so the menu stays empty.
      if (this.playlist != null && this.playlist.isValidIndex(track))
      {
         AudioItem audioItem = this.playlist.getItem(track);
         if (audioItem != null)
         {
            contextMenu.setHeaderTitle(audioItem.title);
            // The menu item id carries the track index and the group id carries the action.
            // onContextItemSelected relies on both.
            contextMenu.add(MENU_GROUP_TRACK_INFO, track, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

         // set dynamic options for this track
         if (this.ringtoneAllowed && isCellularPhone())
            contextMenu.add(MENU_GROUP_SET_RINGTONE, track, Menu.NONE, R.string.audio_context_menu_ringtone);
         if (this.notificationAllowed)
            contextMenu.add(MENU_GROUP_SET_NOTIFICATION, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
         if (this.alarmAllowed)
            contextMenu.add(MENU_GROUP_SET_ALARM, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         if (this.shareAllowed)
            contextMenu.add(MENU_GROUP_SHARE, track, Menu.NONE, R.string.audio_context_menu_share);
      }
   }

   @Override
   public final String[] getActivityClasses()
   {
      // The list comes from a string array resource, so it can change without code changes.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType()
   {
      return "Audio";
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions come from rows that are not bound to a track.
      if (position < 0)
         return; // invalid position

      // playTrack moves the selection and, when the service is available, starts playback.
      playTrack(position);
      getEventName();
      getString(R.string.Audio178010_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio178010");
   }

   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Audio178010_activity_title);
   }

   @Override
   protected final boolean checkAccess()
   {
      // The decision is delegated to the shared static helper.
      return Audio178010.adGate.isEnabled(this, "none");
   }

   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public final void refreshAds()
   {
      super.refreshAds();
      // After the base refresh, the content ad in this screen's own layout slot is reloaded.
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // The result code is ignored. Only canWriteSettings decides whether the user granted access.
      if (requestCode == REQUEST_CODE_SETTINGS)
      {
         // After returning from the system write-settings screen, the pending request is retried.
         // setAsRingtone may then still ask for storage permission. If write access was refused,
         // the pending request is dropped.
         if (canWriteSettings())
         {
            if (this.pendingRingtoneType != -1 && this.pendingRingtoneIndex != -1)
               setAsRingtone(this.pendingRingtoneType, this.pendingRingtoneIndex);
         }
         else
         {
            this.pendingRingtoneType = -1;
            this.pendingRingtoneIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      int id = view.getId();
      // Play hands the UI playlist to the service each time, replacing whatever list the service
      // held before, and starts at the current index.
      if (id == R.id.play)
      {
         if (this.audioService != null)
         {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Resumes at the playlist's current index, or at 0 when there is no playlist.
            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);
            getEventName();
            getString(R.string.Audio178010_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio178010");
         }
      }
      else if (id == R.id.pause)
      {
         // Pause and stop are sent without checking isPlayingPlaylist, so they also act on another
         // playlist that the service is playing.
         if (this.audioService != null)
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
         if (this.audioService != null)
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
         // When the service is not playing this playlist, only the UI selection moves.
         if (isPlayingPlaylist())
         {
            startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
         }
         if (this.playlist != null)
         {
            // Only the UI playlist's index moves here, and the rows are rebound to show the new
            // selection. Nothing is played.
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
         if (isPlayingPlaylist())
         {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
         }
         if (this.playlist != null)
         {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Toggles between the two modes. Any stored mode other than SEQUENTIAL switches shuffle
         // off.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
         // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
         switch (getRepeatMode())
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the track position set in onCreateItemContextMenu.
      int itemId = item.getItemId();
      // Items without a track index are left to the base class.
      if (itemId == -1)
         return super.onContextItemSelected(item);

      int groupId = item.getGroupId();
      if (groupId == MENU_GROUP_TRACK_INFO)
      {
         // Showing DIALOG_GETTING_INFO makes onPrepareDialog start the lookup for pendingInfoItem,
         // so the item must be set before showDialog.
         if (this.playlist != null)
         {
            // itemId is the track index set in onCreateItemContextMenu.
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null)
            {
               this.pendingInfoItem = audioItem;
               showDialog(DIALOG_GETTING_INFO);
            }
         }
         return true;
      }

      switch (groupId)
      {
         case MENU_GROUP_SET_RINGTONE:
            // Each ringtone-type group checks its allowed flag again. It then either continues to
            // the storage step or detours through the write-settings screen, and onActivityResult
            // retries the request when that screen returns.
            if (this.ringtoneAllowed)
            {
               if (canWriteSettings())
                  setAsRingtone(MENU_GROUP_SET_RINGTONE, itemId);
               else
                  requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, itemId);
            }
            break;
         case MENU_GROUP_SET_NOTIFICATION:
            if (this.notificationAllowed)
            {
               if (canWriteSettings())
                  setAsRingtone(MENU_GROUP_SET_NOTIFICATION, itemId);
               else
                  requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, itemId);
            }
            break;
         case MENU_GROUP_SET_ALARM:
            if (this.alarmAllowed)
            {
               if (canWriteSettings())
                  setAsRingtone(MENU_GROUP_SET_ALARM, itemId);
               else
                  requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, itemId);
            }
            break;
         case MENU_GROUP_SHARE:
            if (this.shareAllowed)
            {
               // The share intent stays null when the playlist or item is missing. Then only a
               // toast appears and no chooser opens.
               Intent shareIntent = null;
               if (this.playlist != null)
               {
                  AudioItem audioItem = this.playlist.getItem(itemId);
                  if (audioItem != null)
                  {
                     String listeningTo = describeTrack(audioItem);
                     if (listeningTo.length() == 0)
                        listeningTo = getString(R.string.listening_to, AdGate.getTitle(this, this.lastPlayedIndex));
                     shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               if (shareIntent != null)
                  startActivity(shareIntent);
            }
            break;
         // Download then play. A play intent for this position, carrying the playlist id, the
         // manager prefix and a PendingIntent that reloads the playlist file, is wrapped as a
         // PendingIntent. The cache service receives it directly when bound, or inside a DOWNLOAD
         // intent with AUTOPLAY true otherwise.
         case 11:
            // download and play
            if (this.playlist != null)
            {
               AudioItem audioItem = this.playlist.getItem(itemId);
               // Live streams and items that cannot be downloaded are ignored without a toast.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // Each PendingIntent gets its own request code from IdGenerator.next(), so the
                  // load and play intents are kept as separate PendingIntents.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null)
                     playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                  playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178010_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty())
                     playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                  Intent loadIntent = Audio178010_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                  playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent != null)
                  {
                     if (this.audioCacheService != null)
                     {
                        this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                     }
                     getEventName();
                     getString(R.string.Audio178010_activity_title);
                     Analytics.trackEvent("Audio", "Play", "Audio178010");
                  }
                  else
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
            break;
         case 12:
            // download
            if (this.playlist != null)
            {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // When the cache service is not bound, a DOWNLOAD intent with AUTOPLAY false is
                  // started instead, which creates the service if needed.
                  if (this.audioCacheService == null)
                  {
                     Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
                  else
                     this.audioCacheService.download(audioItem.uri);
               }
            }
            break;
         case 13:
            // cancel download
            if (this.playlist != null && this.audioCacheService != null)
            {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if (audioItem != null)
                  this.audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
         case 14:
         case 15:
            // Both groups play the chosen position through playTrack and log a Play event.
            playTrack(itemId);
            getEventName();
            getString(R.string.Audio178010_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio178010");
            break;
         case 16:
            // pause
            if (this.audioService != null && this.playlist != null
               && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
            {
               this.audioService.startIndex = 0;
               this.audioService.setAutoResume(false);
               startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            // stop
            if (this.audioService != null && this.playlist != null
               && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
            {
               this.audioService.startIndex = 0;
               this.audioService.setAutoResume(false);
               startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         case 18:
            // restart from the beginning
            if (this.audioService != null && this.playlist != null)
            {
               // Trace: on the current playing row, playback seeks to 0 and the cached item size
               // is reset. On any other row, only the size is reset, and only when the cache
               // service is bound. The rows are rebound only when something changed.
               boolean changed = false;
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
               {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoResume(false);
                  this.audioService.seekTo(0);
                  if (this.audioCacheService != null)
                     this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                  changed = true;
               }
               else if (this.audioCacheService != null)
               {
                  this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                  changed = true;
               }

               if (changed)
               {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         case 19:
            // delete download
            if (this.playlist != null)
            {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if (audioItem != null)
               {
                  // When the cache service is not bound, a DELETE intent is started instead of
                  // calling the service directly.
                  if (this.audioCacheService == null)
                  {
                     Intent deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                  }
                  else
                     this.audioCacheService.deleteItem(audioItem.uri);
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Obtained before onStart, which registers all receivers through it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio178010_activity_title);

      // The music controls are inflated from a stub. A failed inflation hides the stub, and every
      // later lookup of the control views then returns null, which all callers handle.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated view keeps the id from its own layout rather than taking the
         // stub's id.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
            stub.setVisibility(View.GONE);
      }

      // Watch for button clicks.
      if (this.playButton == null)
         this.playButton = (ImageButton) findViewById(R.id.play);
      if (this.playButton != null)
         this.playButton.setOnClickListener(this);
      if (this.pauseButton == null)
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      if (this.pauseButton != null)
         this.pauseButton.setOnClickListener(this);
      ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
      if (previousButton != null)
         previousButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      // Setup the RecyclerView for the audio list
      this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Rows have a fixed size, so changes to the adapter content do not trigger a relayout of the
      // RecyclerView itself.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);

      // restore dialog state
      boolean showingInfoAtRestart;
      // After recreation, the track info text, the lookup state and the refresh flags come from
      // the bundle, so the managed dialogs can be shown again without a new lookup.
      if (savedInstanceState != null)
      {
         showingInfoAtRestart = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showingInfoAtRestart;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A restored pending item means a lookup was interrupted. showingInfoAtRestart then
         // forces a fresh playlist load below.
         this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); // null if no key
         if (this.pendingInfoItem != null)
            showingInfoAtRestart = true;

         // get the saved values
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null)
            setTrackTitle(this.statusText);

         this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         showingInfoAtRestart = false;

      Intent intent = this.getIntent();
      // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the request.
      if (intent != null && savedInstanceState == null)
      {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      this.autoPlayPending = false;

      // If the manager is already loading or expanding, nothing is started again. The result
      // arrives through PlaylistManagerReceiver once it is registered in onStart.
      if (!Audio178010_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Decided from the type and file arrays. An expandable playlist is loaded from the saved
         // file, and the manager expands it when the file is missing or too old.
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178010_track_types, R.array.Audio178010_track_files);
         if (this.playlistExpandable)
         {
            // get playlist from manager
            this.refreshNeeded = true;
            // The max age is 86400000 ms, which is 24 hours. A value of 0 forces the playlist to
            // be reloaded when track info was open or in progress.
            loadPlaylist(!this.showingTrackInfo && !showingInfoAtRestart ? 86400000L : 0L); // 0 forces a refresh
         }
         else
         {
            // A playlist that is not expandable is built in memory straight from the four resource
            // arrays, and is neither loaded nor saved.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio178010/playlist_94";
            Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio178010_track_files, R.array.Audio178010_track_titles, R.array.Audio178010_track_descriptions, R.array.Audio178010_track_types);
            filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            filledExpander.shuffleMode = getShuffleMode();
            filledExpander.repeatMode = getRepeatMode();
            filledExpander.ownerClass = getClass().getName();
            this.playlist = filledExpander.build();
            refreshPlaylistUi();
         }
      }
      else
      {
         // state indicates that loading or expansion has already started
         if (savedInstanceState == null)
         {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178010_track_types, R.array.Audio178010_track_files);
            // After recreation these flags come from the bundle. Only a fresh start in the middle
            // of loading has to compute them.
            this.refreshNeeded = this.playlistExpandable;
         }

         if (Audio178010_PlaylistManager.isExpanding(this))
            showRefreshProgress();
      }

      // adjust the media volume when in the audio screen
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Initialize the ads
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Read once at creation.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         this.displayRotation = display.getRotation();

      // A value of -1 asks applyThemeColors to derive the text color from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll position.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(this.trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int id)
                  {
                     // Clearing the flag on OK or cancel keeps onSaveInstanceState from reopening
                     // the dialog after recreation.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         }
         case DIALOG_GETTING_INFO:
         {
            // Indeterminate, because the metadata tasks report no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // cancel pending activity if canceled
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling the progress dialog drops the lookup only when a task is running.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingInfoItem = null;
                     removeDialog(DIALOG_GETTING_INFO);
                  }
               }
            });
            break;
         }
         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();

      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // With sharing visible, the share item is shown as an always-visible action with the share
      // icon.
      if (shareActionVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // The refresh item exists only for expandable playlists. refreshMenuItem stays null
      // otherwise, which makes the show and hide progress calls do nothing.
      if (this.refreshNeeded)
      {
         // The reference is captured here so that show and hide requests made later can expand or
         // collapse the action view.
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.progressWhenReady)
            showRefreshProgress();
      }
      else
      {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Ends through the base class's createOptionsMenu with the same inflater and menu.
      return super.createOptionsMenu(menuInflater, menu);
   }

   @Override
   public void onDestroy()
   {
      // An unfinished metadata task is cancelled so its result does not try to open a dialog on a
      // destroyed activity.
      if (this.infoTask != null)
      {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingInfoItem = null;
      // Dropping the reference keeps no further call reaching the service through this destroyed
      // activity.
      this.audioService = null;

      super.onDestroy();
   }

   // handle the menu items
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            // Always answers with the no_current_track toast, whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved before expansion replaces the list, so
            // refreshPlaylistUi can restore it.
            savePlaybackState();

            // show expand progress:
            expandPlaylist();
            // The refresh is logged both as a tracked event and as a logged event.
            getEventName();
            getString(R.string.Audio178010_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio178010");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
            break;
         }
         // The repeat entries act only once a playlist exists. Otherwise handled stays false and
         // the base class receives the item.
         case R.id.repeat_mode_all:
         {
            if (this.playlist != null)
            {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (this.playlist != null)
            {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (this.playlist != null)
            {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.share:
         {
            // Example: the service is playing remote item U with now-playing text S, giving
            // listening_to(S) followed by a space and U. Without a track, the current playlist
            // item is described. When both give nothing, AdGate.getTitle supplies the argument.
            String listeningTo = "";
            // Prefers the service's now-playing text and address. Otherwise it describes the
            // playlist's current item. If both give nothing, it uses the fallback share name.
            if (this.audioService != null && this.audioService.hasTrack())
            {
               // include stream title, if any
               String title = this.audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  listeningTo = getString(R.string.listening_to, title);

               // include the address, if available
               AudioItem playingItem = this.audioService.getCurrentItem();
               if (playingItem != null && playingItem.isRemote())
               {
                  if (listeningTo.length() > 0)
                     listeningTo += " ";
                  listeningTo += playingItem.uri;
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
            {
               listeningTo = this.describeTrack(this.playlist.getCurrentItem());
            }

            if (listeningTo.length() == 0)
               listeningTo = getString(R.string.listening_to, AdGate.getTitle(this, this.lastPlayedIndex));

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

            startActivity(shareIntent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
         {
            // handled stays false for both shuffle entries, so super.onOptionsItemSelected also
            // receives them after the mode is set.
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on:
         {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.stop:
         {
            // Stop is marked handled even when the service is not bound, so nothing else sees it.
            if (this.audioService != null)
               startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            handled = true;
            break;
         }
         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Saves the scroll position and player state on every pause, before the screen may be
      // destroyed.
      savePlaybackState();

      // Reset on every pause. onRetainCustomNonConfigurationInstance sets it again when the
      // activity is recreated for a configuration change.
      this.retainingConfig = false;
   }

   // updates display info and starts loading track info
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // With managed dialogs this runs on every showDialog and when dialogs are re-shown after a
      // restart. Preparing DIALOG_GETTING_INFO is what starts the metadata lookup for
      // pendingInfoItem.
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            // The view is filled only while the dialog is meant to show. Each section follows the
            // same rule: a non-empty value shows its heading, rule and text, and anything else
            // hides all three.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
               TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  // An empty or null title falls back to the track_has_no_title text.
                  String title = ((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle :
                     getString(R.string.track_has_no_title));
                  textView.setText(title);
               }

               View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
               View lineView = this.trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
               if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
               {
                  if (headingView != null)
                     headingView.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(this.trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                     headingView.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               headingView = this.trackInfoView.findViewById(R.id.album_heading);
               lineView = this.trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
               if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
               {
                  if (headingView != null)
                     headingView.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(this.trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                     headingView.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               headingView = this.trackInfoView.findViewById(R.id.year_heading);
               lineView = this.trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
               if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
               {
                  if (headingView != null)
                     headingView.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(this.trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                     headingView.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
               if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
               {
                  if (headingView != null)
                     headingView.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(this.trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                     headingView.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               headingView = this.trackInfoView.findViewById(R.id.description_heading);
               lineView = this.trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
               if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
               {
                  if (headingView != null)
                     headingView.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(this.trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // restore preserved scroll position
                     final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posted so the scroll runs after the dialog has laid out its text.
                        // Scrolling earlier would be clamped to the unmeasured height.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (headingView != null)
                     headingView.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
            }

            break;
         }
         case DIALOG_GETTING_INFO:
         {
            // Consumes pendingInfoItem. Live streams, assets and other items each get their own
            // task, and every task is stored in infoTask so it can be cancelled.
            final AudioItem audioItem = this.pendingInfoItem;
            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  // A stream whose address last returned no metadata is not queried again. It
                  // shows the dialog with empty metadata instead. Only the most recent such
                  // address is remembered.
                  if (isNewHtml(audioItem.uri))
                  {
                     this.pendingInfoItem = audioItem;
                     MetadataLoader shoutcastTask = new MetadataLoader(new Audio178010$16(this, audioItem));
                     this.infoTask = shoutcastTask;
                     shoutcastTask.execute(new String[] {audioItem.uri});
                     return;
                  }

                  showTrackInfo(audioItem, TrackMetadata2.empty());
                  return;
               }

               // static reference - asset or download
               this.pendingInfoItem = audioItem;
               MetadataCallback metadataListener = new Audio178010$17(this, audioItem);

               // Assets are opened through the AssetManager. Any other static item falls through
               // to the URL-based StreamInfoTask below.
               if (audioItem.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                  this.infoTask = assetTask;
                  try
                  {
                     String fileName = audioItem.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // Assets are opened relative to the playlist folder when one is set. For
                     // example, folder "audio" and file "a.mp3" give "audio/a.mp3". An empty or
                     // null folder uses the file name alone.
                     String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                     // openFd works only for assets stored uncompressed in the package. A
                     // compressed or missing asset throws IOException and takes the catch path.
                     assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
                     return;
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     // The lookup state is cleared before posting, so a configuration change
                     // during the failure does not restart the lookup.
                     this.infoTask = null;
                     this.pendingInfoItem = null;
                     if (this.handler != null)
                     {
                        this.handler.post(new Audio178010$18(this, audioItem));
                     }
                     return;
                  }
               }

               // Any item that is neither a live stream nor an asset is read through its URL.
               StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
               this.infoTask = streamTask;
               streamTask.execute(new String[] {audioItem.uri});
               return;
            }

            // With no pending item there is nothing to look up, so the progress dialog is removed
            // rather than left spinning.
            if (this.handler != null)
            {
               this.handler.post(new Audio178010$19(this));
            }
            // Logged when the progress dialog is prepared with no pending item, for example when
            // it is re-shown after a restart that saved none.
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");

            break;
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // A missing submenu leaves its checked state alone rather than failing.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null)
         {
            // Checked states are recomputed from the stored modes each time the menu opens.
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null)
         {
            // OFF is the default selection, so any mode not named in the switch checks the off
            // entry.
            int checkedId = R.id.repeat_mode_off;
            switch (getRepeatMode())
            {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         // Request codes here are the MENU_GROUP_ values passed by setAsRingtone. The track index
         // comes from pendingRingtoneIndex, which is cleared below whether or not permission was
         // granted.
         case MENU_GROUP_SET_RINGTONE:
            // Only the first result is checked, since setAsRingtone asks for one permission. An
            // empty result, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtone(this.pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case MENU_GROUP_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtone(this.pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case MENU_GROUP_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtone(this.pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Cleared after every result, including codes passed on to the superclass.
      this.pendingRingtoneType = -1;
      this.pendingRingtoneIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are reloaded. A playlist built in memory in onCreate is already
      // complete.
      if (this.playlistExpandable)
      {
         // Ads refresh only on this path, when the screen returns with an expandable playlist.
         AdManager.refresh();

         PlaylistStatus status = Audio178010_PlaylistManager.readStatus(this);
         // An expanded but unsaved playlist is expanded again. A saved one is reloaded if it is at
         // most 24 hours (86400000 ms) old.
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // The flag is set before delegating. onPause clears it again on the next pause.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      // Always call the superclass so it can save the view hierarchy state
      super.onSaveInstanceState(savedInstanceState);

      // Written only when a lookup is in flight. On restore, getParcelable then returns null,
      // which onCreate reads as no lookup pending.
      if (this.pendingInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
      // Saved even when null, so a restored activity also forgets the last failed address.
      savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
         View scrollViewObj = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollViewObj != null)
         {
            // The scroll offset is taken from the live dialog view, so onPrepareDialog can restore
            // it after recreation.
            this.trackInfoScrollY = scrollViewObj.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      // These values are saved whether or not the dialog is open, so a later showDialog shows the
      // last info without a new lookup.
      savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      savedInstanceState.putString("StatusText", this.statusText);
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // Read on every start, so a preference change made while the screen was stopped applies on
      // return.
      this.playerType = PodcastPreferences.getPlayerType(this);

      // only bind if this activity hasn't done so already
      if (!this.serviceBound && !this.bindRequested)
      {
         this.bindRequested = true;
         // The START intent is used only to bind. The player type extra is the same value the play
         // button sends.
         Intent serviceIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start in which it is not already connected.
      if (!this.cacheServiceBound)
         bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

      // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
      // process arrive. Each one is created only if onStop has cleared it.
      if (this.audioServiceReceiver == null)
      {
         IntentFilter filterSTP = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
         filterSTP.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filterSTP.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
         filterSTP.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
         filterSTP.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
         filterSTP.addCategory(Intent.CATEGORY_DEFAULT);

         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null)
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filterSTP);
      }

      if (this.setRingtoneReceiver == null)
      {
         IntentFilter filterSTP = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
         filterSTP.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
         filterSTP.addCategory(Intent.CATEGORY_DEFAULT);

         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null)
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filterSTP);
      }

      if (this.playlistManagerReceiver == null)
      {
         IntentFilter filterSTP = new IntentFilter("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filterSTP.addAction("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filterSTP.addAction("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filterSTP.addAction("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filterSTP.addAction("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.ERROR");
         filterSTP.addCategory(Intent.CATEGORY_DEFAULT);

         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null)
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filterSTP);
      }

      // Refreshes the controls right away. The state may be stale until onServiceConnected
      // refreshes again.
      refreshPlaybackUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // The playlist is saved on stop unless the manager is already saving or expanding, since
      // those write the file themselves.
      if (this.playlistExpandable && !Audio178010_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      // Cancelling interrupts the background loop at its next isCancelled check, and onPostExecute
      // then skips the redraw.
      if (this.cacheSyncTask != null)
      {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Resetting bindRequested lets onStart bind again on the next start.
      if (this.serviceBound || this.bindRequested)
      {
         // Unbinds even when only a bind was requested, so a pending connection from onStart or
         // playTrack is undone as well.
         unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }
      if (this.cacheServiceBound)
      {
         unbindService(this.cacheServiceConnection);
         this.cacheServiceBound = false;
      }

      if (this.audioServiceReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Stopping the blink also restores visibility, so the time text is not left hidden when the
      // screen returns.
      stopTitleBlink();

      // these views may leak if allowed to persist.
      this.trackTitleView = null;
      // onStop clears the cached seek bar and title view so the next start looks them up again.
      // Other cached views stay.
      this.seekBar = null;

      // Collapses any refresh spinner and clears the pending flag, so a restart does not show
      // stale progress.
      hideRefreshProgress();
   }

   /**
    * Overrides without calling super, so nothing runs here when the user leaves the screen,
    * including any handling in AndromoActivity.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // On a load, serviceReset is true when the service is bound and has either no playlist or
         // one matching the playlist shown until now. It must be computed before the playlist
         // field is replaced below.
         if ("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            boolean serviceReset = true;
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
               serviceReset = false;

            // The modes are read before the playlist changes, and stored preferences take
            // precedence in both getters.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The manager hands the result over through a static field, not the broadcast, so the
            // playlist read here is whatever the manager last set.
            Playlist newPlaylist = Audio178010_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               // Stored shuffle and repeat preferences are reapplied, because a loaded playlist
               // carries the modes it had when it was saved.
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // mergeServicePlaylist installs the new playlist in the service and carries over
               // the index of the item being played.
               mergeServicePlaylist(playlist);

               refreshPlaylistUi();
               updateModeIndicators();

               // The file is saved again right after loading, so it carries the reapplied modes
               // and the merged index.
               savePlaylist();

               // if the service was playing the old playlist, update it
               if (serviceReset)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshPlaybackUi();

               // use status to start blinking
               if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                  startTitleBlink();
            }
            return;
         }

         // A failed load falls back to a full expansion, which shows the refresh spinner and saves
         // after expanding.
         if ("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // loading failed.  expand via playlist manager
            expandPlaylist();
            return;
         }

         if ("com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // As in the loaded case, this test has to run before the playlist field is replaced so
            // that it compares against the playlist shown until now.
            boolean serviceReset = true;
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
               serviceReset = false;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio178010_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               mergeServicePlaylist(playlist);

               refreshPlaylistUi();
               updateModeIndicators();

               // if the service was playing the old playlist, update it
               if (serviceReset)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The spinner is hidden whether or not the manager produced a playlist.
            hideRefreshProgress();
            return;
         }

         if (!"com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.belnorex.bible.king.james.Audio178010.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // A missing status extra leaves the spinner alone.
            String statusExtra = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
            if (statusExtra != null)
            {
               // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only an
               // expansion error needs the refresh spinner hidden.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   // when audio service state changes, refresh views...
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Broadcasts from the service are ignored while it plays another playlist, so this
         // screen's controls never show that playlist's state.
         if (!isPlayingPlaylist())
            return;

         // STATE_CHANGED drives the buttons, the blinking and the seek bar. Every state ends with
         // the list being rebound so the rows reflect the new state.
         if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
            intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

            // The STATE extra must be a PlaybackState name. A missing or unknown value makes
            // valueOf throw.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
            switch (playbackState)
            {
               // Preparing already counts as playing for the buttons, and the seek position is
               // reset to zero for the new track.
               case Preparing:
               {
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               }
               case Stopped:
               {
                  resetSeekPosition();
                  updatePlayPauseButtons(false);
                  stopTitleBlink();
                  // Stopping clears live stream text but keeps the no-track placeholder.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               }
               case Playing:
               {
                  // A full refresh restarts the progress loop, which reposts itself only while
                  // playing.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;
               }
               case Paused:
               {
                  // Pausing keeps the current position on screen and makes the time text blink.
                  updatePlayPauseButtons(false);
                  startTitleBlink();
                  break;
               }
               default:
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // A missing SEEK_POSITION extra reads as 0, which moves the bar to the start.
               int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlaying = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
            // An empty text shows the no-track placeholder. Once the player has stopped, non-empty
            // text is dropped, unless the placeholder is currently shown.
            if (nowPlaying != null && nowPlaying.length() != 0)
            {
               // if player stopped, forget literal live stream text
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track)))
                  nowPlaying = "";
            }
            else
               nowPlaying = getString(R.string.no_track);
            setTrackTitle(nowPlaying);
         }
         else if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
            && "com.belnorex.bible.king.james.broadcast.ERROR".equals(action))
         {
            // A null error message leaves the current title unchanged.
            String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   /**
    * Runs on a background thread and reads the activity's fields directly, so activity must be set
    * before execute(). It reconciles cache flags and playing states with the files on disk and
    * with the service.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Object>
   {
      /**
       * Set by cacheServiceConnection before execute. The task reads and writes through this
       * reference from its background thread.
       */
      Audio178010 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         AudioService audioService = activity.audioService;
         boolean itemChanged = false;

         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // The cache settings are read once, so one pass uses the same enabled and
            // auto-download flags for every item.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autodownloadAllowed = CacheSettings.isAutoDownloadEnabled();

            if (audioService != null)
            {
               boolean isPlaylistMatch = activity.playlist.isSamePlaylist(audioService.getPlaylist());
               // When the service plays another playlist, the empty item is used. isCurrentItem is
               // then only acted on together with isPlaylistMatch.
               AudioItem playingItem = isPlaylistMatch ? audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.playlist.size();
               itemChanged = false;
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem itemAt = activity.playlist.getItem(i);
                  if (itemAt != null)
                  {
                     String fileUri = itemAt.uri;
                     boolean isCurrentItem = itemAt.isSameAs(playingItem);
                     // Items unknown to the cache service are skipped by this block, but can still
                     // be marked as current below.
                     if (activity.audioCacheService.isAvailable(fileUri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                        // Trace: cached with its file gone, or with caching disabled, clears the
                        // cached flag. DOWNLOADED but not yet flagged becomes cached if the file
                        // exists and caching is enabled, and otherwise goes back to NONE.
                        if (cacheItem.cached)
                        {
                           // if cache disabled or file deleted, update item state
                           if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                           {
                              activity.audioCacheService.setItemFlag(fileUri, false);
                              itemChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // if cache disabled or download finished but file deleted, update item state
                           if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                              activity.audioCacheService.setItemFlag(fileUri, true);
                           else
                              activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);

                           itemChanged = true;
                        }

                        // auto download queued items
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items start downloading only when auto-download is allowed, and
                        // never for live streams.
                        if (autodownloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (itemAt.isDownloadable() && !itemAt.type.isLiveStream())
                              activity.audioCacheService.download(itemAt.uri);
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                           && (!isPlaylistMatch || !isCurrentItem))
                        {
                           // stop the playing state of items the service is not playing
                           activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                           itemChanged = true;
                        }
                     }

                     // The current item gets a state that mirrors the service: STREAMING or
                     // PLAYING while playing, PAUSED while paused.
                     if (isPlaylistMatch && isCurrentItem)
                     {
                        CacheItem.CacheState cacheState;
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                              cacheState = CacheItem.CacheState.STREAMING;
                           else
                              cacheState = CacheItem.CacheState.PLAYING;
                        }
                        else
                        {
                           // A current item that is neither playing nor paused keeps its cache
                           // state.
                           if (!audioService.isPaused())
                              continue;
                           cacheState = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemStatus(fileUri, cacheState);
                        itemChanged = true;
                     }
                  }
               }
            }
            else
            {
               // audioService not bound yet, so do minimal updates
               int count = activity.playlist.size();
               itemChanged = false;
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem itemAt = activity.playlist.getItem(i);
                  if (itemAt != null)
                  {
                     String fileUri = itemAt.uri;
                     if (activity.audioCacheService.isAvailable(fileUri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                        if (cacheItem.cached)
                        {
                           // if cache disabled or file deleted, update item state
                           if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                              continue;
                           activity.audioCacheService.setItemFlag(fileUri, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                              continue;

                           // if cache disabled or download finished but file deleted, update item state
                           if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                              activity.audioCacheService.setItemFlag(fileUri, true);
                           else
                              activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                        }
                        itemChanged = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService cacheService = activity.audioCacheService;
         }

         // Boxed as a Boolean for onPostExecute. It stays false when there is no playlist or no
         // cache service.
         return itemChanged;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // The result is always the Boolean from doInBackground, so unboxing it here cannot fail.
         Boolean itemChanged = (Boolean) result;
         // The list is redrawn only if the task ran to completion and changed at least one item.
         if (!isCancelled() && itemChanged && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}

/*
 * Shows one audio playlist as a list with a player bar. Playback is done by a bound AudioService,
 * and cached copies are tracked by a bound AudioCacheService. The playlist is either built at once
 * from resource arrays or arrives through Audio177955_PlaylistManager broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist, a service sync and a list refresh;
 * AudioServiceReceiver mirrors playback state onto the controls. Nearly every method reads the
 * shared playlist and audioService fields and checks both, since either can be missing after
 * onCreate. onStart binds and registers, onStop undoes it, and requested playback waits in
 * autoPlayIndex until both exist.
 */
package com.belnorex.bible.king.james;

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
 * The activity is the click listener for every control button and the adapter's item-click and
 * context-menu listener. Row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu, each with the row's position, which is then used directly as the
 * playlist index.
 */
public class Audio177955 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
  private static boolean firstRun = true;
  /**
   * One helper shared by every instance through the static field; checkAccess asks it whether the
   * "none" key is enabled for this activity.
   */
  private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
  /**
   * Created in onCreate and used by saveListPosition and restoreListPosition, which both do
   * nothing while it is still null.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Assigned from R.id.recycler in onCreate. playTrack, refreshSeekBar, the receivers and several
   * context-menu actions call getAdapter on it without a null check, so the layout must contain
   * that view.
   */
  protected RecyclerView recyclerView;
  /**
   * Each receiver field is non-null exactly while it is registered with broadcastManager. onStart
   * creates and registers it only when null, and onStop unregisters it and sets it back to null,
   * so repeated onStart calls never register a receiver twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Taken in onCreate, before onStart registers the three receivers with it and onStop removes
   * them.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Tint for active controls. applyThemeColors replaces this starting value unless it is called
   * with -1 and the toolbar theme attribute cannot be resolved.
   */
  private int primaryColor = -536870913;

  /**
   * Tint for the inactive shuffle and repeat icons; applyThemeColors first sets it equal to
   * primaryColor and then asks the toolbar theme.
   */
  private int secondaryColor = -536870913;

  /**
   * Only set when applyColors receives a color other than -1; it paints the music_controls bar.
   */
  private int backgroundColor;

  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays. It is true for expandable
   * playlists and is carried through recreation under "NeedRefreshAction".
   */
  private boolean needRefreshAction;

  /**
   * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
   * starts the spinner when it finds this set, and stopRefreshing clears it.
   */
  private boolean startProgressWhenReady;

  /**
   * Null until onCreateOptionsMenu finds the refresh item, and kept null when needRefreshAction is
   * false, so startRefreshing and stopRefreshing both check it before use.
   */
  private MenuItem refreshMenuItem;

  /**
   * Chooses between the manager path (load, expand, save on stop, reload on restart) and the
   * synchronous build from resource arrays in onCreate. It is saved as "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;
  /**
   * Null until built or loaded. It can be swapped for the service's own instance in
   * onServiceConnected or for the manager's playlist in PlaylistManagerReceiver, so holding an
   * older reference elsewhere would miss later index and mode changes.
   */
  private Playlist playlist;
  /**
   * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again only
   * while it is false.
   */
  private boolean serviceBound = false;
  /**
   * Set while bindService is in flight, so onStart and playTrack do not bind twice before
   * onServiceConnected runs.
   */
  private boolean serviceBinding = false;
  /**
   * Taken from the binder in onServiceConnected. onServiceDisconnected clears only serviceBound,
   * so this reference stays set until onDestroy assigns null.
   */
  private AudioService audioService;
  /**
   * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them. With the values given here the ringtone, notification and
   * alarm entries are not offered, while share is.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
   * or removed from the menu.
   */
  private boolean shareInMenu = true;
  /**
   * Read here only as the index handed to AdGate.getTitle when neither the service nor the
   * playlist yields share text.
   */
  int currentTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences.getPlayerType on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The play and pause buttons are looked up lazily, so whichever of onCreate or
   * updatePlayPauseButtons runs first finds and caches them.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Created on first use by showToast and reused afterwards, so a new message replaces the text of
   * the one already showing.
   */
  private Toast toast = null;

  /**
   * Cached view for the track title. onStop and playTrack set it to null so setTrackTitle looks it
   * up again.
   */
  private TextView trackTitleView;
  /**
   * The last text handed to setTrackTitle, kept even when the view is missing. Several places
   * compare it with R.string.no_track to decide whether a title may be replaced or blanked, and it
   * survives recreation under "StatusText".
   */
  private String statusText;
  /**
   * The time labels are found on first use by setCurrentTime and setTotalTime and cached from then
   * on.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Looked up again by refreshSeekBar and resetProgress and set to null in onStop; progressUpdater
   * and the position broadcast check it for null before use.
   */
  private SeekBar seekBar;
  /**
   * Pausing toggles the time label every tick. Visibility 4 (INVISIBLE) keeps the label's space,
   * so the control row does not shift while blinking.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // The label is found lazily, so a tick before the first setCurrentTime changes nothing, not
      // even the flag.
      if (Audio177955.this.currentTimeView != null) {
        Audio177955.this.currentTimeView.setVisibility(Audio177955.this.blinkVisible ? 0 : 4);
        // Flipping after each tick makes the label alternate: starting from false, the first tick
        // hides it, the second shows it, the third hides it again.
        Audio177955.this.blinkVisible = (!Audio177955.this.blinkVisible);
      }
    }
  });
  /**
   * Starts false so the first blink tick hides the label. resetBlink makes the label visible when
   * blinking ends but leaves this flag as it is.
   */
  private boolean blinkVisible = false;
  /**
   * Created along with the activity, so it posts to the thread that built it; the track-info steps
   * use it to defer dialog work until the current callback has returned.
   */
  private final Handler handler = new Handler();
  /**
   * Reposts itself one second later while the service reports playing, and stops on its own once
   * playback ends or pauses.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // With no bound service the updater does nothing and does not post itself again, which ends
      // the one-second cycle.
      if (Audio177955.this.audioService != null) {
        if (Audio177955.this.seekBar != null) {
          // A position of -1 is taken as "no position", and the label shows "0:00" instead of a
          // formatted time.
          int position = Audio177955.this.audioService.getPosition();
          if (position != -1) {
            Audio177955.this.seekBar.setProgress(position);
            Audio177955.this.setCurrentTime(TimeFormatter.format(position));
          } else {
            Audio177955.this.seekBar.setProgress(position);
            Audio177955.this.setCurrentTime("0:00");
          }

          // No repost when paused or stopped, so the updater does not keep running in the
          // background.
          if (Audio177955.this.audioService.isPlaying())
            Audio177955.this.seekBar.postDelayed(Audio177955.this.progressUpdater, 1000L);
        }
        else {
          Audio177955.isLoggingEnabled();
        }
      }
    }
  };
  /**
   * isNewBadHtml compares live-stream URLs with this value, and an equal URL gets no metadata
   * fetch. The value is kept across recreation under "LastBad7Html"; volatile makes a write from
   * any thread visible to later reads.
   */
  volatile String lastBadHtml;
  /**
   * -1 means no track was requested. Any other value is an index to play once the playlist and
   * service are both ready.
   */
  private int autoPlayIndex = -1;
  /**
   * When true while autoPlayIndex is -1, track 0 starts once both the playlist and the service are
   * ready. onCreate sets it to false on every creation.
   */
  private boolean pendingStart;
  /**
   * Bound in onStart. Download, cancel, reset and delete actions call it directly when present and
   * otherwise fall back to start commands or skip the action.
   */
  private AudioCacheService cacheService;
  /**
   * Set only in cacheConnection's onServiceConnected and cleared on disconnect and in onStop;
   * onStart binds again only while it is false.
   */
  private boolean cacheServiceBound;

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    // Every bind of AudioService, from onStart or from playTrack, reports back here. This is where
    // a deferred autoPlayIndex or pendingStart finally turns into playback.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder must be a ServiceBinder; any other binder type makes this cast throw
      // ClassCastException. The null checks below cover service.get() returning null.
      Audio177955.this.audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());
      // serviceBinding is left set here; onStop clears both flags together.
      Audio177955.this.serviceBound = true;

      // Called after audioService is assigned, because refreshSeekBar reads the service's state.
      Audio177955.this.refreshSeekBar();

      Audio177955.isLoggingEnabled();

      // A service already paused on this playlist brings back the blinking time label on
      // reconnect, because onStop stopped the blink.
      if ((Audio177955.this.audioService != null) && (Audio177955.this.isCurrentPlaylistPlaying()) && (Audio177955.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Audio177955.this.startBlink();
      }

      // If the service has no playlist, it adopts this one. If it holds the same playlist, the
      // activity adopts the service's instance so the list shows its live index and state. If it
      // holds another playlist, neither side changes.
      if ((Audio177955.this.playlist != null) && (Audio177955.this.audioService != null)) {
        // A playlist with zero items counts as no playlist, so an empty service playlist is
        // replaced by this one.
        Playlist loaded = Audio177955.this.audioService.getPlaylist();
        if ((loaded == null) || (loaded.size() == 0)) {
          Audio177955.this.audioService.setPlaylist(Audio177955.this.playlist);
          Audio177955.this.audioService.startIndex = 0;
          // isCacheSyncEnabled always returns false, so auto-resume is switched off on both
          // adoption paths.
          Audio177955.this.audioService.setAutoResume(Audio177955.isCacheSyncEnabled());
        }
        else if (Audio177955.this.playlist.isSamePlaylist(loaded)) {
          // From here on the activity and the service share one Playlist object, so index and
          // state changes made by either side are seen by both.
          Audio177955.this.playlist = loaded;
          Audio177955.this.audioService.startIndex = 0;
          Audio177955.this.audioService.setAutoResume(Audio177955.isCacheSyncEnabled());
          Audio177955.isCacheSyncEnabled();
          // The adapter is pointed at the shared instance, so rows are drawn from the service's
          // live index and state.
          AudioListAdapter adapter = (AudioListAdapter)Audio177955.this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(loaded);
        }
        Audio177955.isCacheSyncEnabled();
        // Auto-play waits for the binding because playTrack needs audioService. An explicit
        // autoPlayIndex wins over pendingStart, and both are cleared so playback starts once.
        if (Audio177955.this.autoPlayIndex >= 0) {
          // serviceBound is already true here, so playTrack sends its play intent and refreshes
          // the seek bar instead of binding again.
          Audio177955.this.playTrack(Audio177955.this.autoPlayIndex);
          Audio177955.this.autoPlayIndex = -1;
          Audio177955.this.pendingStart = false;
        }
        else if (Audio177955.this.pendingStart) {
          Audio177955.this.playTrack(0);
          Audio177955.this.pendingStart = false;
        }
      }

      // Runs on every connection, so the icons show the saved modes even when no playlist exists
      // yet.
      Audio177955.this.updateModeIcons();
    }

    // The platform calls this when the connection is lost unexpectedly, not after unbindService;
    // onStop clears the flags itself when it unbinds.
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      Audio177955.this.serviceBound = false;
    }
  };
  private CacheSyncTask cacheTask;
  /**
   * Each connection to the cache service starts one sync sweep; onStop cancels that sweep and
   * unbinds.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder must be a ServiceBinder holding an AudioCacheService; the sweep and every cache
      // action go through the reference taken here.
      Audio177955.this.cacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
      Audio177955.this.cacheServiceBound = true;
      // The cache service switches to the shared file and folds the per-activity file into it.
      Audio177955.this.cacheService.setCurrentFile("audio_cache.dat");
      // Runs right after setCurrentFile, so the merged entries end up in the shared file.
      Audio177955.this.cacheService.mergeAndDelete("Audio177955_cache.dat");
      // A new task is built per connection, because an AsyncTask instance can be executed only
      // once.
      Audio177955.this.cacheTask = new CacheSyncTask();
      // Assigned before execute, which CacheSyncTask requires because every step reads the
      // activity through this field.
      Audio177955.this.cacheTask.activity = Audio177955.this;
      Audio177955.this.cacheTask.execute();
      Audio177955.isCacheSyncEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Audio177955.this.cacheServiceBound = false;
      Audio177955.this.pendingRequest = null;
      Audio177955.isCacheSyncEnabled();
    }
  };

  /**
   * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll offset.
   */
  private View trackInfoView;
  /**
   * True while dialog 2 is meant to be visible. access$3100 sets it, and the OK button or
   * cancelling clears it. It survives recreation so onPrepareDialog can refill the view.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the info text. A posted scrollTo in onPrepareDialog restores it, and it is
   * reset to 0 whenever new info arrives.
   */
  int trackInfoScrollY;
  /**
   * The info dialog's texts. setTrackInfo fills them, onPrepareDialog(2) shows each non-empty one,
   * and onSaveInstanceState and onCreate carry them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while a lookup is pending. It is saved as the "GettingTrackInfo" parcelable, and
   * onCreate treats a restored item as a lookup still in progress.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup. Cancelling dialog 3 and onDestroy cancel it, and access$3100, access$4900
   * and the asset failure path clear it when a lookup ends.
   */
  TrackInfoTask trackInfoTask;
  private TrackInfoLoader pendingRequest;

  private boolean retainingInstance;
  /**
   * -1 in pendingRequestType or pendingTrackIndex means no permission flow is waiting.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private int lastRotation = -1;

  /**
   * Always returns "audio_event".
   */
  private static String getAnalyticsEvent()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Activity classes are read from the R.array.activity_000_classes resource.
   */
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    // Matches the category string that the Analytics calls in this class pass.
    return "Audio";
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored, so -1 never reaches playTrack or the analytics event.
    if (position >= 0) {
      playTrack(position);
      getAnalyticsEvent();
      getString(R.string.Audio177955_activity_title);
      // Recorded once playTrack has been called, whether or not the service was bound and
      // something actually started.
      Analytics.trackEvent("Audio", "Play", "Audio177955");
    }
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio177955_activity_title);
  }

  @Override
  protected final boolean checkAccess() {
    return andromoHelper.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    // The views that onCreate looks up, music_controls, recycler and contentAdLayout, must exist
    // in this layout.
    setContentView(R.layout.audio_main);
  }

  /**
   * Tints play, pause, previous, next, the title and both times with primaryColor, and shuffle and
   * repeat with secondaryColor. onCreate calls it with -1, and applyColors with its text color.
   * Every view is optional because the controls come from a stub that may not have inflated.
   */
  private void applyThemeColors(int bgColor)
  {
    // -1 means no explicit color, so the toolbar theme's text color is used. If the theme
    // attribute is missing, primaryColor keeps its field default.
    if (bgColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
      }

    }
    else
    {
      this.primaryColor = bgColor;
    }

    // secondaryColor starts equal to primaryColor and changes only if the toolbar theme supplies a
    // text color.
    this.secondaryColor = this.primaryColor;

    // The toolbar theme is resolved again; when it is found, the secondary text color is taken
    // from it with primaryColor passed along.
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), this.primaryColor);
    }
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) title.setTextColor(this.primaryColor);

    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) currentTime.setTextColor(this.primaryColor);

    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) totalTime.setTextColor(this.primaryColor);
  }

  @Override
  public final void refreshAds() {
    // super runs first, then the content ad in contentAdLayout is loaded again with the same call
    // onCreate makes.
    super.refreshAds();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Runs on every onPause and before a manual refresh. Nothing is written until onCreate has
   * created layoutManager, and only "listIndex" is read back, by restoreListPosition. Example:
   * with rows 3 to 7 fully visible, 3 is stored.
   */
  private void saveListPosition() {
    if (this.layoutManager != null) {
      // -1 comes back when no row is fully visible, for example with an empty list, and is saved
      // as 0.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) position = 0;

      // Mode 0 is MODE_PRIVATE. restoreListPosition reads the "listIndex" key from this same
      // activity-level file.
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          // commit writes synchronously, before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
   * the scroll position. If the playlist or service is still missing, autoPlayIndex stays set for
   * onServiceConnected to handle.
   */
  private void refreshList() {
    // Before onCreate assigns recyclerView there is nothing to draw into, so the method returns
    // and auto-play is not attempted either.
    if (this.recyclerView == null) {
      return;
    }
    // Only the first call creates the adapter. Later calls keep it and swap the playlist, so the
    // RecyclerView keeps its existing views.
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177955));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // Restoring after the adapter swap means the saved row already exists when the list scrolls to
    // it.
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
      if (this.autoPlayIndex >= 0) {
        boolean changed = true;
        // Example: autoPlayIndex 4 while the service is paused on this same playlist gives changed
        // false and isStopped false, so nothing plays and the paused track keeps its place.
        changed = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto-play only starts when the service is stopped, or paused on a different playlist. A
        // track that is already playing is never interrupted.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (changed))) {
          playTrack(this.autoPlayIndex);
        }
        // Cleared whether or not a track started, so a later refresh or reconnect never starts
        // playback that was turned down here.
        this.autoPlayIndex = -1;
        this.pendingStart = false;
      }
      else {
        // Without a pending start there is nothing left to do once the list is refreshed.
        if (!this.pendingStart) {
          return;
        }
        boolean changed = true;
        changed = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (changed))) {
          // The same rule as the autoPlayIndex branch, starting with the first track.
          playTrack(0);
        }
        this.pendingStart = false;
      }
  }

  /**
   * The stored preference comes first. readShuffleMode falls back to SEQUENTIAL whenever prefs
   * exist, so the playlist, service and default fallbacks apply only when getPrefs() yields null.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    // readShuffleMode throws IllegalArgumentException when the stored text is not a ShuffleMode
    // name, and the exception passes through this method.
    shuffleMode = readShuffleMode();
    if (shuffleMode == null) {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Called with the saved mode from updateModeIcons or with the new mode from setShuffleMode;
   * nothing happens when the button is not in the layout.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color = 0;
      switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.secondaryColor;
        break;
      // SHUFFLE keeps whatever drawable is already set and only changes the tint. Passing a null
      // mode to this switch throws NullPointerException.
      case SHUFFLE:
        color = this.primaryColor;
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Same lookup order as getSavedShuffleMode: stored preference, playlist, service, then OFF.
   * readRepeatMode already falls back to OFF whenever prefs exist, so the later fallbacks apply
   * only when getPrefs() yields null.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    repeatMode = readRepeatMode();
    if (repeatMode == null) {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    // Looked up on every call; a layout without the button makes the whole call do nothing.
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      int color = 0;
      switch (repeatMode) {
      case OFF:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.secondaryColor;
        break;
      // ONE_TRACK gets its own icon. Every active mode is tinted with primaryColor and OFF with
      // secondaryColor.
      case ONE_TRACK:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.primaryColor;
        break;
      case ALL_TRACKS:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.primaryColor;
        break;
      default:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateModeIcons() {
    // Both icons follow the stored modes, so they agree with what onPrepareOptionsMenu checks and
    // with what the next launch applies.
    updateShuffleIcon(getSavedShuffleMode());
    updateRepeatIcon(getSavedRepeatMode());
  }

  /**
   * The SeekBar is looked up again on every call because onStop nulls the cached view.
   */
  private void refreshSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      // With no service, or a service on another playlist, the else branch below resets the bar to
      // its empty "no track" state.
      if ((this.audioService != null) && (isCurrentPlaylistPlaying())) {
        this.seekBar.setEnabled(true);
        // A bound service on this playlist with nothing prepared yet leaves the bar enabled at
        // progress 0, keeping its earlier maximum.
        if (this.audioService.hasTrack()) {
          // Progress values from getPosition and the positions sent to seekTo use the bar's scale
          // directly, so the maximum must come from the same service.
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when none is shown or the "no track" placeholder is, so an
          // error message or other text set by a broadcast stays put.
          if ((this.trackTitleView == null) || (this.statusText == null) ||
            (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }

          int position = this.audioService.getPosition();
          // A position of -1 means the service cannot report one, so the bar and label show zero.
          if (position != -1) {
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          // The updater is posted only while playing; it reposts itself every 1000 ms until
          // playback stops or pauses.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else {
          this.seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on every call, so the bar never has more than
        // one.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only drags by the user seek. Programmatic setProgress calls also land here with
            // fromUser false. Seeking is limited to this activity's own playlist; otherwise only
            // the label moves.
            if ((fromUser) && (Audio177955.this.audioService != null)) {
              if (Audio177955.this.isCurrentPlaylistPlaying()) {
                Audio177955.this.audioService.seekTo(progress);
              }
              Audio177955.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {  }
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {  }
        });
        // The buttons follow the live playing flag once the service is known to hold this
        // playlist.
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else {
        // No service, or a service on another playlist: the bar is disabled and the controls fall
        // back to the "no track" state.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();

        // recyclerView is assigned in onCreate, before any call can reach this branch.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  private SharedPreferences getPrefs()
  {
    // A named file rather than getPreferences, so the shuffle and repeat modes are shared by every
    // component that opens this name. The list position lives separately in the activity's own
    // preferences.
    return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode readShuffleMode() {
    SharedPreferences prefs = getPrefs();
    // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Updates the activity's playlist, the service's playlist and the stored preference, in that
   * order, then refreshes the icon.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage)
  {
    if (this.playlist != null) {
      // SEQUENTIAL only sets the flag here; this method does not reorder the playlist back.
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist = null;
    // After onServiceConnected adopted the service's instance, the service's playlist and
    // this.playlist can be the same object; otherwise they are separate copies.
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    }
    // The service's own copy of the playlist gets the new mode as well.
    if (localPlaylist != null) {
      localPlaylist.shuffleMode = shuffleMode;
      // The service's playlist is reshuffled only when this.playlist is null or hasSameTracks
      // reports false; otherwise only its mode flag changes.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist.hasSameOrder(this.playlist)))) {
        localPlaylist.shuffle();
      }
    }
    // The icon follows the new mode at once, before the preference is written.
    updateShuffleIcon(shuffleMode);

    // The stored mode is what getSavedShuffleMode reads first, so it decides the mode used after a
    // restart.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The enum name is stored so readShuffleMode can turn it back with valueOf.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // A null or empty message changes the mode silently. The options menu passes null; the toolbar
    // buttons pass text.
    if ((showMessage != null) && (showMessage.length() > 0)) {
      showToast(showMessage);
    }
  }

  /**
   * Reads "REPEAT_MODE", defaulting to OFF's name when the key is absent; an unknown stored name
   * makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode readRepeatMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * Unlike setShuffleMode, the service gets the mode through setRepeatMode rather than through its
   * playlist field. The local playlist, the icon, the preference and the optional toast follow in
   * that order.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored under the key readRepeatMode reads, so the mode survives restarts and takes
        // precedence over the playlist's own mode.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((showMessage != null) && (showMessage.length() > 0))
      showToast(showMessage);
  }

  /**
   * Used for the storage rationale and the write-settings prompt. The callback receives
   * BUTTON_POSITIVE or BUTTON_NEGATIVE in which, while a back press or outside tap reaches
   * cancelCallback instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback)
  {
    // One listener handles both buttons and tells them apart by its which argument; cancelling
    // runs cancelCallback.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
  }

  /**
   * Called with the service's playing flag by refreshSeekBar and the state receiver, and with
   * false whenever the controls reset.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause is shown only while playing and only when the service is on this activity's playlist;
    // otherwise play is shown.
    boolean showPause = (playing) && (isCurrentPlaylistPlaying());

    // Looked up lazily, so a call made before onCreate's lookup, or after it found nothing, still
    // finds the button once the view exists.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      // Visibility 8 is GONE and 0 is VISIBLE, so exactly one of play or pause takes space.
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  // True when the cached file for the given cache name exists on storage.
  private boolean isCachedFileValid(String fileName)
  {
    // Also needs the bound cache service to map the name to a path, so with no service the answer
    // is false. CacheSyncTask calls this from its background thread.
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getFilePath(fileName)).exists());
  }

  /**
   * One Toast is reused, so quick repeated taps replace its text instead of queuing several
   * toasts.
   */
  private void showToast(String message)
  {
    // Null or empty text shows nothing and leaves any visible toast alone.
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * type follows the RingtoneManager values: 1 is the ringtone, 2 the notification sound and 4 the
   * alarm. Any other value makes getRingtoneTypeName throw IllegalArgumentException.
   */
  private void setAsRingtone(int position, int type)
  {
    // Each failure ends with a long toast; only the success path starts SetRingtoneService.
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item = null;
        // An invalid index leaves item null and falls through to the "could not get selected item"
        // toast.
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }
        if (item != null) {
          // A live stream has no fixed file to install as a sound, so it is refused with a
          // message.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the phone ringtone (type 1) depends on isPhoneIdle. Notification and alarm sounds
          // skip that check.
          if ((isPhoneIdle()) || (type != RingtoneManager.TYPE_RINGTONE)) {
            // The work is done by SetRingtoneService, which reports back through broadcasts that
            // SetRingtoneReceiver listens for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The item, the playlist folder and the sound type travel as extras of one start
            // command.
            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * True whenever the service holds this playlist, whether it is playing, paused or stopped.
   */
  private boolean isCurrentPlaylistPlaying() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * defaultTextColor -1 makes applyThemeColors fall back to the toolbar theme's text color.
   */
  @Override
  protected final void applyColors(int defaultActionBarColor, int defaultTextColor)
  {
    // -1 leaves the music controls with their layout background.
    if (defaultActionBarColor != -1) {
      this.backgroundColor = defaultActionBarColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.backgroundColor);
      }
    }
    applyThemeColors(defaultTextColor);
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // An invalid position, or no playlist, leaves the menu empty, with no header and no entries.
    if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The group id selects the action and the item id carries the track position, which
        // onContextItemSelected reads back through getItemId.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also depends on isPhoneIdle, the same check setAsRingtone makes before
      // starting the service for a ringtone.
      if ((this.ringtoneEnabled) && (isPhoneIdle())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      // Group ids 1, 2, 3 and 4 come back in onContextItemSelected, where 1 to 3 also serve as
      // permission request types.
      if (this.notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  private void setTrackTitle(String text)
  {
    // Stored before the view lookup, so statusText holds the latest text even when the view is
    // missing.
    this.statusText = text;

    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * Does nothing visible when the label is not in the layout; once found, the view is cached.
   */
  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Same lazy lookup as setCurrentTime, for the total-duration label.
   */
  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  private void resetBlink()
  {
    // Needs both the blinker and the label. The label is set VISIBLE, so blinking never ends with
    // it hidden.
    if ((this.blinker != null) && (this.currentTimeView != null)) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlink()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  /**
   * Used when playback stops. It keeps the cached seek bar and resets only the progress and the
   * current-time label, leaving the total time as it was.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Builds "title (artist, album, year)", leaving out empty parts. Title T, artist A and album B
   * give "T (A, B)"; album B with year Y gives "T (B, Y)".
   */
  private String getNowPlayingText(AudioItem item)
  {
    // Starts empty, so a null item still yields the listening_to text wrapped around an empty
    // string.
    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Worked examples: title T and artist A give "T (A)"; title T and year Y alone give "T
        // (Y)"; with none of the three, the title is used bare.
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum) title = title + ", " + album;
            if (hasYear) title = title + ", " + year;
          }
          else if (hasAlbum) {
            title = title + album;
            if (hasYear) title = title + ", " + year;
          }
          else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }
        // Remote items get their URL appended after a space.
        if (item.isRemote())
        {
          // Example for a remote item: "T (A)" with URL U becomes "T (A) U".
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }
        nowPlayingText = title;
      }
      else {
        // With no title, the URL alone is used; with neither, nowPlayingText stays empty.
        String s = item.uri;
        if ((s != null) && (s.length() > 0)) {
          nowPlayingText = item.uri;
        }

      }

    }

    // Always goes through R.string.listening_to, even when nowPlayingText is empty.
    return getString(R.string.listening_to, new Object[] { nowPlayingText });
  }

  /**
   * The playlist index moves first, even if nothing plays because the adapter has no item or the
   * service is not bound.
   */
  private void playTrack(int position)
  {
    if (this.playlist != null) {
      // setCurrentIndex runs before the service gets the playlist, so the play intent and the
      // playlist agree on the track.
      this.playlist.setCurrentIndex(position);
    }

    // The item comes from the adapter, so position must be an adapter position that matches the
    // playlist index.
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();

    AudioItem item = null;
    // A null adapter or a null item ends the method after the index move, without contacting the
    // service.
    if (adapter != null) item = (AudioItem)adapter.getItem(position);

    // Nothing is sent to the service without an item and a bound service.
    if ((item != null) &&
      (this.audioService != null)) {
      // The service is pointed at this playlist every time, replacing whatever it held before.
      this.audioService.setPlaylist(this.playlist);
      // startIndex is set to 0 on every path that hands the service a playlist.
      this.audioService.startIndex = 0;
      // Explicit plays turn off the service's cache mode and restart from position 0.
      this.audioService.setAutoResume(false);

      // The play action and class come from the bound service, so a differently typed service
      // receives its own action.
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      // The index sent here is the same one set on the playlist above, so the intent and the
      // playlist name the same track.
      intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
      // startService keeps the service running after this activity unbinds in onStop.
      startService(intent);

      // Cleared so the next setTrackTitle looks the view up again.
      this.trackTitleView = null;
      // When not yet bound, the play intent is also used to bind. onServiceConnected then
      // refreshes the seek bar.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        // Binding with the same play intent means onServiceConnected runs later and refreshes the
        // seek bar and icons.
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshSeekBar();
      }
    }
  }

  /**
   * The playlist is built from the resource arrays. Only the array ids travel in the intent; the
   * expander's built playlist is staged in Audio177955_PlaylistManager before the service starts.
   */
  private void expandPlaylist() {
    // PlaylistManagerReceiver handles the PLAYLIST_EXPANDED and ERROR broadcasts that answer this
    // EXPAND action.
    Intent intent = new Intent("com.belnorex.bible.king.james.Audio177955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177955_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    // The same id is used by onCreate's synchronous build, so both paths label the playlist alike.
    expander.id = "Audio177955/playlist_98";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.ownerClass = getClass().getName();

    Audio177955_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177955_track_files);
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177955_track_titles);
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177955_track_descriptions);
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177955_track_types);

    // The same file name is used by loadPlaylist, savePlaylist and the load intent built in the
    // context menu, so all of them refer to one saved playlist.
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177955_playlist.json");

    // The manager saves the expanded playlist itself, so the EXPANDED handler does not call
    // savePlaylist.
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // Shows the refresh spinner now, or defers it until the options menu exists.
    startRefreshing();
  }

  /**
   * A saved playlist older than maxAgeMillis is the manager's concern. 86400000 ms is 24 × 60 × 60
   * × 1000, one day.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // The LOAD action reads the named playlist file.
    Intent intent = new Intent("com.belnorex.bible.king.james.Audio177955.PlaylistManager.action.LOAD", null, this, Audio177955_PlaylistManager.class);

    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177955_playlist.json");
    // The age limit travels with the intent.
    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    // PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED swaps the playlist in, and
    // PLAYLIST_NOT_LOADED makes it expand a new one.
    startService(intent);
  }

  /**
   * Called from onStop for expandable playlists and after every PLAYLIST_LOADED, always with the
   * current playlist field, which may still be null.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.belnorex.bible.king.james.Audio177955.PlaylistManager.action.SAVE", null, this, Audio177955_PlaylistManager.class);

    intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177955_playlist.json");
    // The playlist to save is handed over through a static field, so it must be set before the
    // service starts.
    Audio177955_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Hands newPlaylist to the service while carrying over the track it is on. If the service is
   * busy with an unrelated playlist it is left alone entirely.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Without a service or a new playlist nothing happens, and the service keeps what it holds.
    if ((this.audioService != null) && (newPlaylist != null)) {
      // A service without a playlist skips the index work and takes newPlaylist directly below.
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's playlist already equals this.playlist, the index and item lookup is
        // skipped and only the playback state is copied.
        if (!servicePlaylist.matches(this.playlist)) {
          // A service playing some other playlist keeps it; returning here skips setPlaylist as
          // well.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only while it still points at the item the service
          // reports as current.
          int index = servicePlaylist.getCurrentIndex();
          // Otherwise the current item is found in the new playlist, first as an item and then by
          // URL. An index of -1 leaves the new playlist's own index unchanged.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
            // Example: the service's index 5 points at item X while it reports Y as current. If Y
            // sits at index 2 in newPlaylist, 2 becomes the new index; if Y is found neither as an
            // item nor by URL, -1 leaves the index alone.
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's Playing, Paused or Stopped state, so the list
        // shows the right status.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Reached both after syncing and when the service had no playlist at all; in either case the
      // service switches to newPlaylist.
      this.audioService.setPlaylist(newPlaylist);
      // startIndex is reset with every playlist handed over.
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Records the pending action and track first, because the answer arrives asynchronously in
   * onRequestPermissionsResult or through the rationale dialog.
   */
  private void requestStoragePermission(int requestType, int trackIndex)
  {
    // Stored even when the permission is already held; that branch clears both values again after
    // acting.
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;

    int permCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    // 0 is PackageManager.PERMISSION_GRANTED. Any other value means the storage permission still
    // has to be requested.
    if (permCheck != 0) {
      // After an earlier denial, an explanation is shown first; the system prompt follows only if
      // the user confirms.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // A which value other than -1 or -2 also drops the pending request, through the
            // default branch.
            switch (which) {
            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Every answer other
            // than positive drops the pending request.
            case -1:
              // pendingRequestType is read when the button is pressed, so it still holds the type
              // stored at the top of this method.
              ActivityCompat.requestPermissions(Audio177955.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio177955.this.pendingRequestType);
              break;
            default:
              Audio177955.this.pendingRequestType = -1;
              Audio177955.this.pendingTrackIndex = -1;
              break;
            case -2:
              Audio177955.this.pendingRequestType = -1;
              Audio177955.this.pendingTrackIndex = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // A back press or outside tap drops the request, just like the negative button.
            Audio177955.this.pendingRequestType = -1;
            Audio177955.this.pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        // The request code equals requestType (1, 2 or 3), which is how onRequestPermissionsResult
        // knows which sound to set.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      }
    }
    else
    {
      // Permission is already held, so the action runs at once. Request types 1, 2 and 3 map to
      // ringtone types 1, 2 and 4.
      switch (requestType) {
      case 1:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      // Request type 3 maps to ringtone type 4, not 3. getRingtoneTypeName accepts only 1, 2 and
      // 4.
      case 3:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      }

      // Cleared after acting, so a later onActivityResult(50) finds nothing to resume.
      this.pendingRequestType = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Sends the user to the system's write-settings screen for this package. The result returns to
   * onActivityResult under request code 50, which then continues with the storage permission.
   */
  private void requestSettingsPermission(int requestType, int trackIndex) {
    // Stored first, because the answer only arrives in onActivityResult after the settings screen
    // closes.
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        // As with the storage rationale, any answer other than the positive button drops the
        // pending request.
        switch (which) {
        case -1:
          // Opens the platform's write-settings screen; onActivityResult checks the outcome with
          // canWriteSettings rather than trusting the result code.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI opens the settings page for this app only.
          intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
          // 50 must match the requestCode checked in onActivityResult.
          Audio177955.this.startActivityForResult(intent, 50);
          break;
        default:
          Audio177955.this.pendingRequestType = -1;
          Audio177955.this.pendingTrackIndex = -1;
          break;
        case -2:
          Audio177955.this.pendingRequestType = -1;
          Audio177955.this.pendingTrackIndex = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio177955.this.pendingRequestType = -1;
        Audio177955.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Settings.System.canWrite exists only from API 23. Below that the permission is granted at
   * install, so true is returned.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    // SDK level 23 is the first with a runtime write-settings check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Scrolls to the position saved by saveListPosition, or to the top when none is saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      // 0 when nothing was saved, which scrolls to the top.
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Returns true when no TelephonyManager is available or when the device reports a phone type
   * other than 0 (PHONE_TYPE_NONE).
   */
  private boolean isPhoneIdle()
  {
    // "phone" is the TELEPHONY_SERVICE name.
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");

    // A null TelephonyManager counts as true.
    return (tm == null) || (tm.getPhoneType() != 0);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // resultCode is not consulted. The permission is re-read with canWriteSettings, and the chain
    // continues only if both pending values are still set.
    if (requestCode == 50) {
      // A grant moves on to the storage step, and onRequestPermissionsResult then sets the sound.
      if (canWriteSettings()) {
        // Both the request type and the track index must still be pending to continue.
        if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1)) {
          requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
        }
      }
      else {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    // super runs for every request code, including 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position set when the menu was built; -1 means no track, so the
    // event goes to super.
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      // Groups 6 and 1 to 4 come from onCreateItemContextMenu. Groups 11 to 19 cover playback and
      // cache actions on the chosen track.
      switch (item.getGroupId()) {
      case 6:
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(trackIndex);

          if (selectedItem != null) {
            // Stored before showDialog, so onPrepareDialog(3) finds the item to look up.
            this.trackInfoItem = selectedItem;
            // Shows the progress dialog. onPrepareDialog(3) then starts the metadata lookup for
            // trackInfoItem.
            showDialog(3);
          }
        }
        break;
      case 1:
        // The full chain for group 1 is as follows. The settings permission goes through the
        // settings screen and onActivityResult(50). The storage permission then goes through
        // onRequestPermissionsResult(1). Finally setAsRingtone runs with TYPE_RINGTONE. Each step
        // is skipped when its permission is already granted.
        if (this.ringtoneEnabled) {
          // Writing system settings is needed before storage, so a missing settings permission is
          // requested first.
          if (canWriteSettings())
            requestStoragePermission(1, trackIndex);
          else {
            requestSettingsPermission(1, trackIndex);
          }
        }
        break;
      case 2:
        if (this.notificationSoundEnabled) {
          if (canWriteSettings())
            requestStoragePermission(2, trackIndex);
          else {
            requestSettingsPermission(2, trackIndex);
          }
        }
        break;
      case 3:
        if (this.alarmSoundEnabled) {
          if (canWriteSettings())
            requestStoragePermission(3, trackIndex);
          else {
            requestSettingsPermission(3, trackIndex);
          }
        }
        break;
      case 4:
        if (this.shareEnabled) {
          // intent stays null on either error path, so startActivity runs only with a built share
          // intent.
          Intent intent = null;
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(trackIndex);
            if (selectedItem != null) {
              String text = getNowPlayingText(selectedItem);

              // An empty share text falls back to the AdGate title.
              if (text.length() == 0)
                text = getString(R.string.listening_to, new Object[] { AdGate.getTitle(this, this.currentTrackIndex) });

              // A plain-text ACTION_SEND lets any app that accepts text receive the message.
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) startActivity(intent);
        }
        break;
      // Group 11 downloads with auto-play enabled and a play intent attached; group 12 below
      // downloads with auto-play off.
      case 11:
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(trackIndex);
          if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
            // A fresh request code keeps this PendingIntent separate. With flags 0, an equal
            // intent under a reused code would return the older PendingIntent with its older
            // extras.
            int requestCode = IdGenerator.next();

            Playlist playlist = this.playlist;

            String cacheExtraTitle = selectedItem.title;

            // This intent names AudioService and the PLAY action directly, so it does not depend
            // on a bound service.
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);

            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
            // PLAYER_TYPE 0 is passed here, as in onStart and the play button.
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

            if (playlist != null) {
              intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
            }
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177955_PlaylistManager.getActionPrefix());

            // A null or empty title is left out rather than sent as an empty extra.
            if ((cacheExtraTitle != null) && (!cacheExtraTitle.isEmpty())) {
              intent.putExtra("com.belnorex.bible.king.james.extra.TITLE", cacheExtraTitle);
            }

            // The load intent targets the same playlist file as loadPlaylist.
            Intent loadIntent = Audio177955_PlaylistManager.createLoadIntent(this, "Audio177955_playlist.json");

            // The service receives a ready-made intent for reloading this activity's playlist
            // file.
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            // A null PendingIntent stops the flow with an error toast.
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

            if (pendingIntent != null) {
              // A bound cache service is called directly; otherwise the download is sent as a
              // start command with auto-play enabled.
              if (this.cacheService != null) {
                // The same PendingIntent goes either to the bound service here or, below, into the
                // start command as AUTOPLAY_INTENT.
                this.cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", selectedItem.uri);

                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);

                startService(downloadIntent);
              }
              getAnalyticsEvent();
              getString(R.string.Audio177955_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio177955");
            }
            else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(trackIndex);
          if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
            // Without a bound cache service, the download is sent as a start command with
            // auto-play off.
            if (this.cacheService == null) {
              Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", selectedItem.uri);

              downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);

              startService(downloadIntent);
            }
            else {
              this.cacheService.download(selectedItem.uri);
            }
          }
        }

        break;
      case 13:
        // Without a bound cache service the cancel is skipped; no start command is sent for it.
        if ((this.playlist != null) && (this.cacheService != null)) {
          AudioItem selectedItem = this.playlist.getItem(trackIndex);
          if (selectedItem != null) {
            this.cacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      // Groups 14 and 15 both call playTrack and record the same analytics event.
      case 14:
      case 15:
        playTrack(trackIndex);
        getAnalyticsEvent();
        getString(R.string.Audio177955_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177955");
        break;
      case 16:
        // Pause and stop act only on the current track of this activity's playlist; other
        // positions are ignored.
        if ((this.audioService != null) &&
          (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
          // Auto-resume is switched off before pausing, as it is before an explicit play.
          this.audioService.startIndex = 0;
          this.audioService.setAutoResume(false);

          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }

        break;
      case 17:
        if ((this.audioService != null) &&
          (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
          this.audioService.startIndex = 0;
          this.audioService.setAutoResume(false);

          // Same checks as group 16; a stop for a row other than the current track is ignored.
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }

        break;
      case 18:
        if ((this.audioService != null) && (this.playlist != null)) {
          // Records whether anything was reset, so the list is redrawn only when needed.
          boolean update = false;
          // Restarting the current track seeks the service to 0 and resets its stored position.
          // Other tracks only get their stored position reset. The list redraws only if one of
          // these happened.
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
            update = true;
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null)
              this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
          }
          else if (this.cacheService != null) {
            update = true;
            this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
          }
          // Only redraws the list when a position was actually reset.
          if (update) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(trackIndex);
          if (selectedItem != null) {
            // Same split as the downloads: a bound cache service deletes directly, otherwise a
            // DELETE start command carries the URI.
            if (this.cacheService == null) {
              Intent deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", selectedItem.uri);

              startService(deleteIntent);
            } else {
              this.cacheService.deleteItem(selectedItem.uri);
            }
          }
        }
        break;
      // Unknown groups go to super.
      default:
        return super.onContextItemSelected(item);
      }
      // Every known group reports the item as handled, even when its guard skipped the action.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    boolean gettingTrackInfo = false;

    // Must run before onStart, which registers the three receivers with it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio177955_activity_title);

    // setInflatedId(-1) (View.NO_ID) keeps the inflated root's own id, which applyToolbarColors
    // looks up as R.id.music_controls. Controls inside the stub become findable only after
    // inflate(), so the lookups below must follow it.
    ViewStub musicControlsPlaceholder = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsPlaceholder != null) {
      musicControlsPlaceholder.setLayoutResource(R.layout.music_controls);
      musicControlsPlaceholder.setInflatedId(-1);

      if (musicControlsPlaceholder.inflate() == null) {
        musicControlsPlaceholder.setVisibility(View.GONE);
      }
    }
    // Looked up after the stub inflates, since the play button lives among its controls.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    // Previous, next, shuffle and repeat are wired only if the layout has them, and their lookups
    // are not cached.
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));

    // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
    // layout pass of itself on updates.
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // Restores the dialog and refresh state saved in onSaveInstanceState; the keys must match
    // exactly.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key must match the one written in onSaveInstanceState.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A restored item means a lookup was running at save time. If the progress dialog is shown
      // again, onPrepareDialog(3) starts a new lookup for this item.
      this.trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // The restored status text is shown at once, before the service reports anything.
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }

      // Restored with the other flags, so the refresh spinner and the refresh menu item survive
      // recreation.
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

    }

    Intent intent = getIntent();
    // Only a fresh launch reads AutoPlayTrack. After recreation autoPlayIndex stays -1, so a
    // rotation does not start the track again.
    if (intent != null && savedInstanceState == null) {
      // -1 means the launching intent asked for no track.
      this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // pendingStart always begins false here, so only autoPlayIndex can start playback on launch.
    this.pendingStart = false;

    // While the manager is busy, no second load starts. Expandability is re-derived only on a
    // fresh start, and the spinner resumes if an expansion is running.
    if (!Audio177955_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandability is decided from the track types and files arrays; this path does not build
      // the playlist itself.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177955_track_types, R.array.Audio177955_track_files);

      // Expandable playlists come from the manager's saved file, and the result arrives later
      // through PlaylistManagerReceiver.
      if (this.playlistExpandable) {
        // Expandable playlists keep the refresh action in the options menu.
        this.needRefreshAction = true;
        // While track info is showing or pending, the load passes a max age of 0 instead of one
        // day.
        if ((this.showingTrackInfo) || (gettingTrackInfo))
        {
          loadPlaylist(0L);
        }
        else {
          // Outside of track info, a saved playlist up to one day old is accepted.
          loadPlaylist(86400000L);
        }
      }
      else {
        // A non-expandable playlist is built synchronously from the resource arrays, with no
        // manager broadcast involved.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio177955/playlist_98";
        // addTracks returns the expander that the rest of the setup continues with.
        Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio177955_track_files, R.array.Audio177955_track_titles, R.array.Audio177955_track_descriptions, R.array.Audio177955_track_types);

        loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loadedExpander.shuffleMode = getSavedShuffleMode();
        loadedExpander.repeatMode = getSavedRepeatMode();
        loadedExpander.ownerClass = getClass().getName();

        // The saved modes are applied at build time, so the playlist starts with the user's
        // shuffle and repeat choices.
        this.playlist = loadedExpander.build();

        // audioService is still null in a new instance, so a requested autoPlayIndex is left for
        // onServiceConnected to play.
        refreshList();
      }
    }
    else {
      // After a restore, the saved flags are kept instead of being re-derived.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177955_track_types, R.array.Audio177955_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // An expansion already running shows the spinner right away.
      if (Audio177955_PlaylistManager.isExpanding(this)) {
        startRefreshing();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
    // screen.
    setVolumeControlStream(3);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // "window" is WINDOW_SERVICE; the rotation is kept in lastRotation.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }

    // -1 selects the toolbar theme's text color.
    applyThemeColors(-1);
  }

  @Override
  public void onDestroy()
  {
    // Cancelling prevents a late result from calling access$3100 on a destroyed activity.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;

    // Dropping the reference ends any later access through it; the unbind itself happens in
    // onStop.
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the toolbar when sharing is in the menu.
    if (this.shareInMenu) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // If startRefreshing ran before the menu existed, the deferred spinner starts here once the
    // refresh item can be found.
    if (this.needRefreshAction) {
      // Kept so startRefreshing and stopRefreshing can expand and collapse the item's action view.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      // The deferred spinner is started once the refresh item exists.
      if (this.startProgressWhenReady) {
        startRefreshing();
      }
    }
    else {
      // Without a refresh action, the item is removed and the reference dropped.
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();

    // Only handled items stop here. Everything else, including repeat choices made without a
    // playlist, goes to super.
    boolean handled = false;
    switch (itemId)
    {
    // This item always answers with the no_current_track message.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // Refresh saves the position, expands the playlist and logs the event.
    case R.id.refresh:
      // The list position is saved before expanding so refreshList restores it afterwards.
      saveListPosition();
      expandPlaylist();
      getAnalyticsEvent();
      getString(R.string.Audio177955_activity_title);
      Analytics.trackEvent("Audio", "Refresh", "Audio177955");
      Analytics.logEvent("Audio", "Refresh", null);
      handled = true;
      break;
    // Repeat choices need a playlist; without one they are not handled here and reach super.
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.share:
      String text = "";
      // A prepared service supplies the text, with the URL appended for remote items. Otherwise
      // the playlist's current item is used.
      if ((this.audioService != null) && (this.audioService.hasTrack())) {
        // The service's own text is used unless it is empty or the "no track" placeholder.
        String title = this.audioService.getNowPlayingText();

        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isRemote())) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + audioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        // Falls back to the playlist's current item when the service is not prepared.
        text = getNowPlayingText(this.playlist.getCurrentItem());
      }

      // Falls back to the AdGate title when no text could be built.
      if (text.length() == 0) {
        text = getString(R.string.listening_to, new Object[] { AdGate.getTitle(this, this.currentTrackIndex) });
      }

      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(shareIntent);
      handled = true;
      break;
    // handled stays false for both shuffle items, so the selection is also passed to super.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    // The stop item is reported as handled even when no service is bound.
    case R.id.stop:
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    default:
      break;
    }

    return (handled) || (super.onOptionsItemSelected(item));
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Checks the radio item matching the saved mode each time the menu opens.
        int itemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = subMenu.findItem(itemId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      // The repeat submenu is checked the same way as shuffle.
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int itemId = R.id.repeat_mode_off;
        // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        switch (repeatMode) {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }

        MenuItem repeatItem = subMenu.findItem(itemId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 were taken from requestType, so each maps to its sound type; other
    // codes belong to the base class.
    switch (requestCode) {
    case 1:
      // An interrupted request delivers empty result arrays, so the length is checked before index
      // 0. A value of 0 means granted.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending request is cleared whatever the outcome, including codes passed to super.
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    // Without a pending lookup the key is absent and onCreate reads null, so no lookup is treated
    // as pending after recreation.
    if (this.trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }

    // Saved so isNewBadHtml still skips a URL that failed before recreation.
    savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
    // onCreate reads each of these keys by the same name, so renaming one on either side loses
    // that value after recreation.
    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    // The scroll offset is read live from the open dialog so a recreated dialog reopens at the
    // same spot.
    if ((this.showingTrackInfo) &&
      (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }

    }

    savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    savedInstanceState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onUserLeaveHint()
  {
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
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saved on every pause so restoreListPosition finds it when the list is rebuilt.
    saveListPosition();
    this.retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists reload or re-expand on restart.
    if (this.playlistExpandable) {
      // AdManager is refreshed only for expandable playlists, together with the reload.
      AdManager.refresh();
      // The manager's last recorded status decides the next step; any status other than EXPANDED
      // or SAVED does nothing here.
      PlaylistStatus status = Audio177955_PlaylistManager.readStatus(this);
      // An EXPANDED status triggers another expansion. A SAVED status reloads the file under the
      // one-day age limit.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      // A SAVED status reloads the file, accepting one up to a day old.
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);

    // 1 is BIND_AUTO_CREATE. The START action binds without playing anything.
    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Bound with a plain explicit intent; its connection sets the cache file and starts
    // CacheSyncTask.
    if (!this.cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once with the local broadcast manager and removed in onStop.
    if (this.audioServiceReceiver == null) {
      // These five actions are the ones AudioServiceReceiver tells apart; it ignores
      // TRACK_CHANGED.
      IntentFilter broadcastFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");

      broadcastFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
      broadcastFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
      broadcastFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
      broadcastFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");

      broadcastFilter.addCategory("android.intent.category.DEFAULT");

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, broadcastFilter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");

      ringtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");

      ringtoneFilter.addCategory("android.intent.category.DEFAULT");

      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      // The manager filter lists the five actions PlaylistManagerReceiver branches on.
      IntentFilter managerFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_LOADED");
      managerFilter.addAction("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      managerFilter.addAction("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_SAVED");
      managerFilter.addAction("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      managerFilter.addAction("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.ERROR");

      managerFilter.addCategory("android.intent.category.DEFAULT");

      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, managerFilter);
      }
    }

    // Rebuilds the controls with the views that onStop cleared.
    refreshSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist that the manager has not yet saved is written out before the activity
    // goes away.
    if ((this.playlistExpandable) && (!Audio177955_PlaylistManager.isSavingOrExpanding(this)))
    {
      savePlaylist();
    }

    // Cancelled before the cache service is unbound, so the sweep stops at its next isCancelled
    // check and onPostExecute skips the redraw.
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // Unbinds after a completed or pending bind. Both flags reset so the next onStart binds again.
    if ((this.serviceBound) || (this.serviceBinding)) {
      // serviceBinding counts here too, so a bind that has not connected yet is still undone.
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheServiceBound) {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Nulled views are looked up again on their next use after onStart.
    this.trackTitleView = null;
    this.seekBar = null;
    // Collapses the refresh item and drops any deferred spinner request.
    stopRefreshing();
    // The blinking stops here; onServiceConnected starts it again while paused.
    resetBlink();
  }

  private static boolean isExternalStorageMounted() {
    // "mounted" is Environment.MEDIA_MOUNTED; any other state, read-only media included, counts as
    // not mounted.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private String getRingtoneTypeName(int type) {
    int resId = 0;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;
    // Only the RingtoneManager types 1, 2 and 4 have names.
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  @Override
  public void onClick(View view) {
    // A null view is ignored.
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        if (this.audioService != null) {
          // The service takes this playlist on every play tap, even when it held another, so play
          // switches the service to this list.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;

          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // The index defaults to 0 when there is no playlist.
          int index = 0;
          if (this.playlist != null) {
            // The play button resumes at the playlist's current index and falls back to 0 without
            // a playlist.
            index = this.playlist.getCurrentIndex();
          }
          intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
          // PLAYER_TYPE 0 is sent here as in onStart.
          intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

          startService(intent);

          getAnalyticsEvent();
          getString(R.string.Audio177955_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio177955");
        }
      }
      else if (id == R.id.pause) {
        // Pause and stop need a bound service; without one the tap does nothing.
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }

      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }

      }
      else if (id == R.id.prev) {
        // When this playlist is not the one in the service, previous and next only move the local
        // index and redraw the list; no audio starts.
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(intent);
        } else {
          // No playlist shows an error toast instead of moving the index.
          if (this.playlist != null) {
            // The local index moves even without a service, so the next play tap, which reads
            // getCurrentIndex, starts from the new position.
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

      }
      else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(intent);
        } else {
          if (this.playlist != null) {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

      }
      else if (id == R.id.indicator_shuffle) {
        // Each tap toggles between SEQUENTIAL and SHUFFLE, announcing the new mode with a toast.
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        switch (repeatMode) {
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
  }

  private void startRefreshing()
  {
    // Without the menu item the request is remembered in startProgressWhenReady and carried out in
    // onCreateOptionsMenu.
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else {
      // Deferred until onCreateOptionsMenu can find the refresh item.
      this.startProgressWhenReady = true;
    }
  }

  private void stopRefreshing() {
    // Also clears startProgressWhenReady, so a menu created later does not start a spinner for a
    // refresh that already ended.
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * True for a non-null URL that differs from the last one whose metadata fetch failed. A URL that
   * failed before skips the network lookup.
   */
  private boolean isNewBadHtml(String htmlCode) {
    return (htmlCode != null) && (!htmlCode.equals(this.lastBadHtml));
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id) {
    // Dialog 2 shows the track info view built from the trackInfo fields.
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      // Inflated without a parent because the AlertDialog supplies the container; the view is kept
      // in trackInfoView for onPrepareDialog.
      this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Both dismissing and cancelling clear showingTrackInfo, so a recreated activity does not
      // reopen the dialog.
      builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          Audio177955.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Audio177955.this.showingTrackInfo = false;
        }
      });

      dialog = builder.create();
      break;
    // Dialog 3 is an indeterminate progress dialog shown while track info loads.
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);

      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Cancelling the progress dialog aborts the running lookup and forgets the item.
          if (Audio177955.this.trackInfoTask != null) {
            Audio177955.this.trackInfoTask.cancel(true);
            Audio177955.this.trackInfoTask = null;
            Audio177955.this.trackInfoItem = null;
            Audio177955.this.removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
      break;
    default:
      // Other ids go to the base class.
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // The contents are filled only while the dialog is meant to be showing and its view exists.
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or missing title shows the track_has_no_title text instead.
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

        // Each section's heading, divider and text are shown only when its value is non-empty, and
        // hidden (GONE) otherwise.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }

        }

        // The album, year, shoutcast and description sections follow the artist pattern with their
        // own views.
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.album_text);

        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }

        }

        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.year_text);

        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }

        }

        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }

        }

        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.description_text);

        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoDescription);
            text.setVisibility(View.VISIBLE);

            // The scroll is posted because scrollTo has no effect until the text has been laid
            // out.
            final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            // The post waits for layout before restoring the saved scroll offset.
            if (scroll != null)
              scroll.post(new Runnable() {
                @Override
                public final void run() {
                  scroll.scrollTo(0, Audio177955.this.trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Dialog 3 starts the lookup that fits the item: a live-stream metadata fetch, an asset file
      // probe or a stream probe.
      final AudioItem audioItem = this.trackInfoItem;
      if (audioItem != null) {
        // Live streams take the metadata path guarded by isNewBadHtml.
        if (audioItem.type.isLiveStream()) {
          // A live stream whose URL already failed goes straight to an empty result instead of
          // fetching again.
          if (isNewBadHtml(audioItem.uri)) {
            this.trackInfoItem = audioItem;
            // Audio177955$16 receives the loader's outcome for audioItem; keeping the loader in
            // trackInfoTask lets cancelling dialog 3 stop it.
            MetadataLoader metadataLoader = new MetadataLoader(new Audio177955$16(this, audioItem));
            this.trackInfoTask = metadataLoader;
            metadataLoader.execute(new String[] { audioItem.uri });
            return;
          }
          // Live streams that failed before show the info dialog with an empty response.
          access$3100(this, audioItem, TrackMetadata2.empty());
          return;
        }
        this.trackInfoItem = audioItem;
        // One listener, Audio177955$17, serves both the asset path and the stream path for this
        // item.
        MetadataCallback listener = new Audio177955$17(this, audioItem);
        // Asset files are probed through a file descriptor; everything else goes through the
        // stream task.
        if (audioItem.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
          this.trackInfoTask = assetInfoTask;
          try {
            String audioAssetPath = audioItem.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Assets are opened relative to the playlist folder when one is set. Folder F and file
            // a.mp3 give "F/a.mp3".
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + audioAssetPath : audioAssetPath;

            // openFd throws IOException when no asset exists at the path, which the catch below
            // handles.
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e) {
            // If the asset cannot be opened, the info dialog is still shown, with only the item's
            // own title and description.
            e.printStackTrace();
            // Cleared before the posted work runs, so a state save in between does not record a
            // pending lookup.
            this.trackInfoTask = null;
            this.trackInfoItem = null;

            // Posting defers removeDialog(3) until onPrepareDialog for that same dialog has
            // returned.
            if (this.handler != null)
              this.handler.post(new Audio177955$18(this, audioItem));
            return;
          }
        }
        // Non-asset, non-live items are probed as streams by URL.
        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
        this.trackInfoTask = streamInfoTask;
        streamInfoTask.execute(new String[] { audioItem.uri });
        return;
      }
      // With no item, only the progress dialog is removed.
      if (this.handler != null)
        this.handler.post(new Audio177955$19(this));
      // The analytics action records the null-item case.
      Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  /**
   * A real metadata response adds the song title and listener statistics; the empty response keeps
   * only the item's title. Artist, album and year are always cleared, so those sections stay
   * hidden.
   */
  private void setTrackInfo(AudioItem audioItem, TrackMetadata2 response) {
    String shoutcastInfo;
    // TrackMetadata2.empty() is compared by identity, so only that exact object counts as no
    // metadata.
    if ((response != null) && (response != TrackMetadata2.empty())) {
      // The platform line separator joins every part. The shoutcast text lists, one per line and
      // in this order, online or offline, current and unique listeners, peak listeners, maximum
      // listeners and bitrate.
      String separator = System.getProperty("line.separator");

      // Title T and song S give "T", two line separators, then "S".
      this.trackInfoTitle = (response.getSongTitle().length() > 0 ? audioItem.title + separator + separator + response.getSongTitle() : audioItem.title);

      // A non-zero status reads as online.
      shoutcastInfo = getString(response.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(response.currentListeners), Integer.valueOf(response.uniqueListeners) }) + separator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(response.peakListeners) }) + separator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(response.maxListeners) }) + separator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(response.bitrate) });
    }
    else {
      // Used both for a null response and for the empty marker.
      this.trackInfoTitle = audioItem.title;
      shoutcastInfo = "";
    }
    // The shoutcast section is empty when there is no metadata.
    this.trackInfoShoutcast = shoutcastInfo;
    // Artist, album and year are reset to empty on every call.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    // The description always comes from the item.
    this.trackInfoDescription = audioItem.description;
  }

  /**
   * Takes the activity explicitly as a static method. In the posted runnable, removeDialog(3)
   * first drops the progress dialog so a later lookup builds a fresh one. setTrackInfo then fills
   * the fields before showDialog(2), because onPrepareDialog(2) reads them and showingTrackInfo.
   */
  static void access$3100(final Audio177955 activity, final AudioItem audioItem, final TrackMetadata2 response) {
    // Cleared at once so a state save before the posted work runs does not restart the lookup.
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
    // The handler was created with the activity on the main thread, so the dialog work runs there.
    if (activity.handler != null) {
      activity.handler.post(new Runnable() {
        @Override
        public final void run() {
          activity.removeDialog(3);
          activity.setTrackInfo(audioItem, response);
          // New info always opens at the top, while a restored dialog uses the saved offset.
          activity.trackInfoScrollY = 0;
          activity.showingTrackInfo = true;
          activity.showDialog(2);
          // Checked after lastBadHtml may have been set by a failure, so a failed URL is labelled
          // invalid.
          Analytics.logEvent("Audio", "Show Track Info", activity.isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Ends the lookup: nothing runs or is pending any more.
   */
  static void access$4900(Audio177955 activity) {
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
  }

  /**
   * New info opens scrolled to the top.
   */
  static void access$4700(Audio177955 activity) {
    activity.trackInfoScrollY = 0;
  }

  /**
   * The info dialog is built afresh for the new info.
   */
  static void access$5100(Audio177955 activity) {
    activity.removeDialog(2);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  private static boolean isSeekBarEnabled()
  {
    return true;
  }

  private static boolean isNowPlayingTextEnabled()
  {
    return true;
  }

  private static boolean isLoggingEnabled()
  {
    return false;
  }

  /**
   * Always false, so onServiceConnected passes false to setAutoResume.
   */
  private static boolean isCacheSyncEnabled()
  {
    return false;
  }

  /**
   * Reacts to the playlist manager's load, expand and error broadcasts for this activity's
   * playlist files.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Must be computed before this.playlist is replaced below. It is true when there is no
        // service, when the service has no playlist, or when the service holds the outgoing
        // playlist. In those cases the service is moved onto the freshly loaded one.
        boolean currentPlaylistPlaying = !((Audio177955.this.audioService == null) || ((Audio177955.this.audioService.getPlaylist() != null) && (!Audio177955.this.audioService.getPlaylist().isSamePlaylist(Audio177955.this.playlist))));

        // The saved modes are read first and reapplied to the loaded playlist. This lets a user's
        // shuffle or repeat choice override whatever modes the loaded file carries.
        Playlist.RepeatMode repeatMode = Audio177955.this.getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio177955.this.getSavedShuffleMode();

        // A null playlist from the manager leaves everything unchanged.
        Playlist loaded = Audio177955_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          Audio177955.this.playlist = loaded;
          Audio177955.this.playlist.repeatMode = repeatMode;
          Audio177955.this.playlist.shuffleMode = shuffleMode;
          // Synced before refreshList, so the new playlist already carries the service's index and
          // state when rows are drawn.
          Audio177955.this.syncServicePlaylist(Audio177955.this.playlist);

          Audio177955.this.refreshList();
          Audio177955.this.updateModeIcons();

          // A newly loaded playlist is written back through the manager. This keeps the file and
          // the in-memory copy aligned after the modes were reapplied.
          Audio177955.this.savePlaylist();

          // Retargets the service only when the flag computed before the swap allows it.
          if (currentPlaylistPlaying) {
            // currentPlaylistPlaying is false whenever audioService is null, so this dereference
            // only runs with a service.
            Audio177955.this.audioService.setPlaylist(Audio177955.this.playlist);
            Audio177955.this.audioService.startIndex = 0;
          }
          // The seek bar is rebuilt after the service is retargeted.
          Audio177955.isSeekBarEnabled();
          // Rebuilt after the swap because isCurrentPlaylistPlaying now compares against the
          // loaded playlist.
          Audio177955.this.refreshSeekBar();
          Audio177955.isLoggingEnabled();

          // A paused service on this playlist resumes the blink after a load.
          if ((Audio177955.this.audioService != null) && (Audio177955.this.isCurrentPlaylistPlaying()) && (Audio177955.this.audioService.getState() == AudioService.PlaybackState.Paused))
          {
            Audio177955.this.startBlink();
          }
          Audio177955.isCacheSyncEnabled();
        }

      }
      else if ("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so one is built from the resource arrays instead.
        Audio177955.this.expandPlaylist();
      }
      else if ("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same ordering rule as the load branch: decide whether to retarget the service before
        // this.playlist changes.
        boolean currentPlaylistPlaying = !((Audio177955.this.audioService == null) || ((Audio177955.this.audioService.getPlaylist() != null) && (!Audio177955.this.audioService.getPlaylist().isSamePlaylist(Audio177955.this.playlist))));

        Playlist.RepeatMode repeatMode = Audio177955.this.getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio177955.this.getSavedShuffleMode();

        Playlist loaded = Audio177955_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          Audio177955.this.playlist = loaded;
          Audio177955.this.playlist.repeatMode = repeatMode;
          Audio177955.this.playlist.shuffleMode = shuffleMode;
          // Syncing again precedes the list refresh. Unlike the load branch, no save is requested,
          // since the expand request asked the manager to save.
          Audio177955.this.syncServicePlaylist(Audio177955.this.playlist);

          Audio177955.this.refreshList();
          Audio177955.this.updateModeIcons();

          // The expanded playlist goes to the service only when the flag computed before the swap
          // allows it.
          if (currentPlaylistPlaying) {
            Audio177955.this.audioService.setPlaylist(Audio177955.this.playlist);
            Audio177955.this.audioService.startIndex = 0;
          }
          Audio177955.isCacheSyncEnabled();
        }

        // The refresh spinner stops even when the manager produced no playlist, so a failed
        // expansion never leaves it spinning.
        Audio177955.this.stopRefreshing();
      }
      else if ("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      } else if ("com.belnorex.bible.king.james.Audio177955.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra names a PlaylistStatus value.
        String statusText = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
        // A missing status extra is ignored.
        if (statusText != null) {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);

          // Only ERROR_EXPANDING needs handling, because it is the one error that leaves the
          // refresh spinner running.
          switch (status) {
          case ERROR_EXPANDING:
            Audio177955.this.stopRefreshing();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Audio177955.isCacheSyncEnabled();
    }
  }

  /**
   * Mirrors the audio service's broadcasts onto the controls and the list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about other playlists are ignored, so another screen's playback never moves
      // these controls.
      if (!Audio177955.this.isCurrentPlaylistPlaying()) return;
      if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");

        // The player type extra is read but not acted on.
        intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state extra.
        switch (AudioService.PlaybackState.valueOf(state)) {
        // Preparing already shows the pause button and resets the time, before playback starts.
        case Preparing:
          if (Audio177955.this.audioService != null) {
            Audio177955.this.setTrackTitle(Audio177955.this.audioService.getNowPlayingText());
          }
          Audio177955.this.updatePlayPauseButtons(true);
          Audio177955.this.resetBlink();
          if (Audio177955.this.seekBar != null) {
            Audio177955.this.seekBar.setProgress(0);
          }
          Audio177955.this.setCurrentTime("0:00");
          break;
        // A stop resets the progress, shows the play button and ends the blink.
        case Stopped:
          Audio177955.this.resetProgress();
          Audio177955.this.updatePlayPauseButtons(false);
          Audio177955.this.resetBlink();

          // A stop blanks the real title but leaves the "no track" placeholder as it is.
          if ((Audio177955.this.statusText != null) && (!Audio177955.this.statusText.equals(Audio177955.this.getString(R.string.no_track))))
          {
            Audio177955.this.setTrackTitle("");
          }
          break;
        case Playing:
          Audio177955.isSeekBarEnabled();
          // A Playing state rebuilds the whole bar, which also posts progressUpdater again.
          Audio177955.this.refreshSeekBar();
          Audio177955.this.updatePlayPauseButtons(true);
          Audio177955.this.resetBlink();
          break;
        // Paused blinks the time label until play or stop resets it.
        case Paused:
          Audio177955.this.updatePlayPauseButtons(false);
          Audio177955.this.startBlink();
          break;
        default:
          break;
        }
        // The list is redrawn after every state change so rows show the new play state.
        RecyclerView.Adapter adapter = Audio177955.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
      {
        // Before refreshSeekBar has found the bar, position broadcasts are dropped.
        if (Audio177955.this.seekBar != null) {
          // Without a position extra the bar jumps to 0.
          int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);

          Audio177955.this.seekBar.setProgress(position);
          Audio177955.this.setCurrentTime(TimeFormatter.format(position));
        }
        else {
          Audio177955.isLoggingEnabled();
        }
        return;
      }
      if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        Audio177955.isNowPlayingTextEnabled();
        String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");

        // Empty text shows the placeholder. For a stopped service that shows a real title, the
        // title is blanked instead.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = Audio177955.this.getString(R.string.no_track);
        }
        else if ((Audio177955.this.audioService != null) && (Audio177955.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio177955.this.statusText != null) && (!Audio177955.this.statusText.equals(Audio177955.this.getString(R.string.no_track)))) {
          // Blanked so a stopped service does not show a stale title.
          nowPlayingText = "";
        }

        Audio177955.this.setTrackTitle(nowPlayingText);

        return;
      }
      // TRACK_CHANGED needs no handling here; only ERROR updates the title with its message.
      if ((!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) && ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action))) {
        String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
        // A missing message leaves the title unchanged.
        if (errorMessage != null) {
          Audio177955.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles each playlist item's cache entry with the files on disk and with the service's live
   * state. The activity field must be set before execute() is called, because every step reads the
   * activity's playlist and services through it.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be assigned before execute(); every step reads through it.
     */
    Audio177955 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      // These activity fields are read from the background thread without locking. They can change
      // under the loop if the activity swaps its playlist meanwhile.
      Playlist playlist = this.activity.playlist;
      // The service reference is read once, and the loop uses this local copy throughout.
      AudioService audioService = this.activity.audioService;
      // Stays false when there is no playlist or no cache service, so nothing is redrawn.
      boolean changed = false;

      if ((playlist != null) && (this.activity.cacheService != null)) {
        // Both cache settings are read once per sweep, so a change during the loop applies only
        // from the next sweep.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();

        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        // With a bound audio service, the current item's play state is synced as well.
        if (audioService != null) {
          boolean currentPlaylistPlaying = this.activity.playlist.isSamePlaylist(audioService.getPlaylist());

          // When another playlist is playing, currentAudioItem is AudioItem.empty(). Combined with
          // the currentPlaylistPlaying checks below, no item is treated as current in that case.
          AudioItem currentAudioItem = currentPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

          int size = this.activity.playlist.size();
          changed = false;
          // isCancelled() is checked on every iteration, so cancel(true) in onStop ends the sweep
          // between items.
          for (int i = 0; (i < size) && (!isCancelled()); i++) {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String uri = audioItem.uri;

            boolean current = audioItem.isSameAs(currentAudioItem);

            // Items with no cache entry are skipped by the reconciliation steps.
            if (this.activity.cacheService.isAvailable(uri)) {
              CacheItem cacheItem = this.activity.cacheService.getItem(uri);

              // A cached flag survives only while caching is enabled and the file still exists.
              // Otherwise the flag is cleared so the item is not played from a missing file.
              if (cacheItem.cached) {
                // Example: a cached item whose file is gone, or any cached item while caching is
                // disabled, loses its cached flag and marks the sweep as changed.
                if (!((cacheEnabled) && (this.activity.isCachedFileValid(cacheItem.fileName)))) {
                  this.activity.cacheService.setItemFlag(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A finished download becomes cached only if its file is present; if not, its
                // state drops back to NONE so it can be fetched again.
                if ((cacheEnabled) && (this.activity.isCachedFileValid(cacheItem.fileName))) {
                  this.activity.cacheService.setItemFlag(uri, true);
                }
                else {
                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState cacheState = cacheItem.state;

              // Queued items start downloading only when auto-download is on. Live streams and
              // non-downloadable items are never started.
              if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                  this.activity.cacheService.download(audioItem.uri);
                }
              } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!currentPlaylistPlaying) || (!current)))
              {
                // A PLAYING or STREAMING mark left on an item that is no longer the current one is
                // downgraded to STOPPED.
                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current item's state mirrors the service: STREAMING or PLAYING while playing,
            // PAUSED while paused. A stopped service leaves the stored state as it is.
            if ((currentPlaylistPlaying) && (current))
            {
              CacheItem.CacheState playState;
              // Example: a playing streamed track is marked STREAMING, a playing local one
              // PLAYING, and a paused one PAUSED. Each of these marks the sweep as changed, even
              // when the stored state was already the same.
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  playState = CacheItem.CacheState.STREAMING;
                } else {
                  playState = CacheItem.CacheState.PLAYING;
                }
              } else {
                // A stopped service leaves the current item's state unchanged.
                if (!audioService.isPaused()) {
                  continue;
                }
                playState = CacheItem.CacheState.PAUSED;
              }
              this.activity.cacheService.setItemStatus(uri, playState);
              changed = true;
            }
          }
        }
        else {
          // Without a bound audio service only the cached flags are reconciled; play states are
          // left untouched.
          int size = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < size) && (!isCancelled()); i++) {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String uri = audioItem.uri;

            if (this.activity.cacheService.isAvailable(uri)) {
              CacheItem cacheItem = this.activity.cacheService.getItem(uri);

              // Same flag rules as the branch above, without queued downloads or play-state marks.
              if (cacheItem.cached) {
                if ((cacheEnabled) && (this.activity.isCachedFileValid(cacheItem.fileName))) {
                  // A valid cached file needs no change, so the item is skipped without setting
                  // changed.
                  continue;
                }
                this.activity.cacheService.setItemFlag(uri, false);
              }
              else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if ((cacheEnabled) && (this.activity.isCachedFileValid(cacheItem.fileName))) {
                  this.activity.cacheService.setItemFlag(uri, true);
                }
                else {
                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              // Reached only after one of the updates above, so changed means a flag or state was
              // written.
              changed = true;
            }
          }
        }
      }
      else if (this.activity.playlist != null) {
        AudioCacheService cacheService = this.activity.cacheService;
      }

      // The Boolean result tells onPostExecute whether any entry changed and the list needs
      // redrawing.
      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task never touches the views, even if it finished its loop.
      if ((!isCancelled()) &&
        (changed) && (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}

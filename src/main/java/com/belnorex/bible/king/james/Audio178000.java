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
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener; isCurrentPlaylistActive, which compares this playlist with the service's,
 * decides whether a command goes to the service or only moves the local cursor.
 */
public class Audio178000 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
    private static boolean firstRun = true;
	/**
	 * Static, so one helper serves every instance of this activity; checkAccess asks it whether
	 * access is enabled for the key "none".
	 */
	private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
    
    /**
     * Receives the audio service's local broadcasts (registered in onStart, removed in onStop) and
     * mirrors playback state, position, title text and errors onto the controls of this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // When the service is playing some other playlist, or is not bound, every broadcast is
            // dropped, so another list's progress and title never overwrite this screen.
            if (!isCurrentPlaylistActive())
                return;
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is no PlaybackState
                // constant and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Preparing:
                        // Preparing: the title comes from the service, the pause button is shown
                        // and the progress is reset to zero so the old track's position is not
                        // left on screen until new position broadcasts arrive.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads duration and position from the service and
                        // schedules progressUpdater, which keeps the seek bar moving while
                        // playback continues.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Only a paused, active playlist starts the blink timer. Every other state
                        // calls stopBlinking, which stops it and leaves the time visible.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets progressBar to null, so it is looked up again here before
                        // the reset to zero.
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title, except when it already shows the no-track text,
                        // which is kept as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }
                
                // Redraws every list row after a state change so rows bound from the playlist
                // reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi sets from audioService.getDuration, and TimeFormatter
                    // turns it into the text beside the bar.
                    int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            
            else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string; a non-empty text that
                // arrives while the service is stopped is blanked, unless the title currently
                // shows the no-track string. Example: stopped, title "Track A", text "Track B"
                // gives an empty title.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            
            else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            
            else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title text; a broadcast without a message leaves
                // the title alone.
                String msg = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }
    
    /**
     * Background pass, started each time the cache service connects, that brings the cache records
     * of the playlist's items in line with the files on disk and with what the audio service is
     * playing; its field activity must be set before execute, and onPostExecute redraws the list
     * when anything changed. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
	{
        Audio178000 activity;
        
        @Override
        protected final Object doInBackground(Object[] xiParams)
        {
        	// Read once so the loop works with one reference even if onDestroy clears the
        	// activity's field while this runs.
        	AudioService audioService = activity.audioService;
        	boolean modified = false;
        	if (activity.playlist != null && activity.audioCacheService != null)
        	{
        		// Both settings are read once per run; with caching disabled every file check
        		// below fails, so cached items lose their flag and downloaded items drop to NONE.
        		boolean cacheEnabled = CacheSettings.isCacheEnabled();
        		boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        		if (audioService != null)
        		{
        			// Only when this playlist is the one the service holds does the service's
        			// current item count; otherwise the comparison is made against
        			// AudioItem.empty().
        			boolean activePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
            		AudioItem currentAudioItem = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
        			int count = activity.playlist.size();
        			// isCancelled is checked before each item so a cancel from onStop ends the
        			// loop between items.
        			for (int i = 0; i < count && !isCancelled(); i++)
        			{
        				AudioItem audioItem = activity.playlist.getItem(i);
        				if (audioItem != null)
        				{
	        				String audioUri = audioItem.uri;
	        				boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
	        				// Items the cache service has no record for skip the cache checks but
	        				// still reach the playback status update further down.
	        				if (activity.audioCacheService.isAvailable(audioUri))
	        				{
	        					CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
	        					// The cached flag is kept only while caching is enabled, the
	        					// record names a file and that file exists; otherwise the flag is
	        					// cleared and the list marked for redraw.
	        					if (cacheItem.cached)
	        					{
	            					boolean haveIt = false;
	        						if (cacheEnabled && activity.audioCacheService != null)
	        						{
	        							if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
	        							{
	        								String audioPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
	        								File audioFile = new File(audioPath);
	        								if (audioFile.exists())
	        									haveIt = true;
	        							}
	        						}
	        						if (!haveIt)
	        						{
	        							activity.audioCacheService.setItemFlag(audioUri, false);
	        							modified = true;
	        						}
	        					}
	        					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	        					{
	            					boolean haveIt = false;
	        						if (cacheEnabled && activity.audioCacheService != null)
	        						{
	        							if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
	        							{
	        								String audioPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
	        								File audioFile = new File(audioPath);
	        								if (audioFile.exists())
	        									haveIt = true;
	        							}
	        						}
	        						if (haveIt)
	        							activity.audioCacheService.setItemFlag(audioUri, true);
	        						else
	        							activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
	        						modified = true;
	        					}
	        					// QUEUED items start downloading only with auto-download on, and
	        					// only when downloadable and not a live stream.
	        					CacheItem.CacheState status = cacheItem.state;
	        					if (autoDownload && status == CacheItem.CacheState.QUEUED)
	        					{
	        						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
	        							activity.audioCacheService.download(audioItem.uri);
	        					}
	        					else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
	        					{
	        						// A PLAYING or STREAMING status left on an item the service is
	        						// not playing now is reset to STOPPED.
	        						if (!activePlaylist || !isCurrentItem)
	        						{
	        							activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
	        	    					modified = true;
	        						}
	        					}
	        				}
	        				// The service's current item takes its status from the service:
	        				// STREAMING or PLAYING while playing, PAUSED while paused, and no
	        				// change in any other state.
	        				if (activePlaylist && isCurrentItem)
	        				{
	        						CacheItem.CacheState status = null;
	        						if (audioService.isPlaying())
	        						{
	        							if (audioService.isStreaming())
	        								status = CacheItem.CacheState.STREAMING;
	        							else
	        								status = CacheItem.CacheState.PLAYING;
	        						}
	        						else if (audioService.isPaused())
	        							status = CacheItem.CacheState.PAUSED;
	        						if (status != null)
	        						{
	        							activity.audioCacheService.setItemStatus(audioUri, status);
	            						modified = true;
	        						}
	        				}
        				}
        			}
        		}
        		else
        		{
        			// Without a bound audio service only the file checks run, and playback
        			// statuses are left as they are.
        			int count = activity.playlist.size();
        			for (int i = 0; i < count && !isCancelled(); i++)
        			{
        				AudioItem audioItem = activity.playlist.getItem(i);
        				if (audioItem != null)
        				{
	        				String audioUri = audioItem.uri;
	        				if (activity.audioCacheService.isAvailable(audioUri))
	        				{
	        					CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
	        					if (cacheItem.cached)
	        					{
	            					boolean haveIt = false;
	        						if (cacheEnabled && activity.audioCacheService != null)
	        						{
	        							if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
	        							{
	        								String audioPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
	        								File audioFile = new File(audioPath);
	        								if (audioFile.exists())
	        									haveIt = true;
	        							}
	        						}
	        						if (!haveIt)
	        						{
	        							activity.audioCacheService.setItemFlag(audioUri, false);
	        							modified = true;
	        						}
	        					}
	        					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	        					{
	            					boolean haveIt = false;
	        						if (cacheEnabled && activity.audioCacheService != null)
	        						{
	        							if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
	        							{
	        								String audioPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
	        								File audioFile = new File(audioPath);
	        								if (audioFile.exists())
	        									haveIt = true;
	        							}
	        						}
	        						if (haveIt)
	        							activity.audioCacheService.setItemFlag(audioUri, true);
	        						else
	        							activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
	        						modified = true;
	        					}
	        				}
        				}
        			}
        		}
        	}
        	else if (activity.playlist != null)
        	{
        		AudioCacheService service = activity.audioCacheService;
        	}
        	// Boxed so the untyped AsyncTask can pass it to onPostExecute, which unboxes it.
        	return Boolean.valueOf(modified);
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
        	Boolean modifiedBoxed = (Boolean) result;
    		// onPostExecute runs on the UI thread; a cancelled run or one that changed nothing
    		// leaves the list as it is.
    		if (!isCancelled() && modifiedBoxed)
    		{
    			if (activity.recyclerView != null)
    			{
    				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    				if (adapter != null)
    					adapter.notifyDataSetChanged();
    			}
    		}
		}
        
        @Override
        protected final void onCancelled()
        {
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            
            else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Handles the results the playlist manager broadcasts: a loaded or expanded playlist replaces
     * the current one, a failed load falls back to expanding, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.belnorex.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            	// Worked out before the playlist is replaced: true when the service holds no
            	// playlist or holds the same one as this screen, false when the service is not
            	// bound.
            	boolean playing = audioService != null ?
            			(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
            	// The modes are taken before the switch and copied onto the loaded playlist, so
            	// what the file holds does not change the user's shuffle and repeat settings.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through this static getter; the broadcast
                // carries no playlist.
                Playlist loaded = Audio178000_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                	playlist = loaded;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	// In this receiver playlist already refers to the loaded object, so
                	// applyPlaylist compares the service's playlist with the new one and carries
                	// the service's track position across.
                	applyPlaylist(playlist);
                	
                	refreshPlaylistView();
                	updateShuffleIcon(getShuffleMode());
                	updateRepeatIcon(getRepeatMode());
                	// Writes the adopted playlist back through the manager and makes it the
                	// manager's current playlist.
                	savePlaylist();
                	
                    if (playing)
                    {
                        // startIndex is reset to 0 whenever a playlist is handed to the service in
                        // this class.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                	refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blink timer, so a paused active
                    // playlist restarts it here.
                    if (audioService != null && isCurrentPlaylistActive() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
				}
            }
            
            else if ("com.belnorex.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// No saved playlist could be loaded, so the playlist is built again from the
            	// resource arrays.
            	expandPlaylist();
            }
            
            else if ("com.belnorex.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            	boolean playing = audioService != null ?
            		(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio178000_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                	playlist = loaded;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	applyPlaylist(playlist);
                	
                	refreshPlaylistView();
                	updateShuffleIcon(getShuffleMode());
                	updateRepeatIcon(getRepeatMode());

                    // Unlike the loaded case there is no savePlaylist call here; expandPlaylist
                    // already asked the manager to save after expanding.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
				}
            	// The spinner is stopped even when the manager returned no playlist.
            	stopRefreshAnimation();
            	
            }
            
            else if ("com.belnorex.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            	
            }
            
            else if ("com.belnorex.bible.king.james.Audio178000.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
            	if (statusName != null)
            	{
            		// valueOf throws for a status name that is no PlaylistStatus constant; of the
            		// statuses, only ERROR_EXPANDING is acted on.
            		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            		switch (status)
            		{
            			case ERROR_EXPANDING:
            				stopRefreshAnimation();
            				break;
            		}
            	}
        	}
        }
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
    	return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * The inflated content of info dialog 2, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The fields below hold the text shown in info dialog 2; onSaveInstanceState stores them and
     * onCreate reads them back, so the dialog keeps its content across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * The item whose info is being fetched while progress dialog 3 shows; a non-null value
     * restored in onCreate marks a lookup as still in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup; cancelling dialog 3 and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose lookup failed with code -1 or -3; isNewBadHtml returns
     * false for that uri so onPrepareDialog shows empty metadata for it without a new lookup.
     * Volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the resource arrays need expanding; then the playlist comes through the manager's
     * load, expand and save steps instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean isRetaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, or when the refresh action is removed;
     * startProgressWhenReady then remembers that the spinner was asked for.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set for expandable playlists
     * and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is on screen; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AdGate.getTitle when a share text would otherwise be empty.
     */
    int lastPlayedIndex = -1;
    /**
     * The menu group (1 ringtone, 2 notification, 3 alarm) and list position of a ringtone
     * request, kept while the write-settings screen or the storage permission prompt is open; -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColor, called at the end of onCreate, when the toolbar
     * theme resolves or a color is passed in.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    private int controlsBackgroundColor;
    /**
     * Mirrors the text last given to setTrackTitle; saved with the instance state and compared
     * against the no-track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * bindRequested is set before bindService, so a second onStart before the connection arrives
     * does not bind again; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, and used to post dialog
     * work from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible; stopBlinking stops the
     * timer and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the position and reposts itself every 1000 ms while the service
     * reports it is playing, so the chain ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && progressBar != null)
            {
                int seekPosition = audioService.getPosition();
                // The service returns -1 when it has no position; the time text then shows 0:00.
                if (seekPosition != -1)
                {
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    progressBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
 
    /**
     * Before the menu exists there is no item to expand, so the request is remembered and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation()
    {
    	if (refreshMenuItem != null)
    	{
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	}
    	else
    	{
    		startProgressWhenReady = true;
    	}
    }
    
    /**
     * The flag is cleared in both cases so a later menu creation does not start the spinner again.
     */
    private void stopRefreshAnimation()
    {
    	if (refreshMenuItem != null)
    	{
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
    }
    
    /**
     * Connection to AudioService; on connect it syncs the service's playlist with this screen's,
     * restores the blink state and plays a track asked for by the launching intent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service comes from the binder's serviceRef, which may yield null, hence the null
            // checks that follow.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistActive() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            
            if (playlist != null && audioService != null)
            {
            	Playlist active = audioService.getPlaylist();
            	// A service without a playlist, or with an empty one, gets this screen's playlist
            	// without starting playback.
            	if (active == null || active.size() == 0)
            	{
            		audioService.setPlaylist(playlist);
	            	audioService.startIndex = 0;
	            	audioService.setAutoResume(false);
            	}
            	else if (playlist.isSamePlaylist(active))
                {
                	playlist = active;
	            	audioService.startIndex = 0;
                	audioService.setAutoResume(false);
                    AudioListAdapter podcastAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (podcastAdapter != null)
                    {
                    	podcastAdapter.setPlaylist(active);
                    }
                }
            	// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; it is
            	// played once and reset to -1, so a later reconnection does not play it again.
            	// With no playlist yet, refreshPlaylistView handles it when the playlist arrives.
            	if (autoPlayTrack >= 0)
            	{
            		playTrackAt(autoPlayTrack);
            		autoPlayTrack = -1;
            		autoPlayPending = false;
            	}
            	else if (autoPlayPending)
            	{
            		playTrackAt(0);
            		autoPlayPending = false;
            	}
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };
    
    /**
     * Connection to AudioCacheService: selects audio_cache.dat, merges and deletes the older
     * per-activity cache file, then starts a CacheSyncTask on the merged records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio178000_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio178000.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // trackInfoLoader is dropped together with the cache connection.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    
    /**
     * A controls color of -1 leaves the controls background as it is; the toolbar color goes to
     * applyThemeColor, where -1 means the color is resolved from the toolbar theme.
     */
    @Override
    protected final void applyColors(int xiColorRes, int toolbarThemeColor)
	{
		if (xiColorRes != -1)
		{
			controlsBackgroundColor = xiColorRes;
			
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
		}
		
		applyThemeColor(toolbarThemeColor);
	}

    /**
     * Builds the long-press menu for one row; the item id carries the list position and the group
     * id selects the action in onContextItemSelected: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share.
     */
    @Override
	public final void onCreateItemContextMenu(final ContextMenu xiMenu, final int xiItemId)
    {
        // An invalid position, or no playlist at all, leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(xiItemId))
            return;

        AudioItem item = playlist.getItem(xiItemId);
        if (item != null)
        {
        	xiMenu.setHeaderTitle(item.title);
        	// Track info is offered only when the row has an item.
        	xiMenu.add(6, xiItemId, 0, R.string.audio_context_menu_track_info);
        }
        else
        	xiMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs a phone radio, as hasTelephony reports.
        if (ringtoneAllowed && hasTelephony())
        	xiMenu.add(1, xiItemId, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
        	xiMenu.add(2, xiItemId, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
        	xiMenu.add(3, xiItemId, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
        	xiMenu.add(4, xiItemId, 0, R.string.audio_context_menu_share);
    }

    @Override
    public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * playback through playTrackAt and is logged as a "Play" event.
     */
    @Override
    public final void onItemClick(int xiPosition)
    {
        if (xiPosition < 0) {
            return;
        }

        playTrackAt(xiPosition);

    	String eventName = getEventName();
    	String activityTitle = getString(R.string.Audio178000_activity_title);
        String eventAction = "Play";
        String eventLabel = "Audio178000";
        Analytics.logEvent("Audio", eventAction, eventLabel);

    }

    @Override
    protected final String getActivityType()
	{
		return "Audio";
	}

    @Override
    protected final String getActivityTitle()
	{
		return getString(R.string.Audio178000_activity_title);
	}

	@Override
	protected final boolean checkAccess()
	{
		return andromoHelper.isEnabled(this, "none");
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
       
       AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; when
	 * the permission is granted and a request is pending, the flow continues with the storage
	 * permission step, otherwise the pending request is dropped.
	 */
	@Override
    public void onActivityResult (int requestCode, int resultCode,  Intent data)
    {
    	if (requestCode == 50)
    	{
    		if (canWriteSettings())
    		{
    			if (pendingRequestCode != -1 && pendingItemId != -1)
    				requestRingtonePermission(pendingRequestCode, pendingItemId);
    		}
    		else
    		{
        		pendingRequestCode = -1;
        		pendingItemId = -1;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the six control buttons; the previous and next buttons fall back to moving the local
     * cursor when the service is playing another playlist or none.
     */
    @Override
    public void onClick(View xiView)
    {
        Intent intent;

        if (xiView == null)
            return;
        
        int id = xiView.getId();
        if (id == R.id.play)
        {
            // Tapping play makes this playlist the service's playlist, then asks it to play the
            // playlist's current index (0 without a playlist); before the service connects nothing
            // happens.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(intent);
                
            	String eventName = getEventName();
            	String activityTitle = getString(R.string.Audio178000_activity_title);
                String eventAction = "Play";
                String eventLabel = "Audio178000";
                Analytics.logEvent("Audio", eventAction, eventLabel);
            }
        }
        
        else if (id == R.id.pause)
        {
            // Pause and stop are sent whenever the service is bound, without checking which
            // playlist it is playing.
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        
        else if (id == R.id.prev)
        {
            // With this playlist active the service moves; otherwise only the local cursor moves
            // and the list redraws, and without a playlist a toast reports it.
            if (isCurrentPlaylistActive())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistActive())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        
        else if (id == R.id.indicator_shuffle)
        {
        	// Toggles between SEQUENTIAL and SHUFFLE; the toast tells the new state.
        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        
        else if (id == R.id.indicator_repeat)
        {
        	Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
            switch (repeatMode)
            {
                case OFF:
                	applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                	applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                	applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The menu item id is the list position set when the menu was built; -1 and unknown groups go
     * to the base class, and every handled group returns true even when its guard lets nothing
     * happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem xiMenuItem)
    {
        int idx = xiMenuItem.getItemId();
        if (idx == -1)
            return super.onContextItemSelected(xiMenuItem);

        switch (xiMenuItem.getGroupId()) {
        	// Groups 1 to 3 need two permissions: when settings can already be written the storage
        	// step starts at once, otherwise the write-settings screen comes first, with the group
        	// and position kept in the pending fields.
        	case 1:
        		if (ringtoneAllowed)
        		{
	        		if (canWriteSettings())
	        			requestRingtonePermission(1, idx);
	        		else
	        			requestWriteSettingsPermission(1, idx);
        		}
        		break;
            case 2:
        		if (notificationAllowed)
        		{
	        		if (canWriteSettings())
	        			requestRingtonePermission(2, idx);
	        		else
	        			requestWriteSettingsPermission(2, idx);
        		}
            	break;
            case 3:
        		if (alarmAllowed)
        		{
	        		if (canWriteSettings())
	        			requestRingtonePermission(3, idx);
	        		else
	        			requestWriteSettingsPermission(3, idx);
        		}
            	break;
	    	// Shares the row's now-playing text as plain text; a missing item or playlist gives a
	    	// toast and no share.
	    	case 4:
	    		if (shareAllowed)
        		{
			        Intent shareIntent = null;
			        
			        if (playlist != null)
			        {
			            AudioItem item = playlist.getItem(idx);
			            if (item != null)
			            {
			                String trackTitle = buildNowPlayingText(item);
					        if (trackTitle.length() == 0)
					        	trackTitle = getString(R.string.listening_to, AdGate.getTitle(this, lastPlayedIndex));
					        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					        shareIntent.setType("text/plain");
					        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
			            }
				        else
				        {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        }
			        }
			        else
			        {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        }
			        if (shareIntent != null)
			        	startActivity(shareIntent);
        		}
	    		break;
	    	// Stores the item and shows progress dialog 3; onPrepareDialog for that id starts the
	    	// lookup.
	    	case 6:
		        if (playlist != null)
		        {
		            AudioItem item = playlist.getItem(idx);
		            if (item != null)
		            {
		            	pendingTrackInfoItem = item;
		            	showDialog(3);
		            }
		        }
		        break;
            // Downloads the item and plays it afterwards: the PLAY intent carries the track index,
            // playlist id, manager prefix, title and a nested PendingIntent that loads
            // Audio178000_playlist.json, so the service can rebuild the playlist when the download
            // ends.
            case 11:
            	if (playlist != null)
            	{
	            	AudioItem audioItem = playlist.getItem(idx);
			        if (audioItem != null && audioItem.isDownloadable())
			        {
			        	if (!audioItem.type.isLiveStream())
			        	{
				        	PendingIntent pendingIntent = null;
				        	// Each PendingIntent gets a fresh request code from IdGenerator;
				        	// PendingIntents with equal intents and equal request codes would be
				        	// one and the same.
				        	int requestCode = IdGenerator.next();
				        	Playlist sourcePlaylist = playlist;
				        	String title = audioItem.title;
				        	Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
				        	playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", idx);
				        	playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				        	if (sourcePlaylist != null)
				        		playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", sourcePlaylist.id);
				        	playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178000_PlaylistManager.getActionPrefix());
				    		if (title != null && !title.isEmpty())
				    			playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
				        	Intent loadIntent = Audio178000_PlaylistManager.createIntent(this, "Audio178000_playlist.json");
				        	playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
				        			IdGenerator.next(), loadIntent, 0));
				        	pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								// When the cache service is bound it is called directly; otherwise
								// the DOWNLOAD action is sent to it as a started service with the
								// same autoplay intent.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
		                        {
		                            Intent cacheIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                            cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
		                            cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
		                            cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
		                            startService(cacheIntent);
		                        }

				            	String eventName = getEventName();
				            	String activityTitle = getString(R.string.Audio178000_activity_title);
				                String eventAction = "Play";
				                String eventLabel = "Audio178000";
				                Analytics.logEvent("Audio", eventAction, eventLabel);
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
			        	}
		            }
            	}
            	break;
            // Downloads without autoplay; live streams and items that are not downloadable are
            // skipped.
            case 12:
            	if (playlist != null)
            	{
	            	AudioItem audioItem = playlist.getItem(idx);
			        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
			        {
			        	Intent cacheIntent;
			        	if (audioCacheService != null)
			        		audioCacheService.download(audioItem.uri);
			        	else
			        	{
			                cacheIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
			                cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
			                startService(cacheIntent);
			        	}
		            }
            	}
            	break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
            	if (playlist != null && audioCacheService != null)
            	{
	            	AudioItem audioItem = playlist.getItem(idx);
			        if (audioItem != null)
			        	audioCacheService.cancelDownload(audioItem.uri);
            	}
            	break;
            case 14:
            case 15:
            	playTrackAt(idx);
            	
            	String eventName = getEventName();
            	String activityTitle = getString(R.string.Audio178000_activity_title);
                String eventAction = "Play";
                String eventLabel = "Audio178000";
                Analytics.logEvent("Audio", eventAction, eventLabel);
                
            	break;
            // Pause applies only when the row is the current track of this playlist while it is
            // the service's playlist.
            case 16:
                if (audioService != null && playlist != null)
                {
                	boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                	boolean currentTrack = playlistActive && playlist.isCurrentIndex(idx);
                	if (playlistActive && currentTrack)
                	{
	                    audioService.startIndex = 0;
	                    audioService.setAutoResume(false);
	                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                    startService(startIntent);
                	}
                }
            	break;
            // Stop follows the same rule as pause: only the current track of the active playlist.
            case 17:
                if (audioService != null && playlist != null)
                {
                	boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                	boolean currentTrack = playlistActive && playlist.isCurrentIndex(idx);
                	if (playlistActive && currentTrack)
                	{
	                    audioService.startIndex = 0;
	                    audioService.setAutoResume(false);
	                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    startService(stopIntent);
                	}
                }
            	break;
            // For the current track of the active playlist the service seeks to 0; in both
            // branches the cached size of the row's item is set to 0 when the cache service is
            // bound. Example: another row with the cache bound only gets its size reset, and the
            // list redraws.
            case 18:
                if (audioService != null && playlist != null)
                {
                	boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                	boolean currentTrack = playlistActive && playlist.isCurrentIndex(idx);
                	boolean dataBaseChanged = false;
                	if (playlistActive && currentTrack)
                	{
	                    audioService.startIndex = 0;
	                    audioService.setAutoResume(false);
	                    audioService.seekTo(0);
	                    if (audioCacheService != null)
	                    	audioCacheService.setItemSize(playlist.getUri(idx), 0);
	                    dataBaseChanged = true;
                	}
                	else if (audioCacheService != null)
                	{
	                	audioCacheService.setItemSize(playlist.getUri(idx), 0);
	                    dataBaseChanged = true;
                	}
                	if (dataBaseChanged)
                	{
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null)
	                    	adapter.notifyDataSetChanged();
                	}
                }
            	break;
            // Removes the item from the cache, through the bound service or else through a DELETE
            // intent to it.
            case 19:
            	if (playlist != null)
            	{
            		AudioItem audioItem = playlist.getItem(idx);
            		if (audioItem != null)
            		{
            			if (audioCacheService != null)
            				audioCacheService.deleteItem(audioItem.uri);
            			else
            			{
    	                    Intent cacheIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    	                    cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
    	                    startService(cacheIntent);
            			}
            		}
            	}
            	break;
            default:
                return super.onContextItemSelected(xiMenuItem);
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, reads the autoplay request, then
     * obtains the playlist: built at once from resource arrays, or asked of the playlist manager,
     * whose result arrives through PlaylistManagerReceiver after onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(R.string.Audio178000_activity_title);
        
        // The stub and the inflated controls share the id R.id.music_controls, which applyColors
        // uses to find the controls layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its layout file.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        
        // Play and pause are kept in fields because updatePlayPauseButtons switches them often;
        // the others are only wired to this listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        
        // The layout must contain R.id.recycler; other methods use recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    boolean isGettingInfo = false;
        // Restores the dialog text, lookup state, title and menu flags that onSaveInstanceState
        // stored.
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	// A restored pending item means a lookup was running; the playlist then loads with max
        	// age 0 instead of 86400000.
        	if (pendingTrackInfoItem != null) isGettingInfo = true;
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); 
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        		setTrackTitle(statusText);
               
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not play the track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        
        // When the manager is already loading or expanding, no new request is made; its broadcast
        // delivers the playlist.
        if (!Audio178000_PlaylistManager.isLoadingOrExpanding(this))
        {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio178000_track_types,
                    R.array.Audio178000_track_files);
    		if (playlistExpandable)
    		{
    		    needRefreshAction = true;
 
    			// 86400000 ms is one day; with a lookup running or the info dialog open the max
    			// age is 0.
    			loadPlaylist(isGettingInfo || showingTrackInfo ? 0 : 86400000);
    		}
    		else
    		{
    			// A playlist that needs no expansion is built synchronously from the four resource
    			// arrays, with the same id, modes and owner class that expandPlaylist gives the
    			// manager.
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    			expander.id = "Audio178000/playlist_122";
    			Playlist.PlaylistExpander arrays = expander.addTracks(this, R.array.Audio178000_track_files,
    				R.array.Audio178000_track_titles, R.array.Audio178000_track_descriptions,
    				R.array.Audio178000_track_types);
    			arrays.expandMode = Playlist.ExpandMode.AUTOMATIC;
    			arrays.shuffleMode = getShuffleMode();
    			arrays.repeatMode = getRepeatMode();
    			arrays.ownerClass = getClass().getName();
    			playlist = arrays.build();

	        	refreshPlaylistView();
    		}
        }
        else
        {
	        // On recreation the saved flags are kept; only a fresh start works them out again from
	        // the arrays.
	        if (savedInstanceState == null)
	        {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio178000_track_types,
	        			R.array.Audio178000_track_files);
	        	needRefreshAction = playlistExpandable;
        	}
	        // The spinner is requested again; before the menu exists startRefreshAnimation only
	        // records the request.
	        if (Audio178000_PlaylistManager.isExpanding(this))
	        {
	    	    startRefreshAnimation();
	        }
        }
        
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
                
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	rotation = display.getRotation();
        }
        
        // -1 makes applyThemeColor take its colors from the toolbar theme.
        applyThemeColor(-1);
    }
    
    private int rotation = -1;

    /**
     * Dialog 2 shows track info; its OK button and cancel clear showingTrackInfo. Dialog 3 is the
     * progress dialog of a lookup; cancelling it cancels the task and removes the dialog, so the
     * next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                        	showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                        	showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        	pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins share as an action when shareInMenu is set, keeps refresh only when needRefreshAction
     * is set and replays a spinner requested before the menu existed; the result comes from the
     * base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu xiMenu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, xiMenu);
        
        if (shareInMenu)
        {
	        MenuItem item = xiMenu.findItem(R.id.share);
	        if (item != null)
	        {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (item != null)
	        	{
	        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		item.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
        }
        else
        	xiMenu.removeItem(R.id.share);
        
        if (needRefreshAction)
        {
        	refreshMenuItem = xiMenu.findItem(R.id.refresh);
        	if (startProgressWhenReady)
        		startRefreshAnimation();
        }
        else
        {
        	refreshMenuItem = null;
        	xiMenu.removeItem(R.id.refresh);
        }
        
        return super.createOptionsMenu(inflater, xiMenu);
    }

    /**
     * Cancels a running lookup and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy()
    {
    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingTrackInfoItem = null;
    	audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list scroll position and starts a new expansion; the shuffle entries apply
     * their mode but leave handled false, so the base class's answer is returned for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem xiMenuItem)
    {
    	boolean handled = false;
    	
        switch (xiMenuItem.getItemId())
        {
        	case R.id.refresh:
        	{
                saveScrollPosition();
                
            	expandPlaylist();
            	
            	String eventName = getEventName();
            	String activityTitle = getString(R.string.Audio178000_activity_title);
                String eventAction = "Refresh";
                String eventLabel = "Audio178000";
                Analytics.logEvent("Audio", eventAction, eventLabel);
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
        		break;
        	}
            case R.id.shuffle_mode_off:
            	applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
            	applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.repeat_mode_off:
            	// The repeat entries act only when a playlist exists.
            	if (playlist != null)
            	{
	            	applyRepeatMode(Playlist.RepeatMode.OFF, null);
	            	handled = true;
            	}
                break;

            case R.id.repeat_mode_single:
            	if (playlist != null)
            	{
	            	applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	            	handled = true;
            	}
                break;

            case R.id.repeat_mode_all:
            	if (playlist != null)
            	{
	            	applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	            	handled = true;
            	}
                break;
                
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text when it has a track, even one from another
            // playlist, adding the uri for remote items; without one it uses this playlist's
            // current item. Example: text "Track A" on a remote item gives the listening_to text
            // for "Track A", a space, then the uri.
            case R.id.share:
            {
                Intent shareIntent = null;
                
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack())
                {
                	String audioId = audioService.getNowPlayingText();
                    if (audioId != null && audioId.length() > 0 &&
                    		!audioId.equals(getString(R.string.no_track)))
                    {
                    	trackTitle = getString(R.string.listening_to, audioId);
                    }
			        AudioItem audioItem = audioService.getCurrentItem();
			        if (audioItem != null && audioItem.isRemote())
			        {
			        	if (trackTitle.length() > 0)
			        		trackTitle += " ";
			        	trackTitle += audioItem.uri;
			        }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
		        {
		            trackTitle = buildNowPlayingText(playlist.getCurrentItem());
		        }
		        // An empty text falls back to the listening_to string with the title AdGate
		        // returns for lastPlayedIndex.
		        if (trackTitle.length() == 0)
		        	trackTitle = getString(R.string.listening_to, AdGate.getTitle(this, lastPlayedIndex));
		        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
		        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
		        if (shareIntent != null)
		        	startActivity(shareIntent);
                handled = true;
                break;
            }
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track:
            {
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }
        
        return handled || super.onOptionsItemSelected(xiMenuItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        // The list scroll position is saved on every pause, and restored by refreshPlaylistView.
        saveScrollPosition();
        
        isRetaining = false;
    }

    /**
     * Called before each showing of a managed dialog: for 2 it fills the info view from the
     * trackInfo fields, for 3 it starts the lookup for pendingTrackInfoItem, so each showDialog(3)
     * starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2)
        {
        	if (showingTrackInfo && trackInfoView != null)
        	{
	        	// Set the title.
	            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (titleText != null)
	            	titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
	            		getString(R.string.track_has_no_title));
	            
	            
	            // Update the Artist field
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            // Each of the five sections follows one rule: a non-empty value shows its heading,
	            // divider and text; an empty or null value hides all three.
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	            {
	            	if (artistHeading != null)
	            		artistHeading.setVisibility(View.VISIBLE);
	            	if (artistLine != null)
	            		artistLine.setVisibility(View.VISIBLE);
	                if (artistText != null)
	                {
	                	artistText.setText(trackInfoArtist);
	                	artistText.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	            	if (artistHeading != null)
	            		artistHeading.setVisibility(View.GONE);
	            	if (artistLine != null)
	            		artistLine.setVisibility(View.GONE);
	                if (artistText != null)
	                	artistText.setVisibility(View.GONE);
	            }
	            
	            // Update the Album field
	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	            {
	            	if (albumHeading != null)
	            		albumHeading.setVisibility(View.VISIBLE);
	            	if (albumLine != null)
	            		albumLine.setVisibility(View.VISIBLE);
	                if (albumText != null)
	                {
	                	albumText.setText(trackInfoAlbum);
	                	albumText.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	            	if (albumHeading != null)
	            		albumHeading.setVisibility(View.GONE);
	            	if (albumLine != null)
	            		albumLine.setVisibility(View.GONE);
	                if (albumText != null)
	                	albumText.setVisibility(View.GONE);
	            }
	            
	            // Update the Year field
	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0)
	            {
	            	if (yearHeading != null)
	            		yearHeading.setVisibility(View.VISIBLE);
	            	if (yearLine != null)
	            		yearLine.setVisibility(View.VISIBLE);
	                if (yearText != null)
	                {
	                	yearText.setText(trackInfoYear);
	                	yearText.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	            	if (yearHeading != null)
	            		yearHeading.setVisibility(View.GONE);
	            	if (yearLine != null)
	            		yearLine.setVisibility(View.GONE);
	                if (yearText != null)
	                	yearText.setVisibility(View.GONE);
	            }
		                
	            // Update the ShoutCast fields
	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	            {
	            	if (shoutcastHeading != null)
	            		shoutcastHeading.setVisibility(View.VISIBLE);
	            	if (shoutcastLine != null)
	            		shoutcastLine.setVisibility(View.VISIBLE);
	                if (shoutcastText != null)
	                {
	                	shoutcastText.setText(trackInfoShoutcast);
	                	shoutcastText.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	            	if (shoutcastHeading != null)
	            		shoutcastHeading.setVisibility(View.GONE);
	            	if (shoutcastLine != null)
	            		shoutcastLine.setVisibility(View.GONE);
	                if (shoutcastText != null)
	                	shoutcastText.setVisibility(View.GONE);
	            }
	            
	            // Update the Description fields
	            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	            {
	            	if (descriptionHeading != null)
	            		descriptionHeading.setVisibility(View.VISIBLE);
	            	if (descriptionLine != null)
	            		descriptionLine.setVisibility(View.VISIBLE);
	                if (descriptionText != null)
	                {
	                	descriptionText.setText(trackInfoDescription);
	                	descriptionText.setVisibility(View.VISIBLE);
		        		// The scroll is posted so it runs after the new text has been laid out,
		        		// restoring the offset saved in onSaveInstanceState.
		        		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		        		if (scrollView != null)
		        			scrollView.post(new Runnable() {
		        				@Override
		        				public void run() {
		        					scrollView.scrollTo(0, Audio178000.this.trackInfoScrollY);
		        				}
		        			});
	                }
	            }
	            else
	            {
	            	if (descriptionHeading != null)
	            		descriptionHeading.setVisibility(View.GONE);
	            	if (descriptionLine != null)
	            		descriptionLine.setVisibility(View.GONE);
	                if (descriptionText != null)
	                	descriptionText.setVisibility(View.GONE);
	            }
        	}
        }
        
        else if (id == 3)
        {
        	final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
            	// Live streams use MetadataLoader, unless the uri is the one in lastBadHtml, in
            	// which case empty metadata is shown at once.
            	if (audioItem.type.isLiveStream())
            	{
            		if (isNewBadHtml(audioItem.uri))
            		{
                    	pendingTrackInfoItem = audioItem;
                        MetadataLoader task = new MetadataLoader(new TrackLoadListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
            		}
            		else
            			showTrackInfo(audioItem, TrackMetadata2.empty());
            	}
            	else
            	{
            		pendingTrackInfoItem = audioItem;
            		MetadataCallback handleInfo = new TrackInfoListener(this, audioItem);
            		// Assets are read through a file descriptor; other items are looked up from
            		// their uri by StreamInfoTask.
            		if (audioItem.isAsset())
            		{
		            	AssetInfoTask task = new AssetInfoTask(handleInfo);
		            	trackInfoTask = task;
		                try
		                {
		                    String filePath = audioItem.uri;
		                    String folder = playlist != null ? playlist.folder : null;
		                    // A playlist folder is put in front of the asset name; example: folder
		                    // "audio" and uri "a.mp3" open "audio/a.mp3".
		                    if (folder != null && !"".equals(folder))
		                    {
		                    	filePath = folder + "/" + filePath;
		                    }
		                    AssetFileDescriptor afd = getAssets().openFd(filePath);
		                    task.execute(new AssetFileDescriptor[]{afd});
		                }
		                catch (IOException e)
		                {
		                    e.printStackTrace();
		                    // When the asset cannot be opened, the lookup state is cleared and the
		                    // error task shows the item's own title and description.
		                    trackInfoTask = null;
		                	pendingTrackInfoItem = null;
		                	if (handler != null)
		                		handler.post(new TrackInfoErrorTask(this, audioItem));
		                }
            		}
            		else
            		{
		            	StreamInfoTask task = new StreamInfoTask(handleInfo);
		            	trackInfoTask = task;
		            	task.execute(new String[]{audioItem.uri});
            		}
            	}
            }
            else
            {
        		// With no pending item, the progress dialog is closed through a toast task and the
        		// failure is logged.
        		if (handler != null)
            		handler.post(new TrackInfoToastTask(this));
        		Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu xiMenu)
    {
        MenuItem item = null;
        SubMenu submenu = null;
        
        item = xiMenu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem(shuffleMode != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = xiMenu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(xiMenu);
    }
    
    /**
     * Request codes 1, 2 and 3 come from requestRingtonePermission and map to ringtone types 1, 2
     * and 4; pendingItemId holds the list position. The pending fields are cleared for every
     * request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
    		int[] grantResults)
    {
    	switch (requestCode)
    	{
    		case 1:
    			if (grantResults.length > 0) {
    				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				{
    					setAsRingtone(pendingItemId, 1);
    				} }
    			break;
    		case 2:
    			if (grantResults.length > 0) {
    				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				{
    					setAsRingtone(pendingItemId, 2);
    				} }
    			break;
    		case 3:
    			if (grantResults.length > 0) {
    				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				{
    					setAsRingtone(pendingItemId, 4);
    				} }
    			break;
    		default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
    	}
    	pendingRequestCode = -1;
    	pendingItemId = -1;
    }
    
    /**
     * For an expandable playlist, a manager status of EXPANDED starts a new expansion and SAVED
     * loads the saved file with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
        	AdManager.refresh();
	        	
        	PlaylistStatus status = Audio178000_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
    		{
    			expandPlaylist();
    		}
    		else if (status == PlaylistStatus.SAVED)
    		{
    			loadPlaylist(86400000);
    		}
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
    
    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance()
    {
    	isRetaining = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle xiState)
    {
        super.onSaveInstanceState(xiState);

        if (pendingTrackInfoItem != null)
        	xiState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        
        xiState.putString("LastBad7Html", lastBadHtml);

        xiState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                xiState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        xiState.putString("TrackInfoTitle", trackInfoTitle);
        xiState.putString("TrackInfoAlbum", trackInfoAlbum);
        xiState.putString("TrackInfoArtist", trackInfoArtist);
        xiState.putString("TrackInfoYear", trackInfoYear);
        xiState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        xiState.putString("TrackInfoDescription", trackInfoDescription);

        xiState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        xiState.putBoolean("NeedRefreshAction", needRefreshAction);

        xiState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        xiState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with its START action and the cache service, and registers the three
     * receivers once per start; onStop reverses each of these and sets the receivers to null so
     * the next start registers them again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested guards against a second bind while the first connection is still on its
        // way.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            iFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            	localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.belnorex.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.belnorex.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.belnorex.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.belnorex.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.belnorex.bible.king.james.Audio178000.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
        }
        
        // Runs before the connection callback, so it shows whatever audioService holds at this
        // moment; onServiceConnected refreshes again when the service arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and drops the cached title view and seek bar
     * so they are looked up afresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        if (playlistExpandable)
        {
	        if (!Audio178000_PlaylistManager.isSavingOrExpanding(this))
	        {
	        	savePlaylist();
	        }
        }
        
        if (cacheSyncTask != null)
        {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        stopBlinking();

        trackTitleView = null;
        progressBar = null;    
        
        stopRefreshAnimation();
    }
    
    @Override
	protected void onUserLeaveHint()
	{
	}
    
    /**
     * With -1 the primary color comes from the toolbar theme, and stays as it was when that theme
     * attribute does not resolve; the secondary color is derived from the primary through the
     * theme.
     */
    private void applyThemeColor(int xiColor)
    {
        if (xiColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                xiColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                primaryColor = xiColor;
            }
        }
        else
            primaryColor = xiColor;
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeRes), primaryColor);
        
        // Playback buttons and times take the primary color; shuffle and repeat take the secondary
        // one until updateShuffleIcon or updateRepeatIcon sets their state color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(primaryColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(primaryColor);
    }
    
    /**
     * Applies the mode to the service and to this playlist, updates the icon, stores it under
     * "REPEAT_MODE" with a synchronous commit and shows the message when there is one.
     */
    private void applyRepeatMode(Playlist.RepeatMode xiMode, String xiMessage)
	{
        if (audioService != null)
            audioService.setRepeatMode(xiMode);
        if (playlist != null)
        {
        	playlist.repeatMode = xiMode;
        }
        
        updateRepeatIcon(xiMode);
        	
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", xiMode.name());
                editor.commit();
            }
        }
        
        if (xiMessage != null && xiMessage.length() > 0)
        	showToast(xiMessage);
	}
    
    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color; for ALL_TRACKS the last setColorFilter call wins, so it ends in the primary
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode xiRepeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
        	int colorResId;
        	
        	switch (xiRepeatMode) {
        	case OFF:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorResId = secondaryColor;
            	break;
        	case ONE_TRACK:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorResId = primaryColor;
            	break;
        	case ALL_TRACKS:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorResId = primaryColor;
                break;
            default:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        		return;
        	}
            repeatIndicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Shuffles this playlist, then the service's playlist unless it already has the same order as
	 * this one, so a playlist shared by both sides is shuffled once.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode xiMode, String xiMessage)
	{
        if (playlist != null)
        {
        	playlist.shuffleMode = xiMode;
        	if (xiMode == Playlist.ShuffleMode.SHUFFLE)
        	{
        		playlist.shuffle();
        	}
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null)
        	servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
        	servicePlaylist.shuffleMode = xiMode;
        	if (xiMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
        	{
        		servicePlaylist.shuffle();
        	}

        }
        
        updateShuffleIcon(xiMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under "PLAYLIST_MODE", the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", xiMode.name());
                editor.commit();
            }
        }
        
        if (xiMessage != null && xiMessage.length() > 0)
        	showToast(xiMessage);
	}
    
    /**
     * SEQUENTIAL sets the shuffle icon in the secondary color; SHUFFLE keeps the current drawable
     * and tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode xiShuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
        	int colorResId;
        	
        	switch (xiShuffleMode) {
        	case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorResId = secondaryColor;
            	break;
        	case SHUFFLE:
                colorResId = primaryColor;
            	break;
            default:
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        		return;
        	}
        	shuffleIndicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands a new playlist to the service: when the service holds a different copy of the same
     * playlist, the service's current track is found in the new list and made current there, and
     * the service's player state is copied in.
     */
    private void applyPlaylist(Playlist xiPlaylist)
	{
    	if (audioService != null && xiPlaylist != null)
    	{
			Playlist service = audioService.getPlaylist();
    		if (service != null)
    		{
        		Playlist.prepare();
    			if (!service.matches(playlist))
    			{
    				// A service playlist that matches neither the current nor the new playlist
    				// stops the whole hand-over, and the service keeps its own.
    				if (!service.isSamePlaylist(xiPlaylist))
    					return;
    				// Carry the position in the old playlist over to the new one.
					int trackIndex = service.getCurrentIndex();
					// The old index is kept only if it still points at the service's current item;
					// otherwise the item is searched for by identity, then by uri. Example: index
					// 3 now holding another item leads to a search, and -1 leaves the index alone.
					if (trackIndex == -1 || !AudioItem.areSame(service.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackIndex = xiPlaylist.indexOf(audioItem);
							if (trackIndex == -1)
								trackIndex = xiPlaylist.indexOfUri(audioItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (xiPlaylist.isValidIndex(trackIndex))
					{
						xiPlaylist.setCurrentIndex(trackIndex);
					}
				}
    			xiPlaylist.playerState = audioService.getState();
    		}
    		audioService.setPlaylist(xiPlaylist);
    		audioService.startIndex = 0;
    	}
	}
	
	/**
	 * The same click listener serves OK and Cancel; it tells them apart by the button value it
	 * receives.
	 */
	private void showPermissionDialog(String xiMessage,
    		android.content.DialogInterface.OnClickListener xiOnClickListener,
    		android.content.DialogInterface.OnCancelListener xiOnCancelListener)
    {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(xiMessage)
			.setPositiveButton(android.R.string.ok, xiOnClickListener)
            .setNegativeButton(android.R.string.cancel, xiOnClickListener)
			.setOnCancelListener(xiOnCancelListener)
		    .create();
		dialog.show();  
    }
    
    /**
     * False for a null uri or the uri of the last failed live stream lookup.
     */
    private boolean isNewBadHtml(String xiUri)
    {
    	return xiUri != null && !xiUri.equals(lastBadHtml);
    }
    
    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings()
    {
    	boolean hasPermission = true;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			hasPermission = Settings.System.canWrite(this);
    	return hasPermission;
    }
    
    /**
     * Stores the request, then asks the user; OK opens the system write-settings screen for this
     * app's package with request code 50, and Cancel, any other button or dismissing clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int xiRequestCode,
    		final int xiItemId)
    {
    	pendingRequestCode = xiRequestCode;
    	pendingItemId = xiItemId;
        String message = getString(R.string.write_settings_permission_request);
    	showPermissionDialog(message,
    		new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface xiDialog, int xiWhich)
                {
                	switch (xiWhich)
                	{
                		case DialogInterface.BUTTON_POSITIVE:
                			{
                        		Intent statusIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        		statusIntent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                            	startActivityForResult(statusIntent, 50);
                    			break;
                			}
                		default:
                			{
                        		pendingRequestCode = -1;
                        		pendingItemId = -1;
                    			break;
                    		}
                	}
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface xiDialog)
                {
            		pendingRequestCode = -1;
            		pendingItemId = -1;
                }
            });
    }
    
    /**
     * With storage permission granted, the ringtone is set at once (group 1 to type 1, 2 to 2, 3
     * to 4) and the pending request cleared; otherwise the permission is requested under the group
     * as request code, after an explanation dialog when Android asks for one.
     */
    private void requestRingtonePermission(final int xiRequestCode,
    		final int xiItemId)
    {
    	pendingRequestCode = xiRequestCode;
    	pendingItemId = xiItemId;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) 
    	{
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    	        String message = getString(R.string.file_save_permission_request);
    	    	showPermissionDialog(message,
    	    		new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface xiDialog, int xiWhich)
    	                {
    	                	switch (xiWhich)
    	                	{
    		                	case DialogInterface.BUTTON_POSITIVE:
    		                		ActivityCompat.requestPermissions(Audio178000.this,
    		                    			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    		                    			pendingRequestCode);
    			                	break;
    		                	case DialogInterface.BUTTON_NEGATIVE:
    		                	default:
    		                		pendingRequestCode = -1;
    		                		pendingItemId = -1;
    			                	break;
    	                	}
    	                }
    	            },
    	            new DialogInterface.OnCancelListener() {
    	                public void onCancel(DialogInterface xiDialog)
    	                {
    	            		pendingRequestCode = -1;
    	            		pendingItemId = -1;
    	                }
    	            });
    		} else {
    	    	ActivityCompat.requestPermissions(this,
    	    			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    	    			xiRequestCode);
    		}
    	}
    	else {
    		switch (xiRequestCode)
    		{
    			case 1:
    				setAsRingtone(xiItemId, 1);
	    			break;
    			case 2:
    				setAsRingtone(xiItemId, 2);
	    			break;
    			case 3:
    				setAsRingtone(xiItemId, 4);
	    			break;
    		}
    		pendingRequestCode = -1;
    		pendingItemId = -1;
    	}
    }
    
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Accepts only the ringtone types 1, 2 and 4; passing a menu group such as 3 throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int xiRingtoneType) {
		String ringtoneTypeName;
		switch (xiRingtoneType) {
		case 1:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case 2:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case 4:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + xiRingtoneType);
		}
		return ringtoneTypeName;
	}
    
    /**
     * Checks mounted external storage, the playlist, a valid position, a non-live item and, for
     * type 1, a phone radio, then hands the item, folder and type to SetRingtoneService; each
     * failed check shows its own toast.
     */
    private void setAsRingtone(int xiItemId, int xiType)
    {
    	if (isExternalStorageMounted())
    	{
	        if (playlist != null)
	        {
	            AudioItem item = playlist.isValidIndex(xiItemId) ? playlist.getItem(xiItemId) : null;
	            if (item != null)
	            {
	            	if (!item.type.isLiveStream())
	            	{
			            if (hasTelephony() || xiType != 1)
			            {
				            Intent intent = new Intent(this, SetRingtoneService.class);
				            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
				            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", xiType);
				            startService(intent);
			            }
			            else
			            {
			            	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
		                    		Toast.LENGTH_LONG).show();
			            }
	            	}
					else
		            {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
									getRingtoneTypeName(xiType)),
		                    		Toast.LENGTH_LONG).show();
		            }
	            } else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    		Toast.LENGTH_LONG).show();
				}
	        }
	        else
	        {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
    	}
    	else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(xiType)), Toast.LENGTH_LONG).show();
    	}
    }
	
    /**
     * One Toast is reused, so quick repeated messages replace the text instead of queueing.
     */
    private void showToast(String xiMessage)
    {
        if (xiMessage != null && xiMessage.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(xiMessage);
                toast.show();
            }
        }
    }
	
    /**
     * The view is looked up once and then kept; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String xiTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(xiTime);
    }

    private void setTotalTime(String xiTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(xiTime);
    }
    
    /**
     * Moves this playlist's cursor, takes the item from the adapter and asks the service to play
     * that position, binding with the same intent if not yet bound; when the service is null only
     * the cursor moves.
     */
    private void playTrackAt(int xiPosition)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(xiPosition);
        }
            
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
        	audioItem = adapter.getItem(xiPosition);
        }
        
        if (audioItem != null)
        {
        	if (audioService != null)
        	{
	            audioService.setPlaylist(playlist);
	            audioService.startIndex = 0;
	            audioService.setAutoResume(false);
            
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", xiPosition);
	            startService(intent);
	            
	            // Cleared so the next setTrackTitle looks the title view up again.
	            trackTitleView = null;
	            
	            if (!serviceBound)
	            {
	                bindRequested = true;
	                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	            }
	            else
	            	refreshPlaybackUi();
        	}
        }
    }
    
    /**
     * statusText is updated even when the title view cannot be found, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(String xiText)
    {
    	statusText = xiText;
    	
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(xiText);
        }
    }
    
    /**
     * Rebuilds the seek bar, times, title and buttons from the service when this playlist is
     * active, and shows the idle no-track state otherwise; without a seek bar in the layout
     * nothing changes.
     */
    private void refreshPlaybackUi()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null && isCurrentPlaylistActive())
            {
                progressBar.setEnabled(true);
                
                if (audioService.hasTrack())
                {
                    progressBar.setMax(audioService.getDuration());
                    
                    // The title is replaced only when no title view is cached, no text is set or
                    // the no-track text shows, so an error message or chosen text stays.
                    if (trackTitleView == null || statusText == null ||
                    		statusText.equals(getString(R.string.no_track)))
                    	setTrackTitle(audioService.getNowPlayingText());
                    
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    progressBar.setProgress(0);
                }
    
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only on the active playlist; progress
                        // set by code does not seek back.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistActive())
                            	audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                
                boolean playbackActive = audioService.isPlaying();
                updatePlayPauseButtons(playbackActive);
            }
            else
            {
            	progressBar.setEnabled(false);
                progressBar.setProgress(0);
                
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                   adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Pause is visible only while playing on the active playlist, play otherwise, so one of the
     * two is visible at a time.
     */
    private void updatePlayPauseButtons(boolean xiPlaying)
    {
    	boolean show = xiPlaying && isCurrentPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }
    
    private void stopBlinking()
    {
        // Does nothing until the current-time view has been looked up by setCurrentTime.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The sync started by the cache connection; onStop cancels it and sets this to null.
     */
    CacheSyncTask cacheSyncTask;
    
    /**
     * Builds the listening_to text: title plus the non-empty artist, album and year in brackets,
     * then the uri for remote items; without a title the uri alone. Example: title "A", album "B",
     * year "Y" gives "A (B, Y)".
     */
    private String buildNowPlayingText(AudioItem xiAudioItem)
    {
		String nowPlayingText = "";
		if (xiAudioItem != null)
		{
			String title = xiAudioItem.title;
			if (title != null && title.length() > 0 )
			{
				String artist = xiAudioItem.artist;
				String album = xiAudioItem.album;
				String year = xiAudioItem.year;
				boolean haveArtistDetails = artist != null && artist.length() > 0;
				boolean haveAlbumDetails = album != null && album.length() > 0;
				boolean haveYearDetails = year != null && year.length() > 0;
				if (haveArtistDetails || haveAlbumDetails || haveYearDetails)
		        {
			        String details = title + " (";
			        if (haveArtistDetails)
			        {
				        details += artist;
				        if (haveAlbumDetails)
					        details += ", " + album;
				        if (haveYearDetails)
					        details += ", " + year;
			        }
			        else if (haveAlbumDetails)
			        {
				        details += album;
				        if (haveYearDetails)
					        details += ", " + year;
			        }
			        else if (haveYearDetails)
				        details += year;
			        title = details + ")";
		        } 
		        if (xiAudioItem.isRemote())
		        {
			        nowPlayingText = (title.length() > 0 ? title + " " : title) + xiAudioItem.uri;
		        }
		        else
		        	nowPlayingText = title;
			}
			else
			{
				String filePath = xiAudioItem.uri;
				if (filePath != null && filePath.length() > 0)
				{
					nowPlayingText = xiAudioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
    }
    
    /**
     * Shows live-stream info: the lookup state is cleared at once, and the posted work closes
     * dialog 3, builds title and listener lines, blanks artist, album and year and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem xiAudioItem, final TrackMetadata2 xiMetadata2)
    {
        trackInfoTask = null;
    	pendingTrackInfoItem = null;
    	if (handler != null)
    		handler.post(new Runnable() {
          		public final void run() {
		            removeDialog(3);
                    String shoutcastInfo = "";
                    String line = System.getProperty("line.separator");
                    if (xiMetadata2 != null && xiMetadata2 != TrackMetadata2.empty())
                    {
                    	// With a song title the item title comes first, then a blank line and the
                    	// song title. Example: item "T" and song "S" give T, two line separators,
                    	// S.
                    	trackInfoTitle = xiMetadata2.getSongTitle().length() > 0 ? xiAudioItem.title + line + line + xiMetadata2.getSongTitle() : xiAudioItem.title;
                        // A non-zero status reads as online, zero as offline; the listener and
                        // bitrate lines follow, one per line.
                        String shoutcastListenerMsg = xiMetadata2.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        shoutcastListenerMsg += line +
                                getString(R.string.metadata_current_listeners, xiMetadata2.currentListeners,
                                        xiMetadata2.uniqueListeners);
                        shoutcastListenerMsg += line +
                                getString(R.string.metadata_peak_listeners, xiMetadata2.peakListeners);
                        shoutcastListenerMsg += line +
                                getString(R.string.metadata_max_listeners, xiMetadata2.maxListeners);
                        shoutcastListenerMsg += line +
                                getString(R.string.metadata_bitrate, xiMetadata2.bitrate);
                        shoutcastInfo = shoutcastListenerMsg;
                    }
                    else
                    {
                    	trackInfoTitle = xiAudioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    trackInfoDescription = xiAudioItem.description;
                    
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(2);
                    
                    // isNewBadHtml is checked when the posted work runs, so the label reflects any
                    // failure recorded before that.
                    Analytics.logEvent("Audio", "Show Track Info",
                    	isNewBadHtml(xiAudioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
          		} });
    }
    
    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog is built afresh for the new info; onPrepareDialog fills its views.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Puts the info dialog back at the top for freshly loaded info.
     */
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE service call,
     * which writes it to Audio178000_playlist.json.
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.belnorex.bible.king.james.Audio178000.PlaylistManager.action.SAVE", null, this,
        		Audio178000_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178000_playlist.json");
        Audio178000_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    	
    }
    
    /**
     * Seeds the manager with a playlist carrying this screen's id, modes and owner class, then
     * passes the four array ids and the file name; with SAVE_AFTER_EXPANDING the manager saves the
     * result, which arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
    	Intent intent = new Intent("com.belnorex.bible.king.james.Audio178000.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        		Audio178000_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.id = "Audio178000/playlist_122";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        
    	Audio178000_PlaylistManager.setCurrentPlaylist(expander.build());
    	
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178000_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178000_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178000_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178000_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178000_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
    	startRefreshAnimation();
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand instead.
     */
    private void loadPlaylist(long xiMaxAgeInMs)
    {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178000.PlaylistManager.action.LOAD", null, this,
        		Audio178000_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178000_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", xiMaxAgeInMs);
        startService(intent);
    } 
    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the scroll
     * position, then carries out a pending autoplay once both the playlist and the service exist.
     */
    private void refreshPlaylistView()
    {
    	if (recyclerView == null) return;
        
        if (recyclerView.getAdapter() == null)
        {
        	recyclerView.setAdapter(new AudioListAdapter(
        			this, this, this, playlist,
        			R.layout.audio_list_row_audio178000));
        }
        else
        {
        	AudioListAdapter podcastAdapter = (AudioListAdapter) recyclerView.getAdapter();
        	if (podcastAdapter != null)
        	{
        		podcastAdapter.setPlaylist(playlist);
        	}
        }

        restoreScrollPosition();
            
    	if (playlist != null && audioService != null)
    	{
	    	if (autoPlayTrack >= 0)
	    	{
		    	boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
	            // Autoplay happens only when the service is stopped, or paused on another
	            // playlist; example: paused on this playlist gives false, and the request is
	            // dropped without playing.
	            boolean playing = audioService.isStopped() ||
	            	(audioService.isPaused() && !playlistActive);
	            if (playing)
	        	{
                	playTrackAt(autoPlayTrack);
	        	}
	            autoPlayTrack = -1;
	            autoPlayPending = false;
	    	}
	    	else if (autoPlayPending)
	    	{
		    	boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
	            boolean playing = audioService.isStopped() ||
	            	(audioService.isPaused() && !playlistActive);
	            if (playing)
	        	{
                	playTrackAt(0);
	        	}
	            autoPlayPending = false;
	    	}
    	}
    }
	
    /**
     * Holds shuffle and repeat modes; the list scroll position goes to the activity's own
     * preferences through getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The stored mode wins; the playlist, then the service, then SEQUENTIAL are used only when
     * loadShuffleMode returns null, which happens when no preferences are returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode defaultMode = loadShuffleMode();
    	if (defaultMode == null)
    	{
	        if (playlist != null)
	        {
	        	defaultMode = playlist.shuffleMode;
	        }
	        else if (audioService != null)
	        {
	            defaultMode = audioService.getShuffleMode();
	        }
	        else
	       		defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
        return defaultMode;
    }
    
    /**
     * Same order as getShuffleMode: stored mode first, then playlist, service and OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode defaultMode = loadRepeatMode();
    	if (defaultMode == null)
    	{
	        if (playlist != null)
	        {
	        	defaultMode = playlist.repeatMode;
	        }
	        else if (audioService != null)
	        {
	            defaultMode = audioService.getRepeatMode();
	        }
	        else
	       		defaultMode = Playlist.RepeatMode.OFF;
    	}
        return defaultMode;
    }
    
    /**
     * A missing key gives SEQUENTIAL; a stored string that is no ShuffleMode name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String key = "PLAYLIST_MODE";
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String storedValue =
                prefs.getString(key, defaultValue);
            mode = Playlist.ShuffleMode.valueOf(storedValue);
        }
        return mode;
	}
    
    /**
     * A missing key gives OFF; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String key = "REPEAT_MODE";
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String storedValue =
                prefs.getString(key, defaultValue);
            mode = Playlist.RepeatMode.valueOf(storedValue);
        }
        return mode;
	}
    
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // With nothing saved the list scrolls to position 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    private void saveScrollPosition()
    {
    	if (layoutManager != null)
    	{
			// The first fully visible row is stored; NO_POSITION, as in an empty list, is stored
			// as 0.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (first == RecyclerView.NO_POSITION)
	    		first = 0;
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
	            SharedPreferences.Editor ed = prefs.edit();
	            if (ed != null)
	            {
	                ed.putInt("listIndex", first);
	                
	                if (playlist != null)
	                {
		            	// Player state and current index are stored in the same commit as the
		            	// scroll position.
		            	ed.putString("playerState", playlist.playerState.name());
		            	ed.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                
	                ed.commit();
	            }
	        }
    	}
    }
	
    private boolean isCurrentPlaylistActive()
    {
    	// True only when both the service and this playlist exist and the service holds the same
    	// playlist.
    	return audioService != null && playlist != null && 
        		playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * The track to play once the service connects; -1 means none.
     */
    private int autoPlayTrack = -1;
    
    private boolean hasTelephony()
    {
    	 // A missing TelephonyManager counts as having telephony; only a phone type of NONE
    	 // returns false.
    	 TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	 return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Static nested class that passes MetadataLoader results for a live stream to showTrackInfo,
     * holding the activity and the item explicitly.
     */
    static final class TrackLoadListener 
    		implements MetadataLoader.ResultListener
    {
    	TrackLoadListener(
    			Audio178000 instance,
    			AudioItem item)
    	{
    		this.audio = instance;
    		this.item = item;
    	}

    	private final Audio178000	audio;

    	private final AudioItem	item;

    	@Override
    	public final void onResult(TrackMetadata2 metadata)
    	{
    		this.audio.showTrackInfo(this.item, metadata);
    	}

    	@Override
    	public final void onError(String errorMessage, int errorCode)
    	{
    		// Only error codes -3 and -1 record the stream's uri; any other error is dropped.
    		if (errorCode == -3 ||
    				errorCode == -1)
    			this.audio.lastBadHtml = this.item.uri;
    	}

    }

    /**
     * Receives metadata for a non-live item: closes dialog 3, clears the lookup, copies artist,
     * album and year or blanks them when null, and rebuilds and shows dialog 2.
     */
    static final class TrackInfoListener 
    		implements MetadataCallback
    {
    	TrackInfoListener(
    			Audio178000 instance,
    			AudioItem item)
    	{
    		this.audio = instance;
    		this.item = item;
    	}

    	private final Audio178000	audio;

    	private final AudioItem	item;

    	@Override
    	public final void onMetadata(TrackMetadata trackInfo)
    	{
    		this.audio.removeDialog(3);
    		this.audio.clearTrackInfo();
    		this.audio.trackInfoTitle = this.item.title;
    		if (trackInfo != null)
    		{
    			this.audio.trackInfoArtist = trackInfo.artist;
    			this.audio.trackInfoAlbum = trackInfo.album;
    			this.audio.trackInfoYear = trackInfo.year;
    		}
    		else
    		{
    			this.audio.trackInfoArtist = "";
    			this.audio.trackInfoAlbum = "";
    			this.audio.trackInfoYear = "";
    		}
    		this.audio.trackInfoShoutcast = "";
    		this.audio.trackInfoDescription = this.item.description;
    		// All fields are assigned before refreshTrackInfo runs, and dialog 2 is shown last.
    		this.audio.refreshTrackInfo();
    		this.audio.showingTrackInfo = true;
    		this.audio.prepareTrackInfoDialog();
    		this.audio.showDialog(2);
    		Analytics.trackEvent(
    				"Audio", 
    				"Show Track Info", 
    				"MediaMetadata");
    	}

    }

    /**
     * Posted when an asset cannot be opened; shows dialog 2 with the item's own title and
     * description and blank metadata.
     */
    static final class TrackInfoErrorTask
    		implements Runnable
    {
    	TrackInfoErrorTask(
    			Audio178000 instance,
    			AudioItem item)
    	{
    		this.audio = instance;
    		this.item = item;
    	}

    	private final Audio178000	audio;

    	private final AudioItem	item;

    	@Override
    	public final void run()
    	{
    		this.audio.removeDialog(3);
    		this.audio.clearTrackInfo();
    		this.audio.prepareTrackInfoDialog();
    		this.audio.trackInfoTitle = this.item.title;
    		this.audio.trackInfoArtist = "";
    		this.audio.trackInfoAlbum = "";
    		this.audio.trackInfoYear = "";
    		this.audio.trackInfoShoutcast = "";
    		this.audio.trackInfoDescription = this.item.description;
    		this.audio.refreshTrackInfo();
    		this.audio.showingTrackInfo = true;
    		this.audio.showDialog(2);
    		Analytics.trackEvent(
    				"Audio", 
    				"Show Track Info", 
    				"Error (AssetFileDescriptor)");
    	}

    }

    /**
     * Posted when no item is pending; closes dialog 3 and shows an error toast.
     */
    static final class TrackInfoToastTask
    		implements Runnable
    {
    	TrackInfoToastTask(Audio178000 instance)
    	{
    		this.audio = instance;
    	}

    	private final Audio178000	audio;

    	@Override
    	public final void run()
    	{
    		this.audio.removeDialog(3);
    		Toast.makeText(
    				this.audio, 
    				R.string.unable_to_get_track_info, 
    				Toast.LENGTH_LONG).show();
    	}

    }
}

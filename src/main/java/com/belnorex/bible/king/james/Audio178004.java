/*
 * Shows an audio playlist in a RecyclerView under a music control bar, and drives playback by
 * binding to AudioService and sending it action intents. It also binds AudioCacheService and runs
 * CacheSyncTask, which brings each track's cache flags and states in line with the files on disk
 * and with the service's current track. The playlist is either built on the spot from resource
 * arrays or, when expandable, loaded, expanded and saved through Audio178004_PlaylistManager,
 * whose results come back as local broadcasts. onStart creates the service bindings and the three
 * receivers and onStop removes them again, so every service-dependent field is checked for null
 * before use. The class also handles the track info dialogs, sets tracks as ringtone, notification
 * or alarm sound after permission steps, and keeps shuffle and repeat modes in preferences.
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

public class Audio178004 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	/**
	 * Dialog id for the track info dialog. It is built in onCreateDialog and filled in
	 * onPrepareDialog through the deprecated showDialog and removeDialog calls.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog id for the indeterminate progress dialog. Its onPrepareDialog case is also what
	 * starts the metadata fetch for pendingTrackInfoItem.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts the progress once the item is found, and the flag is kept across
	 * recreation in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu entry. When false, onCreateOptionsMenu removes the entry and
	 * refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It selects the
	 * load, expand and save paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistIsExpandable;
	/**
	 * One-shot request to play track 0. The service connection callback and refreshList clear it
	 * after acting on it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track info dialog is up. It is saved and restored so onPrepareDialog fills
	 * the recreated dialog, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private int backgroundColor;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
	 * the live view, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is saved as a parcelable, so a recreated activity
	 * shows the progress dialog again and restarts the fetch for the same item.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream URL in isNewHtml. A live stream whose URI equals this value skips the
	 * metadata task. Kept in the saved state under the key LastBad7Html.
	 */
	volatile String lastInvalidHtml;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private TrackInfoLoader itemLoader;
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int currentIndex = -1;
	/**
	 * Sound type of a pending set-as-sound request (1 ringtone, 2 notification, 3 alarm), kept
	 * while the permission dialogs run. A value of -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that goes with pendingRequestCode. Every path that finishes or abandons
	 * the permission flow resets it to -1.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast statusToast = null;
	/**
	 * Overwritten by applyThemeColors, which onCreate calls, before any icon is tinted.
	 */
	private int primaryTint = -536870913;
	private int secondaryTint = -536870913;
	/**
	 * True only between onServiceConnected and onStop or a disconnect. It is not the same as
	 * bindRequested.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind twice. onStop unbinds if either flag is set.
	 */
	private boolean bindRequested = false;
	/**
	 * The three sound flags and shareEnabled decide which entries onCreateItemContextMenu adds.
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Visibility the blink runnable applies to the current time on its next tick. The runnable
	 * flips it on every tick.
	 */
	private boolean timeVisible = false;
	private static boolean initialized = true;
	/**
	 * Shared by all instances because it is static. checkAccess asks it whether this activity may
	 * open.
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Created when the activity is constructed, so it posts to the main thread. Dialog work that
	 * follows a background fetch goes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read in onCreate. It stays -1 if no default display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, read only on a fresh start. The service
	 * connection or refreshList plays it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Blinks the current time while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
        	// When currentTimeView is still null the tick does nothing, so the blink only starts
        	// working after setCurrentTime has looked the view up. Because timeVisible starts
        	// false, the first tick hides the label and the second shows it.
        	if (currentTimeView != null) {
        		currentTimeView.setVisibility(timeVisible
        				? View.VISIBLE : View.INVISIBLE);
        		timeVisible = !timeVisible;
        	}
        }
    });

    /**
     * Runs once the playback service is bound. If the service already holds a non-empty playlist
     * that matches ours, the activity takes the service's instance so the rows show the real
     * current track. If the service holds nothing, it gets our playlist. If it holds a different
     * non-empty playlist, neither side changes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The service comes out of the binder's serviceRef. The checks below still allow for
        	// it being null.
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        	audioServiceBound = true;
        	refreshPlaybackState();
        	// A paused track found on reconnect starts the blinking time at once, so the paused
        	// look does not wait for the next state broadcast.
        	if (audioService != null && isPlaylistActive()
        			&& audioService.getState() == AudioService.PlaybackState.Paused) {
        		startTimeBlink();
        	}
        	if (playlist != null && audioService != null) {
        		Playlist playlist = audioService.getPlaylist();
        		if (playlist != null && playlist.size() != 0) {
        			// The service's instance replaces ours, so its current index and player state
        			// are shown. startIndex and auto resume are reset the same way every other
        			// hand-over in this class resets them.
        			if (Audio178004.this.playlist.matches(playlist)) {
        				Audio178004.this.playlist = playlist;
        				audioService.startIndex = 0;
        				audioService.setAutoResume(false);
        				AudioListAdapter adapter = (AudioListAdapter)
        						recyclerView.getAdapter();
        				if (adapter != null)
        					adapter.setPlaylist(playlist);
        			}
        		} else {
        			// A service with no playlist, or an empty one, receives ours as it is.
        			audioService.setPlaylist(Audio178004.this.playlist);
        			audioService.startIndex = 0;
        			audioService.setAutoResume(false);
        		}
        		// A launch track index wins over a general auto-play request. Both are cleared so
        		// playback starts only once, even if the service reconnects later.
        		if (autoPlayTrack >= 0) {
        			playTrack(autoPlayTrack);
        			autoPlayTrack = -1;
        			pendingAutoPlay = false;
        		} else if (pendingAutoPlay) {
        			playTrack(0);
        			pendingAutoPlay = false;
        		}
        	}
        	updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the flag is cleared. audioService keeps its old reference until onDestroy, so
        	// calls made after a disconnect still reach that object.
        	audioServiceBound = false;
        }
    };

    /**
     * Runs once the cache service is bound. It selects the shared cache file, passes the
     * per-activity file name to mergeAndDelete, and then starts a CacheSyncTask that checks every
     * track against disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio178004_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads all its state through this field, so it must be set before execute.
            cacheTask.activity = Audio178004.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // itemLoader is dropped together with the cache binding.
            itemLoader = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	// Runs every second on the seek bar's handler while playing. It reposts itself only
        	// when isPlaying is true, so it stops on its own after a pause or stop.
        	// refreshPlaybackState starts it again.
        	if (audioService != null) {
	        	if (seekBar != null) {
	    			int currentTime = audioService.getPosition();
	    			// When getPosition returns -1 the label shows 0:00 instead of a formatted
	    			// time.
	    			if (currentTime != -1) {
	    				seekBar.setProgress(currentTime);
	    				setCurrentTime(TimeFormatter.format(currentTime));
	    			} else {
	    				seekBar.setProgress(currentTime);
	    				setCurrentTime("0:00");
	    			}
		           	if (audioService.isPlaying()) {
		           		// After onStop sets seekBar to null, the next run fails the null check
		           		// above and the chain of posts ends.
		           		seekBar.postDelayed(progressUpdater, 1000L);
		           	}
	        	}
        	}
        }
    };

	/**
	 * Raw AsyncTask that checks, off the main thread, every playlist row against the cache service
	 * and, if bound, the audio service. doInBackground returns whether any flag or state changed,
	 * and onPostExecute redraws the list only in that case. onStop cancels it, and the loops check
	 * isCancelled after every item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio178004 activity;

        @Override
		protected final Object doInBackground(Object[] params) {
	        AudioService audioService = activity.audioService;
	        boolean changed = false;

	        // Without a playlist or a bound cache service nothing is checked, and the result is
	        // false.
	        if (activity.playlist != null && activity.cacheService != null) {
	    	    boolean cacheEnabled = CacheSettings.isCacheEnabled(),
	    	    		autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
	    	    if (audioService != null) {
	    	        // When our playlist is not the one playing, an empty placeholder item stands
	    	        // in for the current item, so the comparison below always has a target.
	    	        boolean playlistActive = activity.playlist.matches(audioService.getPlaylist());
	    	        AudioItem currentItem = (playlistActive ? audioService.getCurrentItem() :
	    	        		AudioItem.empty());
	    			int count = activity.playlist.size();
	    			// Null rows are skipped. Cancellation ends the walk between items, and the
	    			// changes made so far are kept.
	    			for (int i = 0; i < count && !isCancelled(); i++) {
	    				AudioItem item = activity.playlist.getItem(i);
	    				if (item == null) {
	    					continue;
	    				}
	    		        String url = item.uri;
	    		        boolean itemIsCurrent = item.isSameAs(currentItem);

	    		        // Cache item status
	    	            if (activity.cacheService.isAvailable(url)) {
	    			        CacheItem cacheItem = activity.cacheService.getItem(url);
	    				    // A row flagged as cached loses the flag when caching is off or its
	    				    // file has vanished. For example, with caching on and the file
	    				    // deleted, the flag is cleared and changed becomes true.
	    				    if (cacheItem.cached) {
	    					    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
	    						    // Cached file is gone or cache is off; clear cache flag
	    						    activity.cacheService.setItemFlag(url, false);
	    						    changed = true;
	    					    }
	    			        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    					    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
	   	        	    		    // Cache is on and file exists; mark as cached
	    	        	    	    activity.cacheService.setItemFlag(url, true);
	    	        	    	} else {
	    	        	    		// File no longer exists; mark as not downloaded
		        	    			activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
	    	        	    	}
	    					    changed = true;
	    			        }

	    			        // Cache state
	    				    CacheItem.CacheState state = cacheItem.state;
	   			        	// Queued items are downloaded only when auto download is on, and never
	   			        	// for a live stream or an item that is not downloadable.
	   			        	if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
	   			        		// Automatically download queued items if option is set
	    			        	if (item.isDownloadable() && !item.type.isLiveStream()) {
	    					    	activity.cacheService.download(item.uri);
	    			        	}
	   			        	} else if ((state == CacheItem.CacheState.PLAYING ||
	   			        			state == CacheItem.CacheState.STREAMING) &&
	   			        			(!playlistActive || !itemIsCurrent)) {
	   			    			activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
	   			        	}
	    	            }

	    	            // Current item
	    	            if (playlistActive && itemIsCurrent) {
	    			        if (audioService.isPlaying()) {
	    			        	if (audioService.isStreaming()) {
	    			        		activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
	    			        	} else {
	    			        		activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
	    			        	}
							    changed = true;
	    		    		} else if (audioService.isPaused()) {
		    					activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
		    					changed = true;
	    		    		}
	    	            }
	    		    }
	    	    } else {
	    			int count = activity.playlist.size();
	    			for (int i = 0; i < count && !isCancelled(); i++) {
	    				AudioItem item = activity.playlist.getItem(i);
	    				if (item == null) {
	    					continue;
	    				}
	    		        String url = item.uri;

	    		        // Cache item status
	    	            if (activity.cacheService.isAvailable(url)) {
	    			        CacheItem cacheItem = activity.cacheService.getItem(url);
	    				    if (cacheItem.cached) {
	        	        	    // A cached file that is still present needs no change, and
	        	        	    // continue keeps changed from being set.
	        	        	    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
	        						// Cached file is still there; no action needed
	        	        	    	continue;
	        	        	    }
	        	        	    // Cached file is gone or cache is off; clear cache flag
	       		    			activity.cacheService.setItemFlag(url, false);
	    		        	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	        	        	    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
	    		    	    	    // Cache is on; mark as cached
	        	        	    	activity.cacheService.setItemFlag(url, true);
	        	        	    } else {
	    	        	    		// File no longer exists; mark as not downloaded
		        	    			activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
	    	        	    	}
	    		        	} else
	    		        		continue;
		    			    changed = true;
	    	            }
	    		    }
	    	    }
	        } else if (activity.playlist != null) {
	        	AudioCacheService service = activity.cacheService;
	        }
	        return changed;
		}

		@Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
        	final Boolean changed = (Boolean)result;
        	// A cancelled task, or one that changed nothing, leaves the list alone. Otherwise
        	// every row is rebound, because any of them may have changed.
        	boolean postMessage = !isCancelled() && changed;
        	if (postMessage && activity.recyclerView != null) {
        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();
        	}
        }
	}

    @Override
    protected final void applyColors(int primaryColor, int secondaryColor) {
    	// A primary colour of -1 keeps the current control bar background. The secondary colour
    	// goes on to applyThemeColors, where -1 means resolve the tint from the toolbar theme.
    	if (primaryColor != -1) {
    		backgroundColor = primaryColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
        	if (ll != null) {
        		ll.setBackgroundColor(backgroundColor);
        	}
    	}

		applyThemeColors(secondaryColor);
    }

	/* ContextMenuListener implementation */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds a row's context menu. The group id names the action and the item id carries the
		// row position, and onContextItemSelected decodes both. Track info is offered only for a
		// real item. The ringtone entry also needs a phone radio, since hasTelephony must be true.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

    /* Overrides */
    @Override
	protected final String getActivityType() {
    	return "Audio";
    }

    @Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio178004_activity_title);
    }

    @Override
    protected final void setContentLayout() {
    	this.setContentView(R.layout.audio_main);
    }

    @Override
	public final String[] getActivityClasses() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected final boolean checkAccess() {
		// The result comes from the shared static adHelper.
		return adHelper.isEnabled(this, "none");
    }

	@Override
	public final void refreshAds() {
		// After the base refresh, the content ad is loaded again into its own layout slot.
		super.refreshAds();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up in this order: control bar, button listeners, list, restored state, launch
		// extras, playlist, then volume stream, ad, rotation and tints. refreshList and
		// loadPlaylist are reached only after the RecyclerView and its layout manager exist,
		// because both use them.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio178004_activity_title);

		// Music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The control bar is inflated from a ViewStub. With NO_ID the inflated root keeps the id
		// from its own layout. If inflation gives nothing, the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Both buttons are cached in fields because updatePlayPauseButtons switches their
		// visibility later.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// List
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when only the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Instance state
		boolean restoringTrackInfo;
		// restoringTrackInfo is true when the dialog was showing or a fetch was pending. It makes
		// the playlist load below pass a max age of 0 instead of the usual one.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title here means an error or now-playing text survives rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so rotating the screen does not play the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// Playlist
		if (!Audio178004_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio178004_track_types,
					R.array.Audio178004_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// On a normal fresh start the max age is 86400000 ms (24 hours). With a dialog
				// showing or being restored it is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Four parallel resource arrays (files, titles, descriptions, types) become one
				// playlist. Shuffle and repeat start from the saved preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio178004/playlist_126";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio178004_track_files,
						R.array.Audio178004_track_titles,
						R.array.Audio178004_track_descriptions,
						R.array.Audio178004_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClass = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// With no saved state, the flags would otherwise keep their defaults, so they are
			// worked out again from the resource arrays.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio178004_track_types, R.array.Audio178004_track_files);
			}
			// While the manager is still expanding, the refresh progress is shown. If the menu
			// does not exist yet, it is deferred through startProgressWhenReady.
			if (Audio178004_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// A value of -1 makes applyThemeColors take the primary tint from the toolbar theme's text
		// colour.
		applyThemeColors(-1);
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled, so its result does not arrive after the activity
		// is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    // Menu handling
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is pinned to the toolbar with its own icon, or removed when
		// shareMenuVisible is false. The refresh item is kept in refreshMenuItem so
		// startRefreshProgress and stopRefreshProgress can expand and collapse its action view.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
        			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Progress asked for before this menu existed starts now.
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Menu creation ends in the base class's createOptionsMenu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens and ticks the submenu entry that matches the saved mode.
		// For example, a saved shuffle mode of SHUFFLE ticks shuffle_mode_on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// Starts at repeat off, so any mode other than ONE_TRACK and ALL_TRACKS ticks the
				// off entry.
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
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
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Service binders
    @Override
	public void onStart() {
    	// Binds both services and registers the receivers for this visible period. onStop undoes
    	// each step.
    	super.onStart();

        // Get chosen stream type
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
		if (audioServiceBound == false && bindRequested == false) {
			bindRequested = true;
	    	Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START",
	    			null, this, AudioService.class);
			intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
	    	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
		// The cache service is bound only when not already bound. Its connection starts the cache
		// check.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Register a receiver for broadcasts from the audio playback service.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
	    			new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
	    	filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
		}

        // Register a receiver for broadcasts from the SetRingtone service.
		if (ringtoneReceiver == null) {
			IntentFilter filter =
	    			new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

        // Register a receiver for broadcasts from the playlist manager.
        if (playlistReceiver == null) {
	    	IntentFilter filter =
	    			new IntentFilter("com.belnorex.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.belnorex.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.belnorex.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.belnorex.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.belnorex.bible.king.james.Audio178004.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
		    	broadcastManager.registerReceiver(playlistReceiver, filter);
			}
        }

        // Refresh the UI
		refreshPlaybackState();
	}

    @Override
	public void onStop() {
    	// Saves an expandable playlist unless the manager is already saving or expanding, cancels
    	// the cache check, unbinds both services, unregisters the receivers, and drops the cached
    	// views.
    	super.onStop();

    	if (playlistIsExpandable &&
				!Audio178004_PlaylistManager.isSavingOrExpanding(this)) {
    		// Save playlist
			savePlaylist();
    	}

    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}

    	// Bindings and receivers
		if (audioServiceBound || bindRequested) {
    		// Unbinds even when only the request was made, since bindService has been called
    		// either way.
    		unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
    	}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		// The time label is made visible again, so it is not left hidden by the blink.
		resetTimeBlink();

    	// Clear interface references
		trackTitleView = null;
    	seekBar = null;
    	stopRefreshProgress();
    }

	@Override
	public void onPause() {
		super.onPause();
		// Stores the list scroll position so the next refreshList can restore it.
		saveListPosition();
    	retainingInstance = false;
    }

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
	protected void onRestart() {
		// When coming back, an expandable playlist follows the manager's status: EXPANDED expands
		// it again, and SAVED reloads the file with a max age of 24 hours.
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio178004_PlaylistManager
    				.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

    /* Instance state management */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is retained for a configuration change. onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the keys that onCreate reads back. The scroll offset is taken from the live
		// dialog only while it is showing. Otherwise the stored trackInfoScrollY is left out of
		// the bundle.
		super.onSaveInstanceState(outState);

		// Track info
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastInvalidHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView
					.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Miscellaneous
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

 	/* AudioItem context menu management */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position and the group id is the action. Groups 1 to 6 come from
		// onCreateItemContextMenu, and groups 11 to 19 are handled here as well. An id of -1, or
		// an unknown group, goes to the base class.
		final int position = item.getItemId();

		// Finish if no item position was selected
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			// Ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSet(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2:
			// Notification sound
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSet(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3:
			// Alarm sound
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSet(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4:
			// Share
			if (shareEnabled) {
				// The share text is built from the selected row, not the playing track. The intent
				// is started only when an item was found.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String nowPlaying = buildNowPlayingText(selectedItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to,
									AdGate.getTitle(this, currentIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								nowPlaying);
					} else {
						// Error - cannot get selected item
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					// Error - no playlist
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Only records the item and shows the progress dialog. The dialog's onPrepareDialog starts
		// the actual fetch.
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					pendingTrackInfoItem = selectedItem;
					this.showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;

		// Downloads a track and plays it when done. The play request is wrapped in a PendingIntent
		// whose request code comes from IdGenerator, so each request gets its own PendingIntent
		// instead of reusing an earlier one. A second PendingIntent lets the player reload the
		// saved playlist file.
		case 11:
			// Cache and play
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable()
						&& !selectedItem.type.isLiveStream()) {
					int tag = IdGenerator.next();
	            	Playlist currentPlaylist = playlist;
	    			final String title = selectedItem.title;
			    	Intent playPendingIntent = new Intent(
		        			"com.belnorex.bible.king.james.audio.action.PLAY",
		        			null, this, AudioService.class);
	    	        playPendingIntent.putExtra(
	    	        		"com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
	    	        playPendingIntent.putExtra(
	    	        		"com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
	    	        if (currentPlaylist != null) {
	    	        	playPendingIntent.putExtra(
	    	        			"com.belnorex.bible.king.james.extra.PLAYLIST_ID",
	    	        			currentPlaylist.id);
	    	        }
	    	        playPendingIntent.putExtra(
	    	    			"com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
	    	    			Audio178004_PlaylistManager.getActionPrefix());
	    	        if (title != null && !title.isEmpty())
	    	        	playPendingIntent.putExtra(
	    	        			"com.belnorex.bible.king.james.extra.TITLE", title);
	    	        Intent loadIntent = Audio178004_PlaylistManager
	    	        		.createLoadIntent(this, "Audio178004_playlist.json");
	    	        playPendingIntent.putExtra(
	    	    			"com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
	    	    			PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
	    	        PendingIntent pendingIntent = PendingIntent
	    	        		.getService(this, tag, playPendingIntent, 0);
	    	        if (pendingIntent != null) {
	    		    	// Cache the item, and auto start playing it with the pending intent
	    	        	if (cacheService != null) {
	    	        		cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
	    	        	} else {
	    	        		Intent cacheIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
	    	        				null, getApplicationContext(),
	    		    				AudioCacheService.class);
	    	        		cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI",
	    	        				selectedItem.uri);
	    	        		cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
	    	        		cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
	    	        		startService(cacheIntent);
	    	        	}
	    				getEventName();
	    				getString(R.string.Audio178004_activity_title);
	    				Analytics.trackEvent("Audio", "Play", "Audio178004");
	    			} else {
	    				// Error - could not start audio service
	    				Toast.makeText(this,
	    						R.string.error_unable_to_start_audio_service,
	    						Toast.LENGTH_LONG).show();
	    			}
	            }
			}
			break;

		// Download only, with autoplay off. Live streams and items that are not downloadable are
		// ignored.
		case 12:
			// Cache only
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable()
						&& !selectedItem.type.isLiveStream()) {
        			if (cacheService == null) {
	    		    	Intent cacheIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
	    		    			null, getApplicationContext(),
	    		    			AudioCacheService.class);
	    		    	cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI",
	    		    			selectedItem.uri);
	    		    	cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
	    		    	startService(cacheIntent);
        			} else {
        				cacheService.download(selectedItem.uri);
        			}
				}
			}
			break;

		// Cancelling needs the bound cache service. When it is not bound, the selection is
		// ignored.
		case 13:
			// Cancel download
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
	    		if (selectedItem != null) {
	    			cacheService.cancelDownload(selectedItem.uri);
	    		}
			}
			break;

		case 14:
		case 15:
			// Play
			playTrack(position);
			getEventName();
			getString(R.string.Audio178004_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio178004");
			break;

		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing. On any other row nothing happens.
		case 16:
			// Pause
    		if (audioService != null && playlist != null
    				&& playlist.matches(audioService.getPlaylist())
    				&& playlist.isCurrentIndex(position)) {
    			audioService.startIndex = 0;
    			audioService.setAutoResume(false);
    	    	Intent intent = new Intent(audioService.getPauseAction(), null, this,
    	    			audioService.getClass());
    			startService(intent);
    		}
			break;

		case 17:
			// Stop
    		if (audioService != null && playlist != null
    				&& playlist.matches(audioService.getPlaylist())
    				&& playlist.isCurrentIndex(position)) {
    			audioService.startIndex = 0;
    			audioService.setAutoResume(false);
    	    	Intent intent = new Intent(audioService.getStopAction(), null, this,
    	    			audioService.getClass());
    			startService(intent);
    		}
			break;

		// For the service's current track the service seeks to 0. For any row, when the cache
		// service is bound, its stored item size is set to 0. The list is redrawn only if one of
		// these happened.
		case 18:
			// Rewind
			boolean refreshList = false;
			if (audioService != null && playlist != null) {
    			boolean playlistActive = playlist.matches(audioService.getPlaylist());
    			boolean isCurrent = (playlistActive && playlist.isCurrentIndex(position));
				if (isCurrent) {
    				audioService.startIndex = 0;
    				audioService.setAutoResume(false);
    				audioService.seekTo(0);
    				if (cacheService != null) {
    					cacheService.setItemSize(playlist.getUri(position), 0);
    				}
    				refreshList = true;
				} else if (cacheService != null) {
	    			cacheService.setItemSize(playlist.getUri(position), 0);
	    			refreshList = true;
				}
    			if (refreshList) {
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
			break;

		// Deletes the cached copy, either through the bound service or by sending it a DELETE
		// intent.
		case 19:
			// Delete whatever is cached
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
        		if (selectedItem != null) {
        			if (cacheService == null) {
			    		Intent cacheIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE",
			    				null, getApplicationContext(),
			    				AudioCacheService.class);
			    		cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI",
			    				selectedItem.uri);
			    		startService(cacheIntent);
        			} else {
    			    	cacheService.deleteItem(selectedItem.uri);
        			}
    			}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// Every recognised group reports the selection as handled, even when its feature flag
		// turned the action off.
		return true;
    }

	/* Audiolist event handlers */
	@Override
	public final void onItemClick(int index) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getString(R.string.Audio178004_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio178004");
	}

    /* Control event handlers */
    @Override
	public void onClick(View view) {
		// Handles the control bar buttons. Play hands our playlist to the service and starts at
		// the playlist's current index, or 0 without a playlist. Previous and next go to the
		// service when our playlist is the active one, and otherwise only move the local cursor
		// and redraw the rows.
		if (view == null)
			return;
		int id = view.getId();
		Intent intent;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		int position;

		if (id == R.id.play) {
	    	if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
	        	intent = new Intent(audioService.getPlayAction(), null, this,
	        			audioService.getClass());
	        	position = 0;
	        	if (playlist != null) {
	        		position = playlist.getCurrentIndex();
	        	}
	        	intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
    			intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
	        	this.startService(intent);
	    		getEventName();
	    		getString(R.string.Audio178004_activity_title);
	    		Analytics.trackEvent("Audio", "Play", "Audio178004");
	    	}
		} else if (id == R.id.pause) {
	    	if (audioService != null) {
	        	intent = new Intent(audioService.getPauseAction(), null, this,
	        			audioService.getClass());
	    		this.startService(intent);
	    	}
		} else if (id == R.id.stop) {
	    	if (audioService != null) {
	        	intent = new Intent(audioService.getStopAction(), null, this,
	        			audioService.getClass());
	    		this.startService(intent);
	    	}
		} else if (id == R.id.prev) {
			if (isPlaylistActive()) {
	        	intent = new Intent(audioService.getPreviousAction(), null, this,
	        			audioService.getClass());
	        	startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
	        	intent = new Intent(audioService.getNextAction(), null, this,
	        			audioService.getClass());
    			startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
			shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Change the indicator
			repeatMode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
   	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// processed tells the base class whether the item was handled here. The shuffle entries
		// leave it false, so the base class also sees them.
		int id = item.getItemId();
       	Intent intent;
       	Playlist.ShuffleMode shuffleMode;
       	Playlist.RepeatMode repeatMode;
    	boolean processed = false;

    	if (id == R.id.share) {
			/* Share the currently-playing item */
        	String nowPlaying = "";
        	// With a track loaded, the text is the listening_to string filled with the service's
        	// now-playing title, followed by a space and the URI for a remote item. With no track,
        	// the playlist's current item is described instead. Empty text falls back to the
        	// listening_to string filled by AdGate.
        	if (audioService != null && audioService.hasTrack()) {
        		String title = audioService.getNowPlayingText();
        		if (title != null && title.length() > 0 &&
        				!title.equals(getString(R.string.no_track))) {
        			nowPlaying = getString(R.string.listening_to, title);
        		}
        		AudioItem audioItem = audioService.getCurrentItem();
        		if (audioItem != null && audioItem.isRemote()) {
        			if (nowPlaying.length() > 0)
        				nowPlaying += " ";
        			nowPlaying += audioItem.uri;
        		}
        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        	}
			if (nowPlaying.length() == 0) {
    			nowPlaying = getString(R.string.listening_to,
    					AdGate.getTitle(this, currentIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
    		processed = true;
    	} else if (id == R.id.refresh) {
			/* Check for updates */
	    	saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio178004_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio178004");
			Analytics.logEvent("Audio", "Refresh", null);
    		processed = true;
    	} else if (id == R.id.goto_current_track) {
    		// Only shows a toast. No scrolling happens.
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		processed = true;
    	} else if (id == R.id.shuffle_mode_off) {
    		/* Turn shuffle off */
    		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
    	} else if (id == R.id.shuffle_mode_on) {
    		/* Turn shuffle on */
    		shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
    	} else if (id == R.id.repeat_mode_off) {
    		/* Turn repeat off */
    		if (playlist != null) {
    			repeatMode = Playlist.RepeatMode.OFF;
    			setRepeatMode(repeatMode, null);
    			processed = true;
    		}
    	} else if (id == R.id.repeat_mode_single) {
    		/* Repeat the current track */
    		if (playlist != null) {
    			repeatMode = Playlist.RepeatMode.ONE_TRACK;
    			setRepeatMode(repeatMode, null);
    			processed = true;
    		}
    	} else if (id == R.id.repeat_mode_all) {
    		/* Repeat every track */
    		if (playlist != null) {
    			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    			setRepeatMode(repeatMode, null);
    			processed = true;
    		}
    	} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
	        			audioService.getClass());
				startService(intent);
			}
			processed = true;
       }

		return processed || super.onOptionsItemSelected(item);
	}

    /* Activity helper classes */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		"com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
        	}
		}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless our playlist is the one the service is playing, so another
     * playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
    		if (!isPlaylistActive())
    			return;

    		if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
        		String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
        		intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
        		// The STATE extra must be the exact name of a PlaybackState constant, because
        		// valueOf throws for anything else.
        		switch (AudioService.PlaybackState.valueOf(state)) {
        			// Preparing shows the pause button and resets the time to 0:00 before the
        			// first position arrives.
        			case Preparing:
						if (audioService != null) {
    						setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
        				resetTimeBlink();
        				if (seekBar != null) {
        					seekBar.setProgress(0);
        				}
        				setCurrentTime("0:00");
						break;
        			// Stopped clears the title, unless it already shows the no-track text.
        			case Stopped:
        				resetSeekBar();
						updatePlayPauseButtons(false);
        				resetTimeBlink();
        				if (statusText != null &&
        						!statusText.equals(getString(R.string.no_track)))
        					setTrackTitle("");
        				break;
        			// Playing rereads everything from the service, which also restarts the
        			// one-second updater.
        			case Playing:
        				refreshPlaybackState();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
        			// Paused shows the play button and starts the blinking time. Playing and
        			// Preparing stop the blink.
        			case Paused:
    					updatePlayPauseButtons(false);
    					startTimeBlink();
						break;
        			default:
        				break;
        		}
				// Every state change redraws all rows, so their play and cache icons follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
    		} else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
	        		int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(position);
    				setCurrentTime(TimeFormatter.format(position));
        		}
    		} else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// An empty title shows the no-track text. A new title while the service is stopped
	        	// and another text is showing becomes blank instead.
	        	String title = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
	        	if (title == null || title.length() == 0)
	        		title = getString(R.string.no_track);
	        	else if (audioService != null && audioService.getState() ==
	        			AudioService.PlaybackState.Stopped &&
	        			statusText != null &&
	        			!statusText.equals(getString(R.string.no_track)))
	        		title = "";
	        	setTrackTitle(title);
    		} else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
    		} else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
        		// Error text from the service replaces the title. A missing message leaves the
        		// title unchanged.
        		String errorMessage = intent
        				.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
        		if (errorMessage != null)
	        		setTrackTitle(errorMessage);
    		}
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED take the manager's current playlist.
     * NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING stops the refresh
     * progress. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.belnorex.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_LOADED"
        			.equals(action)) {
        		// Whether the service is playing our playlist is checked against the old playlist,
        		// before it is replaced. A service with no playlist counts as active.
        		boolean playlistActive = false;
        		if (audioService != null) {
        			if (audioService.getPlaylist() == null ||
        					audioService.getPlaylist().matches(playlist))
        				playlistActive = true;
        		}
        		// Remember playlist attributes not propagated through service
        		Playlist.RepeatMode repeat = getRepeatMode();
        		Playlist.ShuffleMode shuffle = getShuffleMode();
        		Playlist temp = Audio178004_PlaylistManager
        				.getCurrentPlaylist();
        		if (temp != null) {
        			playlist = temp;
        			playlist.repeatMode = repeat;
        			playlist.shuffleMode = shuffle;
        			syncServicePlaylist(playlist);
        			refreshList();
        			updateModeIcons();
        			// A freshly loaded playlist is saved straight back through the manager.
        			savePlaylist();
                	// When the service was on our old playlist, or had none, it gets the new one
                	// directly as well.
                	if (playlistActive) {
    	        		audioService.setPlaylist(playlist);
            			audioService.startIndex = 0;
                	}
            		refreshPlaybackState();
					// A paused track found after the reload starts the time blink without waiting
					// for a state broadcast.
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
        		}
    		} else if ("com.belnorex.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
    				.equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
    		} else if ("com.belnorex.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
    				.equals(action)) {
        		boolean playlistActive = false;
        		if (audioService != null) {
        			if (audioService.getPlaylist() == null ||
        					audioService.getPlaylist().matches(playlist))
        				playlistActive = true;
        		}
        		// Remember playlist attributes not propagated through service
        		Playlist.RepeatMode repeat = getRepeatMode();
        		Playlist.ShuffleMode shuffle = getShuffleMode();
        		Playlist temp = Audio178004_PlaylistManager
        				.getCurrentPlaylist();
        		if (temp != null) {
        			playlist = temp;
        			playlist.repeatMode = repeat;
        			playlist.shuffleMode = shuffle;
        			syncServicePlaylist(playlist);
        			refreshList();
        			updateModeIcons();
                	if (playlistActive) {
    	        		audioService.setPlaylist(playlist);
            			audioService.startIndex = 0;
                	}
        		}
        		// The expansion is over, so the refresh progress stops even when the manager
        		// returned no playlist.
        		stopRefreshProgress();
    		} else if (!"com.belnorex.bible.king.james.Audio178004.PlaylistManager.broadcast.PLAYLIST_SAVED"
    				.equals(action)
    				&& "com.belnorex.bible.king.james.Audio178004.PlaylistManager.broadcast.ERROR"
    				.equals(action)) {
        		final String status = intent.getStringExtra(
        				"com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
        		// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
        		// causes a reaction.
        		if (status != null) {
        			PlaylistStatus playlistStatus = PlaylistStatus
        					.valueOf(status);
        			switch (playlistStatus) {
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

	// Hand the newly loaded playlist to the service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The early return covers only a service that plays a different playlist altogether. A
		// service with no playlist receives the new one without a position move. For a service on
		// the same playlist, its current track is looked up in the new one: first by its old index
		// if that index still points at the playing item, then by identity, then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// For example, if the old index 3 still holds the playing item, the new
					// playlist is set to 3. If the item moved, indexOf might find it at 5. If
					// neither lookup finds it, the index stays -1 and is applied only if
					// isValidIndex accepts it.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Prefer identity match to URI match
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// Move current position from old to new playlist
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist also takes over the service's current playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/* Refresh service functions */
	private void startRefreshProgress() {
		// Expands the refresh item's action view. Before the menu exists, it only sets
		// startProgressWhenReady so onCreateOptionsMenu can do this later.
		boolean refreshMenuPending = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			refreshMenuPending = true;
		}
		startProgressWhenReady = refreshMenuPending;
	}

	private void stopRefreshProgress() {
		// Collapses the refresh action view, if any, and cancels a deferred start.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/* Player helpers */
    private void refreshPlaybackState() {
    	// Re-initialize the user interface
 		seekBar = (SeekBar)findViewById(R.id.seekbar);
       	if (seekBar != null) {
           	if (audioService != null && isPlaylistActive()) {
    			seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
        			seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached yet, or it shows nothing
					// or the no-track text, so an error message already showing stays. playTrack
					// clears trackTitleView to force a rewrite.
					if (trackTitleView == null ||
							statusText == null ||
	        				statusText.equals(getString(R.string.no_track)))
        				setTrackTitle(audioService.getNowPlayingText());
        			// Positions and durations are used as they come, both as seek bar values and
        			// as TimeFormatter input, so user seeks reach seekTo in the same units. A
        			// value of -1 for either one shows 0:00.
        			int currentTime = audioService.getPosition();
        			String currentTimeString = "0:00";
        			if (currentTime != -1) {
        				seekBar.setProgress(currentTime);
        				currentTimeString = TimeFormatter.format(currentTime);
        			} else {
        				seekBar.setProgress(0);
        			}
		            setCurrentTime(currentTimeString);
        			int totalTime = audioService.getDuration();
        			String totalTimeString = "0:00";
        			if (totalTime != -1)
        				totalTimeString = TimeFormatter.format(totalTime);
	           		setTotalTime(totalTimeString);
	           		// Starts the one-second updater only while playing. It stops itself when
	           		// playback stops.
	           		if (audioService.isPlaying()) {
			           	seekBar.postDelayed(progressUpdater, 1000L);
	           		}
				} else {
    				seekBar.setProgress(0);
				}
        		// A new listener is attached on every refresh, replacing the earlier one.
        		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            @Override
		            public void onProgressChanged(SeekBar seekBar, int progress,
		            		boolean fromUser) {
		            	// Only user drags count. They seek the service only while our playlist is
		            	// active, but the time label follows the thumb either way.
		            	if (fromUser && audioService != null) {
		    				if (isPlaylistActive()) {
		    					audioService.seekTo(progress);
		    				}
		            		String progressTime = TimeFormatter.format(progress);
		            		setCurrentTime(progressTime);
		            	}
		            }
		            @Override
		            public void onStartTrackingTouch(SeekBar seekBar) {
		            }
		            @Override
		            public void onStopTrackingTouch(SeekBar seekBar) {
		            }
		       });
	        	// Initialize the playback controls
           		updatePlayPauseButtons(audioService.isPlaying());
	    	} else {
    			// With no active service the bar is disabled and cleared, and the rows are redrawn
    			// so none still looks current.
    			seekBar.setEnabled(false);
    			seekBar.setProgress(0);
				updatePlayPauseButtons(false);
        		setCurrentTime("0:00");
        		setTotalTime("0:00");
        		setTrackTitle(getString(R.string.no_track));
        		resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
    	}
    }

	private void savePlaylist() {
		// Only the file name goes in the intent. The playlist is passed through the manager's
		// static setCurrentPlaylist just before the service starts.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio178004.PlaylistManager.action.SAVE",
				null, this, Audio178004_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
				"Audio178004_playlist.json");
		Audio178004_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void resetTimeBlink() {
		// Stops the blink and forces the time visible, so a label left hidden does not stay
		// hidden.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		// Starts blinking the current time.
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void resetSeekBar() {
		// Looks the seek bar up if needed, then puts it and the time label back to zero.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Redraws both mode indicators from the saved or fallback modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Title first, then artist, album and year in brackets separated by commas, then the URI for a
	 * remote item. For example, title T with artist Ar and year Y gives "T (Ar, Y)". Without a
	 * title, the URI alone is used. The result always goes through the listening_to string, even
	 * when it is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Build a text string which identifies the item
		String nowPlaying = "";
		if (audioItem != null) {
			// Required parameter
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				// Optional parameters
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Asks the manager to load the saved JSON playlist. maxFileAge goes in the MAX_AGE_MILLISECS
	 * extra. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxFileAge) {
		final Intent intent = new Intent("com.belnorex.bible.king.james.Audio178004.PlaylistManager.action.LOAD",
				null, this, Audio178004_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
				"Audio178004_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(intent);
	}

	/**
	 * Receives the result of a track info fetch. The task and pending item are cleared at once,
	 * and the dialog work is posted to the main thread, since this may be called off it.
	 */
	void loadTrackInfo(final AudioItem item,
			final TrackMetadata2 trackInfo) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (handler == null)
			return;

        handler.post(new Runnable() {
    		@Override
            public void run() {
            	removeDialog(DIALOG_GET_TRACK_INFO);
        		// Set the info strings
            	String shoutcast;
        		// Only real metadata counts. The empty instance is compared by reference, and then
        		// only the item's own title is shown.
        		if (trackInfo != null && trackInfo != TrackMetadata2.empty()) {
        			final String newLine = System.getProperty("line.separator");
        			// With a song title the dialog title becomes the item title, a blank line, and
        			// the song. For example, "Radio" and "Song" give "Radio", an empty line, then
        			// "Song".
        			trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
        					? item.title + newLine + newLine + trackInfo.getSongTitle() : item.title;
        			// The stream text has five lines: online or offline status, current and unique
        			// listeners, peak listeners, maximum listeners, and bitrate.
        			shoutcast = getString(trackInfo.status != 0
        							? R.string.metadata_status_online
        							: R.string.metadata_status_offline) + newLine +
            					getString(R.string.metadata_current_listeners,
            							trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
            					getString(R.string.metadata_peak_listeners,
            							trackInfo.peakListeners) + newLine +
            					getString(R.string.metadata_max_listeners,
            							trackInfo.maxListeners) + newLine +
            					getString(R.string.metadata_bitrate,
            							trackInfo.bitrate);
        		} else {
        			trackInfoTitle = item.title;
        			shoutcast = "";
        		}
        		trackInfoShoutcast = shoutcast;
    			// Artist, album and year are always blank here, so onPrepareDialog hides those
    			// three sections.
    			trackInfoArtist = "";
    			trackInfoAlbum = "";
    			trackInfoYear = "";
				trackInfoDescription = item.description;
    			trackInfoScrollY = 0;
        		// Show the track info
        		showingTrackInfo = true;
				Audio178004.this.showDialog(DIALOG_TRACK_INFO);
	       		// The event label depends on whether the item's URI passes isNewHtml.
	       		Analytics.logEvent("Audio", "Show Track Info", isNewHtml(item.uri)
	       				? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

	/**
	 * Ends the lookup: nothing runs or is pending any more.
	 */
	void clearTrackInfo() {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	void refreshTrackInfo() {
		// Puts the info dialog back at the top on its next prepare.
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is built afresh for the new info; onPrepareDialog fills its views.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_TRACK_INFO inflates the view into trackInfoView, which onPrepareDialog and
		// onSaveInstanceState read later. DIALOG_GET_TRACK_INFO is an indeterminate progress
		// dialog that cancels the fetch when dismissed with back.
		ProgressDialog dlg;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater
	                .inflate(R.layout.audio_track_info, null);

	        Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
	        		.setTitle(R.string.track_info_dialog_title)
	        		.setView(trackInfoView)
	        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        			@Override
	     	            public void onClick(DialogInterface dialog, int whichButton) {
							// Both OK and cancel clear showingTrackInfo, so the dialog is not
							// restored after rotation.
							showingTrackInfo = false;
	        		    }
	        		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
	                    }
	                })
	        		.create();

            return trackInfoDialog;
        case DIALOG_GET_TRACK_INFO:
        	// Create the progress dialog box to get the track info
            dlg = new ProgressDialog(this);
    		dlg.setMessage(getString(R.string.getting_track_info));
    		dlg.setIndeterminate(true);
    		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
    				// Cancelling only acts when a task is still running. The dialog is removed, so
    				// the next request builds a new one.
    				if (trackInfoTask != null) {
    					trackInfoTask.cancel(true);
    					trackInfoTask = null;
    					pendingTrackInfoItem = null;
    					removeDialog(DIALOG_GET_TRACK_INFO);
    				}
                }
            });
            return dlg;
		}
		return super.onCreateDialog(id);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the title and five sections, each a heading, a line and a text. A section is shown
		// only when its string is non-empty, and an empty title uses the no-title text.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// A dialog restored without the flag, or before the view exists, is left unfilled.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			TextView tv = (TextView)trackInfoView
	                .findViewById(R.id.title_text);
			if (tv != null) {
				tv.setText((trackInfoTitle != null &&
						trackInfoTitle.length() > 0) ? trackInfoTitle :
							this.getString(R.string.track_has_no_title));
			}
			View headingHeader, headingBar;
		   	TextView infoText;
			headingHeader = trackInfoView
	                .findViewById(R.id.artist_heading);
			headingBar = trackInfoView
	                .findViewById(R.id.artist_line);
			infoText = (TextView)trackInfoView
	                .findViewById(R.id.artist_text);
			if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0) {
				if (headingHeader != null)
					headingHeader
						.setVisibility(View.VISIBLE);
				if (headingBar != null)
					headingBar
						.setVisibility(View.VISIBLE);
				if (infoText != null) {
					infoText.setText(trackInfoArtist);
					infoText.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingHeader != null)
					headingHeader
						.setVisibility(View.GONE);
				if (headingBar != null)
					headingBar
						.setVisibility(View.GONE);
				if (infoText != null)
					infoText
						.setVisibility(View.GONE);
			}
			headingHeader = trackInfoView
	                .findViewById(R.id.album_heading);
			headingBar = trackInfoView
	                .findViewById(R.id.album_line);
			infoText = (TextView)trackInfoView
	                .findViewById(R.id.album_text);
			if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0) {
				if (headingHeader != null)
					headingHeader
						.setVisibility(View.VISIBLE);
				if (headingBar != null)
					headingBar
						.setVisibility(View.VISIBLE);
				if (infoText != null) {
					infoText.setText(trackInfoAlbum);
					infoText.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingHeader != null)
					headingHeader
						.setVisibility(View.GONE);
				if (headingBar != null)
					headingBar
						.setVisibility(View.GONE);
				if (infoText != null)
					infoText
						.setVisibility(View.GONE);
			}
			headingHeader = trackInfoView
	                .findViewById(R.id.year_heading);
			headingBar = trackInfoView
	                .findViewById(R.id.year_line);
			infoText = (TextView)trackInfoView
	                .findViewById(R.id.year_text);
			if (trackInfoYear != null &&
					trackInfoYear.length() > 0) {
				if (headingHeader != null)
					headingHeader
						.setVisibility(View.VISIBLE);
				if (headingBar != null)
					headingBar
						.setVisibility(View.VISIBLE);
				if (infoText != null) {
					infoText.setText(trackInfoYear);
					infoText.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingHeader != null)
					headingHeader
						.setVisibility(View.GONE);
				if (headingBar != null)
					headingBar
						.setVisibility(View.GONE);
				if (infoText != null)
					infoText
						.setVisibility(View.GONE);
			}
			headingHeader = trackInfoView
	                .findViewById(R.id.shoutcast_heading);
			headingBar = trackInfoView
	                .findViewById(R.id.shoutcast_line);
			infoText = (TextView)trackInfoView
	                .findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {
				if (headingHeader != null)
					headingHeader
						.setVisibility(View.VISIBLE);
				if (headingBar != null)
					headingBar
						.setVisibility(View.VISIBLE);
				if (infoText != null) {
					infoText.setText(trackInfoShoutcast);
					infoText.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingHeader != null)
					headingHeader
						.setVisibility(View.GONE);
				if (headingBar != null)
					headingBar
						.setVisibility(View.GONE);
				if (infoText != null)
					infoText
						.setVisibility(View.GONE);
			}
			headingHeader = trackInfoView
	                .findViewById(R.id.description_heading);
			headingBar = trackInfoView
	                .findViewById(R.id.description_line);
			infoText = (TextView)trackInfoView
	                .findViewById(R.id.description_text);
			if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0) {
				if (headingHeader != null)
					headingHeader
						.setVisibility(View.VISIBLE);
				if (headingBar != null)
					headingBar
						.setVisibility(View.VISIBLE);
				if (infoText != null) {
					infoText.setText(trackInfoDescription);
					infoText.setVisibility(View.VISIBLE);
					// Restore the scroll position
	    			final ScrollView scrollView = (ScrollView)trackInfoView
	    	                .findViewById(R.id.scrollview);
	    			if (scrollView != null) {
	    				// The scroll is posted so it runs after the new text has been laid out.
	    				// Scrolling earlier could be limited by the old content height.
	    				scrollView.post(new Runnable() {
	    						@Override
	    				    	public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
	    				    	}
	    					});
	    			}
				}
			} else {
				if (headingHeader != null)
					headingHeader
						.setVisibility(View.GONE);
				if (headingBar != null)
					headingBar
						.setVisibility(View.GONE);
				if (infoText != null)
					infoText
						.setVisibility(View.GONE);
			}
			break;

		case DIALOG_GET_TRACK_INFO:
			// Starts the fetch that fits the item. A null item posts the Audio178004$19 runnable
			// and logs an error. A live stream uses MetadataLoader unless its URI equals
			// lastInvalidHtml, in which case empty metadata is shown at once. An asset is read
			// through AssetInfoTask, and anything else through StreamInfoTask.
			final AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio178004$19(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				return;
			}

			if (item.type.isLiveStream()) {
				// Stream metadata
				if (isNewHtml(item.uri)) {
					// The task is stored so the progress dialog's cancel handler and onDestroy can
					// cancel it.
					this.pendingTrackInfoItem = item;
					MetadataLoader streamTask = new MetadataLoader(new Audio178004$16(this, item));
					this.trackInfoTask = streamTask;
					streamTask.execute(new String[] { item.uri });
					return;
				}
				loadTrackInfo(item, TrackMetadata2.empty());
				return;
			}

			this.pendingTrackInfoItem = item;
			MetadataCallback listener = new Audio178004$17(this, item);
			if (item.isAsset()) {
				AssetInfoTask asyncTask = new AssetInfoTask(listener);
		   		this.trackInfoTask = asyncTask;
				try {
			   		String url = item.uri;
					// The asset path gets the playlist folder as a prefix. For example, folder
					// "audio" and URI "a.mp3" give "audio/a.mp3". A null or empty folder uses the
					// URI alone.
					String playlistFolder = playlist != null ? playlist.folder : null;
					String assetFileName = playlistFolder != null
							&& !"".equals(playlistFolder)
							? (playlistFolder + "/" + url) : url;
		       		asyncTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
		       		return;
		   		} catch (IOException e) {
					e.printStackTrace();
					this.trackInfoTask = null;
					this.pendingTrackInfoItem = null;
					if (handler != null) {
						handler.post(new Audio178004$18(this, item));
					}
					return;
		   		}
		   	}
			StreamInfoTask urlTask = new StreamInfoTask(listener);
			this.trackInfoTask = urlTask;
			urlTask.execute(new String[] { item.uri });
			break;
		}
	}

    private boolean isNewHtml(String url) {
    	// True for any non-null URL that differs from lastInvalidHtml. While that field is null,
    	// every non-null URL passes.
    	return (url != null &&
    			!url.equals(lastInvalidHtml));
    }

    boolean isCachedFileAvailable(String fileName) {
    	// Called from CacheSyncTask's background thread. It needs a bound cache service and a
    	// non-empty name. The name is resolved to a path by the service and checked on disk.
    	return cacheService != null && fileName != null && fileName.length() > 0
    			&& new File(cacheService.getFilePath(fileName)).exists();
    }

	private void setTrackTitle(String value) {
    	// The text is stored even when no view is found, so onSaveInstanceState and the title
    	// checks still see it.
    	statusText = value;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(
					R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(value);
    }

	private void setCurrentTime(String value) {
    	// Views are looked up once and cached in fields. The text is dropped silently if the view
    	// is not in the layout.
    	if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById(
    				R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(value);
    }

	private void setTotalTime(String value) {
    	if (totalTimeView == null)
    		totalTimeView = (TextView)findViewById(
    				R.id.time_total);
    	if (totalTimeView != null)
    		totalTimeView.setText(value);
    }

   	private void requestStorageAndSet(int requestCode, int position) {
   		// Remembers the request, then either asks for storage permission or, if already granted,
   		// sets the sound and clears the pending request. The sound type itself is used as the
   		// permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to
   		// ringtone, notification and alarm.
   		pendingRequestCode = requestCode;
   		pendingItemIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
        			.shouldShowRequestPermissionRationale(this,
                    	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When Android advises a rationale, an explanation dialog comes first. OK then
				// asks for the permission, and Cancel or back drops the pending request.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                    case DialogInterface.BUTTON_POSITIVE:
		                        // Uses the stored pending code, which still holds the requestCode
		                        // passed in.
		                        ActivityCompat.requestPermissions(Audio178004.this, new String[]
		                        		{
		                        		Manifest.permission.WRITE_EXTERNAL_STORAGE
                               		}, Audio178004.this.pendingRequestCode);
		                        break;

		                    case DialogInterface.BUTTON_NEGATIVE:
		                    default:
			                	Audio178004.this.pendingRequestCode = -1;
			                	Audio178004.this.pendingItemIndex = -1;
		                    	break;
		                }
					}
		    	}, new DialogInterface.OnCancelListener() {
		    		@Override
		            public void onCancel(DialogInterface dialog) {
	                	Audio178004.this.pendingRequestCode = -1;
	                	Audio178004.this.pendingItemIndex = -1;
		    		}
				});
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                   		{
            			Manifest.permission.WRITE_EXTERNAL_STORAGE
                   		}, requestCode);
            }
        } else {
        	// Permission is already granted, so the sound is set now. Any code other than 1, 2 or
        	// 3 does nothing.
        	switch (requestCode) {
        	case 1:
        		setAsSound(position, RingtoneManager.TYPE_RINGTONE);
	        	break;
        	case 2:
        		setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
        	case 3:
        		setAsSound(position, RingtoneManager.TYPE_ALARM);
	        	break;
        	}

			// Permission was not requested, clear the pending request
			pendingRequestCode = -1;
			pendingItemIndex = -1;
        }
	}

   	private void requestWriteSettingsPermission(int requestCode, int position) {
   		// Remembers the request and explains why system settings access is needed. OK opens the
   		// system screen for this package with request code 50, and onActivityResult continues the
   		// flow. Cancel or back clears the pending request.
   		pendingRequestCode = requestCode;
   		pendingItemIndex = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
			    		Intent intent = new Intent(Settings
			    				.ACTION_MANAGE_WRITE_SETTINGS);
			    		intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
			    		startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
	                	Audio178004.this.pendingRequestCode = -1;
	                	Audio178004.this.pendingItemIndex = -1;
                    	break;
                }
			}
    	}, new DialogInterface.OnCancelListener() {
    		@Override
            public void onCancel(DialogInterface dialog) {
            	Audio178004.this.pendingRequestCode = -1;
            	Audio178004.this.pendingItemIndex = -1;
    		}
		});
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener dialogClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
    			.setMessage(message)
    			.setPositiveButton(android.R.string.ok, dialogClickListener)
    			.setNegativeButton(android.R.string.cancel, dialogClickListener)
    			.setOnCancelListener(cancelListener)
    			.create()
    			.show();
	}

	// After the request to modify system settings, check for success and set the sound
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The outcome is decided by asking canWriteSettings again, not by resultCode. On success
    	// the storage step runs for the remembered request. Otherwise the request is dropped.
    	switch (requestCode) {
	    	case 50:
		    	if (canWriteSettings()) {
		    		if (pendingRequestCode != -1 && pendingItemIndex != -1) {
		    			requestStorageAndSet(pendingRequestCode, pendingItemIndex);
		    		}
		    	} else {
		    		pendingRequestCode = -1;
		    		pendingItemIndex = -1;
		    	}
	    		break;
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }

	// After the storage permission request, check for success and set the sound
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Sets the remembered row as the matching sound only when the first result is granted.
    	// Whatever the result, the pending request is cleared afterwards.
    	switch (requestCode) {
	    	case 1:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
		        }
	    		break;

	    	case 2:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
	    		break;

	    	case 3:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
		        }
	    		break;

	    	default:
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    		break;
    	}
    	pendingRequestCode = -1;
    	pendingItemIndex = -1;
    }

	private void setAsSound(int position, int mode) {
	   	// Checks in order: external storage mounted, a valid item, not a live stream, and for a
	   	// ringtone a phone radio. Each failure shows its own toast. Only when all pass does
	   	// SetRingtoneService get the item, playlist folder and sound type.
	   	if (!isExternalStorageMounted()) {
	   		// Notify of failure
	    	String message = getString(R.string.unable_to_set_no_external_storage,
	    			getSoundTypeName(mode));
	        Toast toast =
	        		Toast.makeText(this,
	        		message, Toast.LENGTH_LONG);
	        toast.show();
	        return;
	   	}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
	       		audioItem = playlist.getItem(position);
			}
       		if (audioItem != null) {
           		if (audioItem.type.isLiveStream()) {
           			String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode));
        	        Toast toast =
        	        		Toast.makeText(this,
        	        				message,
        	        				Toast.LENGTH_LONG);
        	        toast.show();
           		} else {
           			if (!hasTelephony() && mode == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast =
                        		Toast.makeText(this,
                        				R.string.unable_to_set_ringtone_on_wifi,
                        				Toast.LENGTH_LONG);
                        toast.show();
           			} else {
	       				Intent intent = new Intent(this, SetRingtoneService.class);
	       				intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM",
	       						audioItem);
	       				intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER",
	       						playlist.folder);
	       				intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE",
	    						mode);
	       				startService(intent);
           			}
				}
           	} else {
           		// Error - cannot get selected item
           		Toast.makeText(this,
               			R.string.error_could_not_get_selected_item,
           				Toast.LENGTH_LONG).show();
           	}
        } else {
       		// Error - no playlist
       		Toast.makeText(this, R.string.error_no_playlist,
       				Toast.LENGTH_LONG).show();
       	}
	}

	private SharedPreferences getPrefs() {
		// Private preferences file for the shuffle and repeat modes. The list position lives in
		// the activity's own getPreferences file instead.
		return this.getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// With a preferences object, loadShuffleMode always returns a mode (SEQUENTIAL when
		// unset), so the playlist and service fallbacks apply only if getPrefs returns null.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		// Our playlist is reshuffled when SHUFFLE is chosen. The service's list is reshuffled only
		// when our playlist is missing or its order differs, so a list already in our order is not
		// shuffled a second time. The mode is then saved under PLAYLIST_MODE and committed at
		// once.
		if (playlist != null) {
			playlist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
	        		(playlist == null || !serviceList.hasSameOrder(playlist))) {
	        	serviceList.shuffle();
	        }
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
    	}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		// SHUFFLE uses the primary tint. SEQUENTIAL, and anything else through the default case,
		// puts back the plain shuffle icon with the secondary tint.
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int tintColor;
	    	switch (mode) {
	    	case SHUFFLE:
				tintColor = primaryTint;
	    		break;
	    	default:
	    	case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				tintColor = secondaryTint;
	    		break;
	    	}
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same order of checks as getShuffleMode. An unset preference gives OFF, so the fallbacks
		// apply only without a preferences object.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// The service is told first, then our playlist, the icon and the REPEAT_MODE preference,
		// and a toast is shown only for a non-empty message.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
    	}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		// ALL_TRACKS and ONE_TRACK use the primary tint with the repeat and repeat-one icons. OFF,
		// and anything else, uses the plain icon with the secondary tint. The colour filter at the
		// end decides the tint in every case.
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
	    	int tintColor;
	    	switch (mode) {
	    	case ALL_TRACKS:
				repeat.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
    			tintColor = primaryTint;
	    		break;
	    	case ONE_TRACK:
				repeat.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			tintColor = primaryTint;
	    		break;
	    	default:
	    	case OFF:
				repeat.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
	    		tintColor = secondaryTint;
	    		break;
	    	}
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
	}

   	private void updatePlayPauseButtons(boolean isPlaying) {
   		// Exactly one of the two buttons is visible. Pause shows only while playing from our own
   		// playlist, and play shows otherwise, including while another playlist plays.
   		boolean showPause = isPlaying && isPlaylistActive();
   		if (playButton == null) {
   			playButton = (ImageButton)findViewById(R.id.play);
   		}
   		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
   		if (pauseButton == null) {
   			pauseButton = (ImageButton)findViewById(R.id.pause);
   		}
   		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
   		}
    }

	private void applyThemeColors(int color) {
		// With -1 the primary tint is the text colour of the toolbar theme, if that theme
		// resolves. Otherwise the given colour is used. The secondary tint starts equal to the
		// primary one and is replaced by the theme's secondary text colour when the theme
		// resolves.
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				Context primaryColor = ThemeUtils.wrapTheme(this, themeId);
				primaryTint = ThemeUtils.getTextColor(primaryColor);
			}
		} else {
			primaryTint = color;
		}
        secondaryTint = primaryTint;
		int themeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			Context primaryColor = ThemeUtils.wrapTheme(this, themeId);
			secondaryTint = ThemeUtils.getSecondaryTextColor(primaryColor,
					primaryTint);
		}
		// The play, pause, previous and next icons and the title and time texts get the primary
		// tint. Shuffle and repeat get the secondary one, and updateShuffleIcon and
		// updateRepeatIcon later change them by mode.
		final ImageView play = (ImageView)this.
				findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryTint,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView)this.
				findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryTint,
					PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView)this
				.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryTint);
		}
		final TextView currentTime = (TextView)this
				.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryTint);
		}
		final ImageView prev = (ImageView)this.
				findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryTint,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView)this.
				findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryTint,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView)this.
				findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryTint,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView)this.
				findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryTint,
					PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView)this
				.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryTint);
		}
	}

	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its display name for the error toasts. For example,
		// TYPE_ALARM gives the alarm_sound string. Any other value throws
		// IllegalArgumentException.
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(
					String.valueOf(type)));
		}
		return getString(resId);
	}

    private boolean isPlaylistActive() {
		// True only when both the service and our playlist exist and the service's playlist
		// matches ours.
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.matches(audioService.getPlaylist())) {
					return true;
				}
			}
		}
		return false;
    }

	private static String getEventName() {
		// Builds "audio_event" from the lower-cased type and the suffix.
		return "Audio".toLowerCase() +
				getEventSuffix();
	}

	private static String getEventSuffix() {
		return "_event";
	}

	// Playlist
	private void expandPlaylist() {
		// Sends the manager an EXPAND request with the four resource array ids, the save file name
		// and save-after-expanding set. The starting playlist, with the same id and current modes,
		// goes through the static setCurrentPlaylist. Progress shows until a PLAYLIST_EXPANDED or
		// ERROR broadcast arrives.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio178004.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio178004_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.id = "Audio178004/playlist_126";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = this.getClass().getName();
		Playlist playlist = expander.build();
		Audio178004_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio178004_track_files);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio178004_track_titles);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio178004_track_descriptions);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio178004_track_types);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
				"Audio178004_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void refreshList() {
        // The adapter is created once and later only given the new playlist, then the saved scroll
        // position is restored. With a service, a launch track, or else a pending auto-play of
        // track 0, starts when the service is stopped, or paused on a different playlist.
        if (recyclerView == null)
        	return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
            		this, this, playlist, R.layout.audio_list_row_audio178004));
        } else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
        }
		restoreListPosition();
		if (playlist != null && audioService != null) {
    		if (autoPlayTrack >= 0) {
    			boolean playlistActive = playlist.matches(
    					audioService.getPlaylist());
    			// && binds tighter than ||, so this reads as stopped, or paused while not active.
    			// A paused track from our own playlist is not restarted.
    			if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
    				playTrack(autoPlayTrack);
    			}
    			autoPlayTrack = -1;
	    	} else {
	    		if (!pendingAutoPlay) {
	    			// Without a pending auto-play this returns early, and pendingAutoPlay stays
	    			// false.
	    			return;
	    		}
    			boolean playlistActive = playlist.matches(audioService.getPlaylist());
    			if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
    				playTrack(0);
    			}
	    	}
	    	pendingAutoPlay = false;
		}
    }

    private void playTrack(final int index) {
		// Moves the playlist cursor first, then takes the item from the adapter, so nothing plays
		// without an adapter or with an index outside it. The service gets our playlist and a PLAY
		// intent with the index.
		if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
		final AudioListAdapter adapter = (AudioListAdapter)recyclerView
    			.getAdapter();
    	AudioItem audioItem = null;
    	if (adapter != null) {
    		audioItem = adapter.getItem(index);
    	}
    	if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
    		Intent intent = new Intent(audioService.getPlayAction(), null,
    				this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
        	startService(intent);
        	// Clearing the cached title view makes the next refresh write the new track's title.
        	trackTitleView = null;
        	// If the service is not bound yet, the same PLAY intent is used to bind, and the
        	// refresh is left to onServiceConnected.
        	if (!audioServiceBound) {
        		bindRequested = true;
        		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        		// Refresh playback state will occur when service is connected
        		return;
        	}
        	refreshPlaybackState();
	    }
    }

    private void showToast(String message) {
    	// One Toast is reused, so quick taps replace its text instead of queuing several toasts.
    	if (message != null && message.length() > 0) {
	    	if (statusToast == null) {
	    		statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (statusToast != null) {
	    		statusToast.setText(message);
	    		statusToast.show();
		    }
    	}
    }

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs == null)
			return null;
		// The stored string must be a ShuffleMode constant name, because valueOf throws for
		// anything else. A missing key gives SEQUENTIAL.
		return Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs == null)
			return null;
		// Same rule for RepeatMode. A missing key gives OFF.
		return Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
	}

	private void restoreListPosition() {
		// Reads listIndex from the activity's own preferences, 0 when absent, and scrolls there.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		int index;
		if (layoutManager != null) {
			// The first fully visible row is stored. When none is fully visible, -1 is stored as
			// 0. With a playlist, its player state and current index are also written. Nothing is
			// saved without a layout manager.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					// Get first visible list index
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState",
								playlist.playerState.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M no runtime check exists, so settings access counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony() {
        // A device without a phone radio reports PHONE_TYPE_NONE and gives false. If no
        // TelephonyManager is returned, the answer is true.
        boolean result = true;
        TelephonyManager mgr = (TelephonyManager)this
        		.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
        	result = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
        return result;
	}

	private static boolean isExternalStorageMounted() {
		// Only the fully mounted state counts. Read-only or missing storage returns false.
		return Environment.MEDIA_MOUNTED.equals(
	    		Environment.getExternalStorageState());
	}
}

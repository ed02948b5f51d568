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

/**
 * Audio player screen for one playlist: builds or loads the playlist, keeps it in step with the
 * bound AudioService, and drives the controls, track info and ringtone, sharing and cache actions
 * from the list.
 */
public class Audio177945 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
	private static AndromoActivity.ActivityHelper adGate = new AndromoActivity.ActivityHelper();
	
	int currentTrackIndex = -1;
	
	// The colors for tinting the active and inactive controls
	private int shuffleActiveColor = -536870913;
	/**
	 * Both colors start with the same value; applyTheme replaces them.
	 */
	private int inactiveColor = -536870913;
	
	// Playlist-related
	private boolean playlistExpandable;            // If true, an automatically expandable playlist is used
	private Playlist playlist;                     // The current playlist, or null if no playlist has been created
	protected RecyclerView recyclerView;              // The view that holds the playlist
	protected LinearLayoutManager layoutManager;      // The layout manager for the RecyclerView, used to scroll to a position.
	
	// Audio-related
	private AudioService audioService;             // The audio service, or null of not bound to it
	private boolean serviceConnected = false;      // True if currently bound to the service
	private boolean bindingInProgress = false;     // True while a bind request is pending
	
	// Fields related to controls
	private TextView trackTitleView;               // The TextView object for showing the title of the track
	private ImageButton playButton;                // The play button
	private ImageButton pauseButton;               // The pause button
	private SeekBar seekBar;                       // The SeekBar showing track progress
	private TextView currentTimeView;              // The TextView showing the current time
	private TextView totalTimeView;                // The TextView showing the total time
	
	// Fields related to ringtones, alarms and sharing
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	
	// Fields related to blinking text
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current time between visible and invisible; blinkVisible only changes
	 * when the view exists.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Fields related to the refresh action bar button
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	// Fields related to track info
	boolean showingTrackInfo;
	
	private View trackInfoView;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	TrackInfoTask trackInfoTask;      // The task for getting track information, if currently being performed
	AudioItem pendingTrackInfoItem;  // The audio item that track info is to be loaded for
	
	/**
	 * Compared with a track's URI to skip lookups for a live stream already known to fail; kept
	 * across rotation.
	 */
	volatile String lastBadHtml;     // Last bad 7.html source for track info
	
	// The current tint color
	private int toolbarBackgroundColor;

	// Handler for posting to the main thread
	private final Handler handler = new Handler();
	
	private PlaylistCacheUpdater cacheTask;     // Cache update task, if any in progress
	private String statusText;
	
	// Fields for handling rotation and other configuration changes
	private boolean retainingInstance;             // True if using onRetainCustomNonConfigurationInstance
	private int lastRotation = -1;                 // The last rotation used
	
	// Request types for asking user permissions
	private int pendingRequestType = -1;           // The current permission request type
	/**
	 * -1 marks no pending permission request for either value.
	 */
	private int pendingTrackPosition = -1;         // The track position of the current permission request
	
	// Handle requests to autoplay when loading the track list, etc.
	private int pendingAutoPlayTrack = -1;
	/**
	 * Set when the first track should play once the playlist and service are both ready.
	 */
	private boolean autoPlayFirstPending;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service
			ServiceBinder serviceBinder = (ServiceBinder)service;
			// The binder carries a reference to the service instance, so the activity calls the
			// service directly rather than only through intents.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceConnected = true;
			
			// Update the controls
			updateControls();
			
			if ( (audioService != null) && isPlayingThisPlaylist() &&
				 (audioService.getState() == AudioService.PlaybackState.Paused) )
			{
				// Blink the time
				if (blinker != null)
					blinker.start();
			}
			
			// From here on the activity and the service share one Playlist object: either the
			// service's matching instance is adopted or this one is handed over.
			if ( (playlist != null) && (audioService != null) )
			{
				// See if there is a current playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is treated the same as none, so this activity's
				// playlist is pushed to the service.
				if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
				{
					// There is a current playlist. Use it if it matches this one
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Set the playlist to the current one
						playlist = servicePlaylist;
						// Resetting resumePosition and turning auto-resume off whenever the
						// playlist is taken over or pushed keeps a stale saved position from
						// applying to it.
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						
						// If there is a recycler view, inform it of the change
						AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
						if (audioListAdapter != null)
						{
							audioListAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// No current service playlist. Set it from this activity
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				
				// See if we should auto-play a track
				if (pendingAutoPlayTrack >= 0)
				{
					// A specific pending track wins over autoplay of the first item; both flags
					// are cleared so the autoplay happens at most once per request.
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayFirstPending = false;
				}
				else if (autoPlayFirstPending)
				{
					// Autoplay the first item
					playTrack(0);
					autoPlayFirstPending = false;
				}
			}
			
			// Update the shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			// The indicators are refreshed after binding because getShuffleMode and getRepeatMode
			// can fall back to the service's modes.
			updateRepeatIndicator(getRepeatMode());
		}
		
		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceConnected = false;
		}
	};
	
	
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private Playlist.PlaylistLoader playlistLoader;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			
			// Set the current cache file
			audioCacheService.setCurrentFile("audio_cache.dat");
			
			// Merge and delete the cache file with the module name at the beginning of the file name
			audioCacheService.mergeAndDelete("Audio177945_cache.dat");
			cacheTask = new PlaylistCacheUpdater();
			cacheTask.activity = Audio177945.this;
			cacheTask.execute();
		}
		
		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// The loader is dropped with the connection.
			playlistLoader = null;
		}
	};
	
	// Handle the playlist refresh action
	private void expandPlaylist()
	{
		// Start an intent to expand the playlist
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177945.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio177945_PlaylistManager.class);
		
		// Use a playlist expander to set up the parameters
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio177945/playlist_88";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// The built playlist is placed in the manager's static slot before the expand intent is
		// started; the intent carries only resource ids.
		Audio177945_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// Set the parameters as extras in the intent
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177945_track_files);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177945_track_titles);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177945_track_descriptions);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177945_track_types);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177945_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		// Start the service
		startService(intent);
		
		// Show the refresh icon in the options menu as an animation
		startRefreshAnimation();
	}
	
	// Ask the playlist manager to load the saved playlist if it is not older than the given age
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers
		// expandPlaylist.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177945.PlaylistManager.action.LOAD", null, this,
				Audio177945_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177945_playlist.json");
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	
	private void refreshList()
	{
		// Update the list to use the current playlist.
		if (recyclerView == null)
			return;
		
		// Create a playlist adapter in the recycler view if one does not exist
		// already
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177945));
		}
		else
		{
			// This will schedule the display to refresh properly
			AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
			if (audioListAdapter != null)
				audioListAdapter.setPlaylist(playlist);
		}
		
		// Restore the scroll position
		restoreListPosition();
		
		// Autoplay needs both a playlist and a bound service; otherwise the pending requests stay
		// set and onServiceConnected acts on them later.
		if ( (playlist != null) && (audioService != null) )
		{
			// See if we should try to autoplay the specific track
			if (pendingAutoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Play if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist) )
				{
					// A requested track is only started when the service is stopped, or paused on
					// a different playlist, so playback the user already has going is not
					// interrupted.
					playTrack(pendingAutoPlayTrack);
				}
				// The pending track is cleared even when it was not played, so a later refresh
				// does not replay the request.
				pendingAutoPlayTrack = -1;
			}
			// See if we should autoplay the first item
			else
			{
				// Returning here skips the final reset; autoPlayFirstPending is already false on
				// this path.
				if (!autoPlayFirstPending)
					return;
				
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Play if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist) )
				{
					playTrack(0);
				}
			}
			// Reached only after a pending track or a first-item autoplay was considered, so each
			// request is consumed once.
			autoPlayFirstPending = false;
		}
	}
	
	// Make the service use the given playlist, keeping its current track and state where possible
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Keeps the service on the same track and playback state when it switches to a reloaded or
		// re-expanded playlist.
		if ( (audioService != null) && (newPlaylist != null) )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// The static play order is synced before comparing or copying state between the
				// two playlists.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					// When the service is playing some unrelated playlist, it is left alone
					// entirely and is not given the new one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					
					// Find the service's current track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if the item at that index is
					// still the service's current item; otherwise the item is looked up again.
					if ( (trackIndex == -1) ||
						 !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// The current item is searched in the new playlist first by item, then
							// by URI, so a track whose other details changed on reload is still
							// found by its address.
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index
					// untouched.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The service's playback state is copied over so the list shows the same playing,
				// paused or stopped state after the swap.
				newPlaylist.playerState = audioService.getState();
			}
			// The new playlist is handed to the service even when the service had none before.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	// Whether the cached file with the given name exists
	private boolean cacheFileExists(String fileName)
	{
		// False when the cache service is unbound or the name is null or empty, so such items
		// count as having no streamed file.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	
	/**
	 * Background task that brings each playlist item's cache state in line with the cache files
	 * and with what the service is playing. doInBackground returns a Boolean telling onPostExecute
	 * whether the list needs redrawing.
	 */
	final class PlaylistCacheUpdater extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio177945 activity;
		
		/**
		 * Overridden with no body, so a cancelled task neither redraws the list nor reports
		 * anything.
		 */
		@Override protected final void onCancelled()
		{
		}
		
		@Override
		protected final Object doInBackground(Object [] params)
		{
			AudioService audioService = activity.audioService;
			boolean changed = false;
			
			// With no playlist or no bound cache service nothing is checked and false is returned.
			if ( (activity.playlist != null) && (activity.audioCacheService != null) )
			{
				// Get the online cache settings
				boolean onlineCacheEnabled = CacheSettings.isCacheEnabled();
				// The settings are read once per run, so a change made during the loop applies on
				// the next run.
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				int playlistSize;
				
				// See if there is an audio service
				if (audioService != null)
				{
					// See if this playlist is playing in the service
					boolean playlistIsActive = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					
					// Get the item currently being played or streamed using this activity's playlist
					AudioItem currentDataItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
					
					// Get the size of the playlist
					playlistSize = activity.playlist.size();
					
					// Set the status of each item in the cache
					for (int trackNumber = 0; (trackNumber < playlistSize) && !isCancelled(); trackNumber++)
					{
						// Get the audio item
						AudioItem audioItem = activity.playlist.getItem(trackNumber);
						
						// Ensure it is valid
						if (audioItem == null)
							continue;
						
						// Get its FROM URI
						String fromUri = audioItem.uri;
						
						// See if this item is the one to be playing or streaming
						boolean itemIsActive = audioItem.isSameAs(currentDataItem);
						
						// See if it is cached
						if (activity.audioCacheService.isAvailable(fromUri))
						{
							// Get the cache item
							CacheItem currentItem = activity.audioCacheService.getItem(fromUri);
							
							// An item cached from streaming falls back to the regular cache when
							// online caching is off or its streamed file is gone, and the list is
							// marked as changed.
							if (currentItem.cached)
							{
								// Switch to the regular cache if online caching is off or the streamed file is missing
								boolean streamingFileExists = onlineCacheEnabled && activity.cacheFileExists(currentItem.fileName);
								if (!streamingFileExists)
								{
									activity.audioCacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							}
							else if (currentItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Switch back to the online cache if the streamed file exists, otherwise mark
								// the item as not cached
								boolean streamingFileExists = onlineCacheEnabled && activity.cacheFileExists(currentItem.fileName);
								if (streamingFileExists)
								{
									activity.audioCacheService.setItemFlag(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							
							// Get the state after the updates above
							CacheItem.CacheState itemState = currentItem.state;
							
							// Auto-download only starts queued items that are online and not live
							// streams; everything else stays queued.
							if ( (autoDownloadEnabled) && (itemState == CacheItem.CacheState.QUEUED) )
							{
								// Download queued items that are online and not live streams
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.download(audioItem.uri);
								}
							}
							else if ( (itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING) )
							{
								// A cache entry still marked playing or streaming is reset to
								// stopped unless it is this playlist's item the service is on now.
								if ( !playlistIsActive || !itemIsActive )
								{
									// Set the item to a stopped state
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// The current playing or streaming item is marked with the proper state
						if (playlistIsActive && itemIsActive)
						{
							// The service's current item is marked streaming, playing or paused
							// whether or not it is cached.
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
							else if (audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
							}
							else
							{
								// When the service is neither playing nor paused, the current
								// item's cache state is left as it is and does not count as a
								// change.
								continue;
							}
							changed = true;
						}
					}
				}
				else
				{
					// Not connected to the service. Get the size of the playlist
					playlistSize = activity.playlist.size();
					
					// Set the status of each item in the cache if it is available
					for (int trackNumber = 0; (trackNumber < playlistSize) && !isCancelled(); trackNumber++)
					{
						// Get the audio item
						AudioItem audioItem = activity.playlist.getItem(trackNumber);
						
						// Ensure it is valid
						if (audioItem == null)
							continue;
						
						// Get its FROM URI
						String fromUri = audioItem.uri;
						
						// See if it is cached
						if (activity.audioCacheService.isAvailable(fromUri))
						{
							// Get the cache item
							CacheItem currentItem = activity.audioCacheService.getItem(fromUri);
							
							// Without the audio service only the online and downloaded switching
							// is done; no queued downloads are started and no playing states are
							// touched.
							if (currentItem.cached)
							{
								// Switch to the regular cache if online caching is off or the streamed file is missing
								boolean streamingFileExists = onlineCacheEnabled && activity.cacheFileExists(currentItem.fileName);
								if (!streamingFileExists)
								{
									activity.audioCacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							}
							else if (currentItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Switch back to the online cache if the streamed file exists, otherwise mark
								// the item as not cached
								boolean streamingFileExists = onlineCacheEnabled && activity.cacheFileExists(currentItem.fileName);
								if (streamingFileExists)
								{
									activity.audioCacheService.setItemFlag(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			
			// Boxed to Boolean by the Object return type, so the cast in onPostExecute never sees
			// null.
			return changed;
		}
		
		// Refresh the list if anything changed and the task was not cancelled
		@Override
		protected final void onPostExecute(Object oresult)
		{
			Boolean changed = (Boolean)oresult;
			
			// A cancelled task never touches the adapter, even if it finished its loop.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Applies playlist manager broadcasts to this activity; registered in onStart and unregistered
	 * in onStop, so it only runs while the activity is started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Determine the type of message
			String action = intent.getAction();
			
			// updateService is decided before the field is replaced, so it reflects whether the
			// service held no playlist or one matching the old playlist, not the newly loaded one.
			if ("com.belnorex.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Update the service only if it has no playlist or has this one
				boolean updateService = (audioService != null) &&
						( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist) );
				
				// Get the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are captured before the playlist field is replaced, because
				// getRepeatMode and getShuffleMode fall back to the current playlist's modes when
				// the preferences are unavailable.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio177945_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The loaded playlist replaces the activity's own, then takes the remembered
					// repeat and shuffle modes, so a load never changes the user's chosen modes.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Syncing runs before refreshList so any autoplay in refreshList sees the
					// service already holding this playlist and its current track.
					syncWithServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save the playlist
					savePlaylist();
					
					// Only done when the service had no playlist or had this one before the
					// reload, so a service busy with another playlist keeps it.
					if (updateService)
					{
						// Set the playlist in the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateControls();
					
					// After a reload the paused time blinks again, as it does after binding.
					if ( (audioService != null) && isPlayingThisPlaylist() &&
						( audioService.getState() == AudioService.PlaybackState.Paused ) )
					{
						// Blink the time
						if (blinker != null)
							blinker.start();
					}
				}
			}
			
			else if ("com.belnorex.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No playlist was loaded, so it needs to be expanded.
				expandPlaylist();
			}
			
			else if ("com.belnorex.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Update the service only if it has no playlist or has this one
				boolean updateService = (audioService != null) &&
						( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist) );
				
				// Get the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Unlike PLAYLIST_LOADED, this path does not save the playlist, and the refresh
				// animation is stopped even when the manager has no playlist to hand over.
				Playlist newPlaylist = Audio177945_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (updateService)
					{
						// Set the playlist in the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Stop showing the refresh indicator
				stopRefreshAnimation();
			}
			
			else if ("com.belnorex.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// A playlist was just saved.
			}
			
			else if ("com.belnorex.bible.king.james.Audio177945.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// An error happened while the service was working on a playlist.
				String status = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must be the name of a PlaylistStatus constant; valueOf
					// throws IllegalArgumentException for any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							// Stop showing the refresh indicator
							stopRefreshAnimation();
							break;
						
						default:
							break;
					}
				}
			}
		}
	}
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Both ringtone broadcasts are received and deliberately ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Determine the type of message
			String action = intent.getAction();
			
			// Setting the ringtone succeeded. No action is taken here.
			if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			
			// Setting the ringtone failed. No action is taken here.
			else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	// Class for handling broadcasts from the cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	// Handles broadcasts from the audio service
	private AudioServiceReceiver audioServiceReceiver;
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is dropped unless the service is using this activity's playlist, so
		 * another playlist's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Determine the broadcast type
			String action = intent.getAction();
			
			// Ignore if this broadcast is not for the current playlist.
			if (!isPlayingThisPlaylist())
				return;
			
			// State changed
			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the state of the player
				String stateString = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				// The player type is read and discarded.
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must be a PlaybackState constant name; valueOf throws on null or
				// on any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					case Preparing:
						// Display the title of the track that is now loading
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						// Show the pause button
						updatePlayPauseButtons(true);
						
						// Blinking is stopped on every state except Paused, which starts it.
						stopBlinking();
						
						// Set the seek bar to 0
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTime("0:00");
						break;
					
					// The seek bar is looked up again here because onStop forgets it.
					case Stopped:
						// Get the SeekBar if not already set
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						
						// Set the seek bar to 0
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTime("0:00");
						
						// Show the play button
						updatePlayPauseButtons(false);
						
						stopBlinking();
						
						// Set the status text to an empty string
						if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)) )
							setTrackTitle("");
						
						// The title is cleared only when it shows something other than the
						// no-track text, so that text stays visible.
						break;
					
					case Playing:
						// Update track info
						updateControls();
						
						// Show the pause button
						updatePlayPauseButtons(true);
						
						// Stop any blinking text
						stopBlinking();
						
						break;
					
					case Paused:
						// Show the play button
						updatePlayPauseButtons(false);
						
						// Blink the time
						if (blinker != null)
							blinker.start();
						
						break;
					
					default:
						break;
				}
				
				// If there is a recycler view, inform it of the state change
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			
			// Playback position changed
			else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are ignored while the seek bar is not known, such as between
				// onStop and the next updateControls.
				if (seekBar != null)
				{
					// Get the playback position
					int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
					
					// Update the SeekBar
					seekBar.setProgress(position);
					
					// Update the time elapsed text
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			
			// Now playing text changed
			else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
				
				// If the text is null or empty, display "no track"
				if ( (nowPlaying == null) || (nowPlaying.length() == 0) )
				{
					// Null and empty now-playing text are both shown as the no-track text.
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					// If the audio service is stopped and there was text previously displayed, display nothing.
					if ( ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) ) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track)) )
					{
						// Once stopped, new now-playing text blanks the title instead of showing
						// it, unless the no-track text is shown.
						nowPlaying = "";
					}
				}
				
				// Set the track title
				setTrackTitle(nowPlaying);
			}
			
			// Current track changed
			else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			
			// An error occurred.
			else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action))
			{
				// Display the message to the user
				String message = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
				
				// A null error message leaves the current title in place.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
	
	// Runnable intended to be scheduled repeatedly to update the seek bar and track
	// time with the current playback position. It will post itself again to run at a later time if needed.
	private Runnable progressUpdater = new Runnable()
	{
		// Reschedules itself every 1000 ms only while the service is playing, so it dies out by
		// itself on pause or stop.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Update the SeekBar
					int currentTime = audioService.getPosition();
					// A position of -1 has no time to show, so the time reads 0:00.
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					
					// If still playing, schedule to run again at the next interval
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	
	// Send an intent to play a specific item in the playlist.
	private void playTrack(int dataItemIndex)
	{
		// If a playlist is active, switch the current index to this
		if (playlist != null)
			playlist.setCurrentIndex(dataItemIndex);
		
		// Try to retrieve the audio item
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, not the playlist, so nothing is played until the list
		// has an adapter.
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(dataItemIndex) : null;
		
		// The playlist is pushed to the service before the play intent so TRACK_INDEX refers to
		// this playlist.
		if ( (audioItem != null) && (audioService != null) )
		{
			// Change the playlist. This will require re-copying it to the service.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			
			// Play the item
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// TRACK_INDEX is the data index within the playlist.
			intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", dataItemIndex);
			startService(intent);
			
			// Clear the title view so it is looked up again
			trackTitleView = null;
			
			// If not connected to the service, try it now
			if (!serviceConnected)
			{
				// If unbound, the same play intent is used to bind; updateControls then runs from
				// onServiceConnected.
				bindingInProgress = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			// Update track info
			updateControls();
		}
	}
	
	@Override
	public final void onItemClick(int audioItemIndex)
	{
		// Negative indexes from the adapter are ignored.
		if (audioItemIndex < 0)
			return;
		playTrack(audioItemIndex);
		
		// Send an analytics play event
		getEventName();
		// The event name and title are fetched but unused; only the trackEvent call has an effect.
		getString(R.string.Audio177945_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio177945");
	}
	
	private PlayerType playerType = PlayerType.STREAM;  // The type of player to use when playing
	
	private Toast toast = null;
	
	// Saves the current list position and playlist state.
	private void saveListState()
	{
		// Nothing is saved before the layout manager exists, which onCreate sets up.
		if (layoutManager != null)
		{
			// Get the first visible position
			int firstPositionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, position 0 is stored so restoreListPosition always has
			// a valid index.
			if (firstPositionIndex == RecyclerView.NO_POSITION)
				firstPositionIndex = 0;
			
			// Store the value in the preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Uses the activity's own preferences, separate from the file returned by
					// getPrefs that holds the shuffle and repeat modes.
					editor.putInt("listIndex", firstPositionIndex);
					
					// Also save the player state and the index of the current track
					if (playlist != null)
					{
						// The playback state is stored by enum name and the current index may be
						// -1 when no track is current.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	
	// Whether the service is currently using this activity's playlist
	private boolean isPlayingThisPlaylist()
	{
		// Matches by playlist identity, not by object, so a reloaded copy of the same playlist
		// still counts as this one.
		return ((audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	
	/**
	 * On Android 6 and later, the ringtone paths need permission to write system settings.
	 */
	private boolean canWriteSettings()
	{
		// Writing settings needs no special permission before Android 6
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A null manager counts as having telephony; otherwise any phone type other than 0 does.
		return ((tm == null) || (tm.getPhoneType() != 0));
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	
	@Override
	protected void onUserLeaveHint() {}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio177945_activity_title);
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}
	
	@Override
	protected final boolean checkAccess()
	{
		// adGate is static, so its state is shared by every instance of this activity.
		return adGate.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() { setContentView(R.layout.audio_main); }
	
	@Override
	public final String [] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected final void applyColors(int toolbarBackgroundColor, int themeColor)
	{
		// Use the current tint color
		if (toolbarBackgroundColor != -1)
		{
			// -1 means no color was supplied and the controls keep their current background.
			this.toolbarBackgroundColor = toolbarBackgroundColor;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarBackgroundColor);
		}
		
		// Apply the theme
		applyTheme(themeColor);
	}
	
	
	// Bind to the service and register the receivers
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Set the player type according to what the user prefers
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the service if not already bound
		if (!serviceConnected && !bindingInProgress)
		{
			// Set before bindService so a second onStart before the connection arrives does not
			// bind twice.
			bindingInProgress = true;
			Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
			// The START intent only binds; nothing is played until a play intent is sent.
			intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Register to receive audio service broadcasts
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null; onStop unregisters and
			// nulls them, so every start registers exactly once.
			IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// localBroadcastManager is set in onCreate, which always runs before onStart.
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		// Register to receive ringtone broadcasts
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		// Register to receive playlist manager broadcasts
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.belnorex.bible.king.james.Audio177945.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
		// Update controls
		updateControls();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// If this is a playlist that can be updated, save it now
		if (playlistExpandable && (!Audio177945_PlaylistManager.isSaving(this)))
			savePlaylist();
		
		// Cancel playlist cache updater, if any
		if (cacheTask != null)
		{
			// Cancelling with interruption; onPostExecute then skips the list update.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from the service if connected or connecting
		if (serviceConnected || bindingInProgress)
		{
			// Both flags are cleared so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindingInProgress = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		// Unregister to receive service broadcasts
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Unregister to receive ringtone broadcasts
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		// Unregister to receive playlist manager broadcasts
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Forget the views so they are looked up again
		trackTitleView = null;
		// Cleared because the views may be replaced before the next start; they are looked up
		// again on demand.
		seekBar = null;
		
		// Stop the refresh animation, if any active
		stopRefreshAnimation();
		// The blinking stops here; onServiceConnected starts it again while paused.
		stopBlinking();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		// Set again by onRetainCustomNonConfigurationInstance only when a configuration change
		// follows.
		retainingInstance = false;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	// Add the menu items to the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// If sharing is allowed, always show the share item with its icon. Otherwise remove it.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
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
		{
			menu.removeItem(R.id.share);
		}
		
		// Get the refresh menu item, if wanted. If not, remove it from the options.
		if (needRefreshAction)
		{
			// The item is kept so startRefreshAnimation can animate it later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts an animation requested before the menu existed, such as an expansion begun in
			// onCreate.
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			// With no refresh action, later animation requests are only recorded in
			// startProgressWhenReady.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return (super.createOptionsMenu(inflater, menu));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		
		// Check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// Repeat off is the default for any mode other than ONE_TRACK and ALL_TRACKS.
				int modeId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
				// The fields are filled from the trackInfo values, which showTrackInfo sets or
				// onCreate restores after rotation.
				if (showingTrackInfo && (trackInfoView != null) )
				{
					// Set the values of the views from the save instance state fields
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View artistHeading = ((View)trackInfoView.findViewById(R.id.artist_heading));
					View artistLine = ((View)trackInfoView.findViewById(R.id.artist_line));
					TextView artistText = ((TextView)trackInfoView.findViewById(R.id.artist_text));
					// Each optional section's heading, divider and text are hidden together when
					// its value is null or empty.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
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
					
					View albumHeading = ((View)trackInfoView.findViewById(R.id.album_heading));
					View albumLine = ((View)trackInfoView.findViewById(R.id.album_line));
					TextView albumText = ((TextView)trackInfoView.findViewById(R.id.album_text));
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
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
					
					View yearHeading = ((View)trackInfoView.findViewById(R.id.year_heading));
					View yearLine = ((View)trackInfoView.findViewById(R.id.year_line));
					TextView yearText = ((TextView)trackInfoView.findViewById(R.id.year_text));
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0) )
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
					
					View shoutcastHeading = ((View)trackInfoView.findViewById(R.id.shoutcast_heading));
					View shoutcastLine = ((View)trackInfoView.findViewById(R.id.shoutcast_line));
					TextView shoutcastText = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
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
					
					View descriptionHeading = ((View)trackInfoView.findViewById(R.id.description_heading));
					View descriptionLine = ((View)trackInfoView.findViewById(R.id.description_line));
					TextView descriptionText = ((TextView)trackInfoView.findViewById(R.id.description_text));
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// Restore the scroll position after the view has been laid out
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// Posted so scrolling happens after layout; before layout the scroll
							// view has no height to scroll within.
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Set the position of the view
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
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
				break;
			
			case DIALOG_GETTING_TRACK_INFO:
				// See if a track info task is needed
				final AudioItem tii = pendingTrackInfoItem;
				// The lookup task is started here rather than in onContextItemSelected, so a
				// dialog recreated after rotation starts it again from the restored
				// pendingTrackInfoItem.
				if (tii != null)
				{
					// Live streams get their info from the stream server
					if ( tii.type.isLiveStream() )
					{
						// A live stream whose URI equals lastBadHtml is not queried again and
						// shows empty metadata.
						if ( isDifferentFromLastBad(tii.uri) )
						{
							// Remember the item being looked up in case there is a rotation
							pendingTrackInfoItem = tii;
							
							MetadataLoader streamTask = new MetadataLoader(new TrackInfoLoadListener(this, tii));
							// Kept so cancelling the progress dialog or destroying the activity
							// can cancel it.
							trackInfoTask = streamTask;
							streamTask.execute(new String [] { tii.uri });
							return;
						}
						
						showTrackInfo(tii, TrackMetadata2.empty());
						return;
					}
					
					// Remember the item being looked up in case there is a rotation
					pendingTrackInfoItem = tii;
					
					// Every task type reports through showTrackInfo, which clears the task and
					// pending item and replaces the progress dialog with the info dialog.
					MetadataCallback listener = new TrackInfoMetadataCallback(this, tii);
					
					// Assets are read through a file descriptor
					if ( tii.isAsset() )
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							// Prefix the playlist folder, if any
							String assetName = tii.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "audio" and asset "a.mp3" give "audio/a.mp3"; a
							// null or empty folder leaves the name unchanged.
							String assetPath = ( (folder != null) && !"".equals(folder) ) ? folder + "/" + assetName : assetName;
							
							assetTask.execute(new AssetFileDescriptor [] { getAssets().openFd(assetPath) });
							return;
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							// Cleared before posting so a recreated dialog does not retry the
							// failed asset.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							// Dismiss the progress dialog and indicate that the track has no track info
							if (handler != null)
							{
								// Posted because the dialog is still being prepared; removing it
								// inside onPrepareDialog would act on it before it is shown.
								handler.post(new TrackInfoErrorRunnable(this, tii));
							}
							return;
						}
					}
					
					// Any item that is neither a live stream nor an asset is read by URI as a
					// file.
					StreamInfoTask fileTask = new StreamInfoTask(listener);
					trackInfoTask = fileTask;
					fileTask.execute(new String [] { tii.uri });
					return;
				}
				
				// Dismiss the getting track info dialog
				if (handler != null)
				{
					// With no pending item there is nothing to load, so the progress dialog is
					// removed on the next loop turn.
					handler.post(new TrackInfoNotFoundRunnable(this));
				}
				
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
			
			default:
				break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
				// Inflate the dialog layout
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept so onPrepareDialog and onSaveInstanceState can reach the scroll view and
				// text fields.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				Dialog trackInfoDialog =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int button)
									{
										// Both dismissing and cancelling clear the flag, so the
										// dialog is not restored after rotation.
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
				dialog = trackInfoDialog;
				break;
			
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel and set to null, and remove track info
						if (trackInfoTask != null)
						{
							// Cancelling the dialog cancels the lookup and forgets the item;
							// without a task the dialog just closes.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	// Show a message
	private void showToast(String message)
	{
		if ( (message != null) && (message.length() > 0) )
		{
			// One Toast is reused, so a new message replaces the one showing instead of queueing
			// behind it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	
	// Handle the option selected
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the list position and the group id carries the action, as set in
		// onCreateContextMenu; an id of -1 goes to the superclass.
		boolean itemHandled = true;
		int position;
		
		// Get the position
		if ((position = item.getItemId()) == -1)
			return (super.onContextItemSelected(item));
		
		// Get the type of item here. It is the group id.
		switch (item.getGroupId())
		{
			// Track info
			case 6:
			{
				// Only sets the item and opens the progress dialog; onPrepareDialog starts the
				// lookup.
				if (playlist != null)
				{
					// Get the track info that goes with this item
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;
						
						// Show the progress dialog. The task for getting track info will
						// be run from onPrepareDialog().
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			
			
			// Set the ringtone if possible.
			case 1:   // Ringtone
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						// Group ids 1, 2 and 3 are passed through as the request type; the
						// write-settings check comes before the storage permission.
						setRingtoneOrRequestPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			
			
			// Set the notification sound if possible.
			case 2:   // Notification Sound
			{
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneOrRequestPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			
			
			// Set the alarm sound
			case 3:   // Alarm Sound
			{
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneOrRequestPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			
			
			// Share the track
			case 4:   // Share
			{
				if (shareAllowed)
				{
					
					Intent shareIntent = null;
					
					// Get the item that was selected
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Start with the song description
							String description = describeItem(audioItem);
							// An item with no description falls back to a title from AdGate.
							String shareText = (description.length() == 0)
									? getString(R.string.listening_to, AdGate.getTitle(this, currentTrackIndex))
									: description;
							
							// Say what you are listening to
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					
					// Start the activity
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			}
			
			// Play
			case 14:            // Normal
			case 15:            // Indented
			{
				playTrack(position);
				
				// Send an analytics play event
				getEventName();
				getString(R.string.Audio177945_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio177945");
				break;
			}
			
			// Pause active stream
			case 16:
			{
				// Pause and stop act only on the item the service is on in this playlist.
				if ( (audioService != null) && (playlist != null) &&
					 (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) )
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			
			// Stop active stream
			case 17:
			{
				if ( (audioService != null) && (playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) )
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			
			// Stop active stream and reset its cache size
			case 18:
			{
				if ( (audioService != null) && (playlist != null) )
				{
					boolean updateList = false;
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
					{
						// The item is the current one, so stop the service first
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						// The current item is sought back to 0 before its cache size is reset to
						// 0.
						audioService.seekTo(0);
						
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						
						updateList = true;
					}
					else if (audioCacheService != null)
					{
						// The item is not the current item, so just update the cache.
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						
						updateList = true;
					}
					
					// Make the list update to the current state.
					if (updateList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			
			// Download to cache and play when done
			case 11:
			{
				if (playlist != null)
				{
					// Get the item
					AudioItem audioItem = playlist.getItem(position);
					
					// Download to cache if it is online and not a live stream
					if ( (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
					{
						// The play intent and the load intent each get their own request code from
						// IdGenerator, so their PendingIntents stay separate rather than one
						// replacing the other.
						int cacheIntentRequestCode = IdGenerator.next();
						
						// Create a play intent to be run when the download is complete
						String title = audioItem.title;
						Intent streamIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
						streamIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
						streamIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							streamIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
						streamIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
								Audio177945_PlaylistManager.getActionPrefix());
						if ( (title != null) && !title.isEmpty() )
							streamIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
						
						// Create a pending intent for loading the saved playlist
						Intent loadIntent = Audio177945_PlaylistManager.createLoadIntent(this, "Audio177945_playlist.json");
						streamIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						// When the download finishes, this intent plays the downloaded track in
						// the service, and the load intent lets the playlist be reloaded from the
						// saved file if needed.
						PendingIntent contentIntent = PendingIntent.getService(this, cacheIntentRequestCode, streamIntent, 0);
						
						if (contentIntent != null)
						{
							if (audioCacheService != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request is sent as an intent, which also starts the service.
								audioCacheService.startDownload(audioItem.uri, false, true, contentIntent);
							}
							else
							{
								// Ask the cache service to download it
								Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								
								// Set extras on the intent
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", contentIntent);
								
								startService(downloadIntent);
							}
							
							// Send an analytics play event
							getEventName();
							getString(R.string.Audio177945_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio177945");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			
			// Download to cache
			case 12:
			{
				if (playlist != null)
				{
					// Get the item
					AudioItem audioItem = playlist.getItem(position);
					
					// Download to cache if it is online and not a live stream
					if ( (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
					{
						// If there is an active cache service, ask it to download the audio
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							// Ask the cache service to download it
							Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							
							// Set extras on the intent
							downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
							
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			
			// Cancel download request
			case 13:
			{
				if ( (playlist != null) && (audioCacheService != null) )
				{
					// Get the item and cancel it
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			
			// Delete from cache
			case 19:
			{
				if (playlist != null)
				{
					// Get the item and delete it
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// If there is an active cache service, ask it to delete the audio
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							// Ask the cache service to delete it
							Intent deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							
							// Set extras on the intent
							deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
							
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			
			default:
				// Unhandled groups go to the superclass; handled ones return true even when their
				// precondition failed and nothing was done.
				itemHandled = false;
				break;
		}
		
		if (itemHandled)
			return (true);
		
		return (super.onContextItemSelected(item));
	}
	
	
	private void setRingtoneOrRequestPermission(int ringtoneType, int position)
	{
		// Remember the request so it can be retried after permission is granted
		pendingRequestType = ringtoneType;
		// The pending values also serve as the permission request code, which
		// onRequestPermissionsResult switches on.
		pendingTrackPosition = position;
		
		// If writing files is not granted, request the permission.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED)
		{
			// A rationale is shown first when Android says one is needed; the negative button,
			// other buttons and cancel all clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingTrackPosition = -1;
										break;
									
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The ringtone type is used as the request code so the
										// result handler knows which sound to set.
										ActivityCompat.requestPermissions(Audio177945.this,
												new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
										break;
									}
									
									default:
										pendingRequestType = -1;
										pendingTrackPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackPosition = -1;
							}
						});
			}
			else
			{
				// Asked for directly when no rationale is needed; the pending values stay until
				// the result arrives.
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
			}
		}
		else
		{
			// Permission was already granted - set the ringtone
			switch (pendingRequestType)
			{
				case 1:
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					// Menu type 3 becomes 4 here, the value getRingtoneTypeName expects for the
					// alarm sound.
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
					break;
				
				default:
					break;
			}
			
			// Clear the pending settings
			pendingRequestType = -1;
			// Cleared only on the granted path; the request paths keep the values for the result
			// handler.
			pendingTrackPosition = -1;
		}
	}
	
	private void requestWriteSettingsPermission(int requestType, int trackPosition)
	{
		// Set the pending values
		pendingRequestType = requestType;
		// The values are kept so onActivityResult can retry once the settings screen returns.
		pendingTrackPosition = trackPosition;
		
		// Ask the user to allow writing system settings
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackPosition = -1;
								break;
							
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Open the settings screen for granting the permission
								Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings screen for this app
								// only.
								permIntent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
								// 50 is the request code onActivityResult checks for.
								startActivityForResult(permIntent, 50);
								break;
							}
							
							default:
								pendingRequestType = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackPosition = -1;
					}
				});
	}
	
	private void showConfirmDialog(String msg,
								  DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener is attached to both buttons; it tells them apart by the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	// Handle the request code
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings screen's result code is not checked; whether writing is now allowed is
		// checked directly.
		if (requestCode == 50)
		{
			// Try the operation again if writing settings is now allowed
			if (canWriteSettings())
			{
				// The retry goes through the storage permission check again, which may open a
				// second request.
				if ( (pendingRequestType != -1) && (pendingTrackPosition != -1) )
					setRingtoneOrRequestPermission(pendingRequestType, pendingTrackPosition);
			}
			else
			{
				// Not allowed. Clear the pending request.
				pendingRequestType = -1;
				pendingTrackPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	// Handle the permission request results
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 are the ringtone types used as request codes; 3 is again mapped to type
		// 4.
		switch (requestCode)
		{
			case 1:
				// An empty result array, which Android sends when the request is interrupted,
				// counts as denied.
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case 2:
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case 3:
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Clear the pending values
		pendingRequestType = -1;
		// Cleared for every request code, including ones passed to the superclass.
		pendingTrackPosition = -1;
	}
	
	// Sets the current ringtone, notification sound, or alarm sound. Fails for live streams.
	private void setAsRingtone(int position, int ringtoneType)
	{
		// Check to make sure the external storage is mounted
		if (!isExternalStorageMounted())
		{
			// Checks run in order: storage mounted, playlist present, valid index, not a live
			// stream, and telephony for ringtones; the first failure shows a toast and stops.
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Get the playlist
		if (playlist != null)
		{
			// Get the item that was selected
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			// An out-of-range position yields null and the "could not get item" toast.
			if (item != null)
			{
				// Live streams can't be set
				if (item.type.isLiveStream())
				{
					String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				
				// Only type 1 needs telephony; notification and alarm sounds are set on devices
				// without a phone.
				if ( !hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE) )
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				// Set the ringtone in the background.
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The folder is passed with the item, matching how asset paths get the folder
				// prefix.
				intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only types 1, 2 and 4 are accepted; 3 and anything else throw IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int type;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;
				break;
			
			case RingtoneManager.TYPE_ALARM:
			{
				type = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(type);
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Nothing is added for a missing playlist or an invalid position, so the menu stays empty.
		if (playlist ==  null)
			return;
		if (!playlist.isValidIndex(position))
			return;
		
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			// Set the title to the name of the track
			menu.setHeaderTitle(item.title);

			// The item id is the position, which onContextItemSelected reads back; the group id
			// selects the action.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			// Item could not be found. Display the default title.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Add the set ringtone and share options
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationSoundAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmSoundAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	
	
	// Ends the lookup: nothing runs or is pending any more
	void checkTempMediaPlayer()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}
	
	// The info dialog is built afresh for the new info
	void getTrackInfoTextView()
	{
		removeDialog(DIALOG_TRACK_INFO_ID);
	}
	
	// New info opens scrolled to the top
	void makeHtmlTrackInfo()
	{
		trackInfoScrollY = 0;
	}
	
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		// Cleared before posting so a rotation in between does not restart the lookup from
		// onPrepareDialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null)
		{
			// Posted because the listener may run off the main thread and the dialogs must be
			// changed on it.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismiss the getting track info dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String description = "";
					
					// Use the stream metadata if there is any
					if ( (metadata != null) && (metadata != TrackMetadata2.empty()) )
					{
						// The comparison with TrackMetadata2.empty() is by reference, so only that
						// exact instance counts as no metadata.
						String lineSeparator = System.getProperty("line.separator");
						
						// A non-zero status is shown as online, zero as offline.
						int statusId = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						
						// For title "T" and song "S", the title reads "T", two line separators,
						// then "S"; an empty song title leaves just "T".
						trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + metadata.getSongTitle()) : item.title;
						
						// Build the human-readable server information
						description = getString(statusId) + lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					// Put the description in the dialog and show it
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					
					// Show the dialog
					showDialog(DIALOG_TRACK_INFO_ID);
					// The log label depends on whether the URI equals lastBadHtml.
					Analytics.logEvent("Audio", "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	
	private boolean isDifferentFromLastBad(String html)
	{
		// A null URI always counts as the same as the last bad one, so no lookup is made for it.
		return ( (html != null) && !html.equals(lastBadHtml) );
	}
	
	// Update the control UI from the state of the service
	private void updateControls()
	{
		// Looked up fresh every time because onStop forgets the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		// Update any controls visible now
		if (seekBar != null)
		{
			// The seek bar is only live while the service plays this activity's playlist;
			// otherwise the controls are reset below.
			if ( (audioService != null) && isPlayingThisPlaylist() )
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The seek bar's range equals the track duration, so progress values are
					// playback positions.
					seekBar.setMax(audioService.getDuration());
					
					// Display the current title, if the track title view is not yet set.
					if ( (trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)) )
						setTrackTitle(audioService.getNowPlayingText());
					
					// The time and seek bar are set right away rather than waiting a second for
					// progressUpdater.
					int currentPosition = audioService.getPosition();
					
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					// Display the total time
					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(totalTime);
					
					// Keep updating the progress while playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is set on every update; the newest one replaces the earlier ones.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar sb, int value, boolean touchedByUser)
					{
						// If touched and audio service active, change the position to this value and adjust
						// the displayed time.
						if (touchedByUser && (audioService != null))
						{
							// Dragging while another playlist plays only moves the time label and
							// never seeks the service.
							if (isPlayingThisPlaylist())
								audioService.seekTo(value);
							setCurrentTime(TimeFormatter.format(value));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				
				// Update the play pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
				// Returning here skips the reset below, which applies only when this playlist is
				// not the one being played.
				return;
			}
			
			// Disable the seek bar and set it to 0
			seekBar.setEnabled(false);
			// With no service or another playlist, the controls show no track and zero times.
			seekBar.setProgress(0);
			
			// Set the play pause buttons to play
			updatePlayPauseButtons(false);
			
			// Reset the times and the title
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			
			// Stop the blinking of the time in the timer field
			stopBlinking();
			
			// If there is a recycler view, inform it of the state change
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	// Sets the current time text
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}
	
	// Sets the total time text
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}
	
	// Sets the track title text and remembers it as the status text
	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the title view is missing; the Stopped and now-playing
		// handlers compare it with the no-track text.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	// Turn off the currently blinking text, if any.
	private void stopBlinking()
	{
		// Does nothing until the current time view has been looked up.
		if ( (blinker != null) && (currentTimeView != null) )
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Check the playlist manager status, which may have changed while the
		// activity was in the background.
		if (playlistExpandable)
		{
			// Status is rechecked only for expandable playlists, since only they go through the
			// playlist manager.
			AdManager.showInterstitialNextTime();
			
			PlaylistStatus status = Audio177945_PlaylistManager.readStatus(this);
			// EXPANDED triggers a fresh expansion and skips loading; SAVED reloads the saved file.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// 86400000 ms is 24 × 60 × 60 × 1000, so a saved playlist up to one day old is
				// accepted.
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Save the item whose track info is being loaded
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		// The keys here must match the ones onCreate reads back.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		// Note whether or not the track info is being shown
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Save the scroll position
		if (showingTrackInfo && (trackInfoView != null) )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The live scroll position is captured now because the dialog view is rebuilt
				// after rotation.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Save the fields with values
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Saved so a spinner that could not start yet is started once the recreated menu exists.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set first; onStart relies on it to register the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio177945_activity_title);
		
		// Inflate the music controls from their ViewStub
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 keeps the inflated layout's own id, so R.id.music_controls is not reassigned to
			// it.
			controlsStub.setInflatedId(-1);
			View controls = controlsStub.inflate();
			if (controls == null)
				controlsStub.setVisibility(View.GONE);
			
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton =  (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton =  (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		
		// Get and set up the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The recycler view must exist in the layout; it is used without a null check from here
		// on.
		recyclerView.setHasFixedSize(true);
		
		// Set the layout manager for laying out each item
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Handle any saved instance state
		boolean showingTrackInfo;
		if (savedInstanceState != null)
		{
			// Restore whether or not track info was showing or being loaded
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A pending item means a lookup was running, so the local flag is forced true and the
			// dialog restarts it.
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Restore the title text if any (e.g. an error message)
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			// Restore the refresh progress and action item state
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingTrackInfo = false;
		}
		
		// See if this was started to play a specific track
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no track was requested; it is kept until refreshList or onServiceConnected
			// can play it.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			// The notification flag is read and discarded.
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Load or create the playlist
		autoPlayFirstPending = false;
		
		// While the manager is busy loading, no second load is started; its broadcast will deliver
		// the playlist.
		if (!Audio177945_PlaylistManager.isLoading(this))
		{
			// See if the playlist is automatically expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio177945_track_types, R.array.Audio177945_track_files);
			// With no track info involved a saved playlist up to a day old (86400000 ms) is
			// accepted; otherwise the age is 0 and the playlist is expanded again.
			if (playlistExpandable)
			{
				// Playlist is expandable. Start the service to load it
				needRefreshAction = true;
				
				// Accept a saved playlist up to a day old unless track info is involved
				loadPlaylist( (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L );
			}
			else
			{
				// Create the playlist now
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio177945/playlist_88";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio177945_track_files, R.array.Audio177945_track_titles,
						R.array.Audio177945_track_descriptions, R.array.Audio177945_track_types);
				// A non-expandable playlist is built from the resource arrays right away and shown
				// without the playlist manager.
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClass = getClass().getName();
				playlist = trackExpander.build();
				
				// Refresh the list view
				refreshList();
			}
		}
		else
		{
			// The playlist manager is busy loading
			if ( (savedInstanceState == null) )
			{
				// Only on a fresh start; after rotation these flags come from the saved state
				// instead.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio177945_track_types, R.array.Audio177945_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// Start the progress spinner if the playlist is being expanded
			if (Audio177945_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// Volume control changes the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Show the ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Remember the current rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is remembered for the first configuration change.
		if (display != null)
			lastRotation = display.getRotation();
		
		// Apply the theme
		applyTheme(-1);
	}
	
	/**
	 * -1 means use the toolbar theme's primary text color; if the theme has none, the active color
	 * keeps its previous value.
	 */
	private void applyTheme(int toolbarBackgroundColor)
	{
		// Use the theme's color when no color is given
		if (toolbarBackgroundColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				toolbarBackgroundColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
				
				// Set the active color
				shuffleActiveColor = toolbarBackgroundColor;
			}
		}
		else
		{
			// Use the supplied color
			shuffleActiveColor = toolbarBackgroundColor;
		}
		
		// The inactive color defaults to the active color
		inactiveColor = shuffleActiveColor;
		// The inactive color equals the active one unless the theme supplies a secondary text
		// color.
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.wrapTheme(this, themeId), shuffleActiveColor);
		}
		
		// Tint the play button
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Tint the pause button
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Tint the track title text
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(shuffleActiveColor);
		}
		
		// Tint the time fields
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(shuffleActiveColor);
		}
		
		// Tint the previous button
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Tint the next button
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Tint the shuffle indicator
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Tint the repeat indicator
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Tint the total time
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(shuffleActiveColor);
		}
	}
	
	// Handler to handle clicks in the buttons
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		
		// See which button was clicked
		int cmd = v.getId();
		if (cmd == R.id.play)
		{
			if (audioService != null)
			{
				// Change the playlist. This will require re-copying it to the service.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				// Use the play intent
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the service is asked for track 0.
				int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackNumber);
				playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				
				// Send an analytics play event
				getEventName();
				getString(R.string.Audio177945_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio177945");
			}
		}
		else if (cmd == R.id.stop)
		{
			if (audioService != null)
			{
				// Use the stop intent
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (cmd == R.id.pause)
		{
			if (audioService != null)
			{
				// Use the pause intent
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (cmd == R.id.prev)
		{
			// If this playlist is active, send an intent to start playing the previous track
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			// Otherwise, change the current playlist track index and refresh the list to show
			// that the current track has changed.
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
		else if (cmd == R.id.next)
		{
			// If this playlist is active, send an intent to start playing the next track
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			// Otherwise, change the current playlist track index and refresh the list to show
			// that the current track has changed.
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
		else if (cmd == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode newMode;
			String msg;
			
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE; any other mode becomes
			// SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newMode = Playlist.ShuffleMode.SHUFFLE;
				msg = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				msg = getString(R.string.audio_shuffle_is_off);
			}
			
			// Set the new mode in the current playlist and update the service
			setShuffleMode(newMode, msg);
		}
		else if (cmd == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode currentMode = getRepeatMode();
			
			// Cycle to the next repeat mode
			switch (currentMode)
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
	
	// Show either the play or the pause button
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Show the pause button only if this playlist is the one playing
		if (isPlaying)
			isPlaying = isPlayingThisPlaylist();
		
		// Get the play button on demand
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Play and pause are never visible together; exactly one is shown.
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Get the pause button on demand
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Show the refresh icon in the options menu as an animation
	private void startRefreshAnimation()
	{
		// If the refresh icon is available, animate it. If it isn't,
		// remember that it should start any time it becomes visible.
		boolean applyItUsingOnCreate = false;
		// Without the menu item the request is recorded, and onCreateOptionsMenu starts the
		// animation once the item exists.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			applyItUsingOnCreate = true;
		}
		
		// True only while the animation is waiting for the menu item.
		startProgressWhenReady = applyItUsingOnCreate;
	}
	
	private void stopRefreshAnimation()
	{
		// End the progress animation
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		// Remember that it is in the stopped state - needed in onCreateOptionsMenu
		startProgressWhenReady = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}
	
	private static String getEventName()
	{
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	
	private void savePlaylist()
	{
		// Save the playlist for starting up later quickly with no need to expand.
		Intent intent = new Intent("com.belnorex.bible.king.james.Audio177945.PlaylistManager.action.SAVE", null, this,
				Audio177945_PlaylistManager.class);
		intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177945_playlist.json");
		
		// The playlist is placed in the manager's static slot before the service starts, since the
		// save intent carries only the file name.
		Audio177945_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// Returns null only when the preferences are unavailable; a missing key reads as OFF. A
		// stored name that is not a RepeatMode constant makes valueOf throw.
		return (prefs != null)
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}
	
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// A missing key reads as SEQUENTIAL; null comes back only when the preferences are
		// unavailable.
		return (prefs != null)
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins over the playlist and the service; they are consulted only
		// when no preferences are available.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		
		// If not set, try the playlist, service, or default to OFF (no repeat)
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		
		// If not set, try the playlist, service, or default to SEQUENTIAL (no shuffle)
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	private void restoreListPosition()
	{
		// Restore the scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Reads the index saved by saveListState, 0 if none.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// Set the shuffle mode in the current playlist
		if (playlist != null)
		{
			// Only a switch to SHUFFLE reorders the playlist; going back to SEQUENTIAL only
			// changes the mode.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			// Shuffle the service playlist too unless it already has the same order
			boolean matches = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
			// The service playlist is reshuffled only when its order differs from the activity's,
			// so a shared instance is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !matches)
			{
				servicePlaylist.shuffle();
			}
		}
		
		// Update the icon
		updateShuffleIndicator(shuffleMode);
		
		// Remember the new mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under PLAYLIST_MODE, the key loadShuffleMode reads.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// Display the message if any
		if ( (msg != null) && (msg.length() > 0) )
			showToast(msg);
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// Set the repeat mode in the audio service and the current playlist
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		// Update the icon
		updateRepeatIndicator(repeatMode);
		
		// Remember the new mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Display the message if any
		if ( (msg != null) && (msg.length() > 0) )
			showToast(msg);
	}
	
	private SharedPreferences getPrefs()
	{
		// A named preferences file shared by every activity instance, so the modes persist across
		// screens and restarts.
		return (getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE));
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// Update the icon
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case SHUFFLE:
					indicator.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// Update the icon
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	// Handle pressing an options menu button.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean actionHandled = false;
		
		// Options that set actionHandled to true stop here; the others also go to the superclass.
		switch (item.getItemId())
		{
			case R.id.share:                // Share the current track
			{
				// Start with the song description
				String songDescription = "";
				if ( (audioService != null) && audioService.hasTrack() )
				{
					String metadata = audioService.getNowPlayingText();
					
					// The no-track text is never shared as a song title.
					if ( (metadata != null) && (metadata.length() > 0) && !metadata.equals(getString(R.string.no_track)) )
					{
						songDescription = getString(R.string.listening_to, metadata);
					}
					
					// If the current item is a URL, append it to the string
					AudioItem ai = audioService.getCurrentItem();
					// A web URL is appended after the text with one space, or alone if there is no
					// text.
					if ( (ai != null) && ai.isRemote() )
					{
						if (songDescription.length() > 0)
							songDescription += " ";
						songDescription += ai.uri;
					}
				}
				else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
				{
					// Use the description of the current item in the playlist
					songDescription = describeItem(playlist.getCurrentItem());
				}
				
				String shareText = (songDescription.length() == 0)
						? getString(R.string.listening_to, AdGate.getTitle(this, currentTrackIndex))
						: songDescription;
				
				// Say what you are listening to
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				
				// Start the activity
				startActivity(shareIntent);
				actionHandled = true;
				break;
			}
			
			case R.id.stop:
				if (audioService != null)
				{
					// Use the stop intent
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				actionHandled = true;
				break;
			
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				actionHandled = true;
				break;
			}
			
			// The shuffle options leave actionHandled false, so the superclass also sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			// Repeat changes from the menu are ignored when there is no playlist.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					actionHandled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					actionHandled = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					actionHandled = true;
				}
				break;
			
			case R.id.refresh:
				// Save the list position and expand the playlist again
				saveListState();
				// The list position is saved first so the re-expanded list can scroll back to it.
				expandPlaylist();
				
				// Send an analytics refresh event
				getEventName();
				getString(R.string.Audio177945_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio177945");
				Analytics.logEvent("Audio", "Refresh", null);
				actionHandled = true;
				break;
			
			default:
				break;
		}
		
		return (actionHandled || super.onOptionsItemSelected(item));
	}
	
	// Describes the item for sharing as "Listening to ..."
	private String describeItem(AudioItem item)
	{
		// Title "T", artist "A" and year "Y" give "T (A, Y)"; a missing title uses the URI alone;
		// the result is always wrapped in the listening_to text.
		String trackDescription = "";
		if (item != null)
		{
			if ( (item.title != null) && (item.title.length() > 0) )
			{
				// Determine what info we have
				boolean hasArtist = ( (item.artist != null) && (item.artist.length() > 0) ) ? true : false;
				boolean hasAlbum = ( (item.album != null) && (item.album.length() > 0) ) ? true : false;
				boolean hasYear = ( (item.year != null) && (item.year.length() > 0) ) ? true : false;
				
				trackDescription = item.title;
				// Missing parts are skipped without leaving empty commas.
				if ( hasArtist || hasAlbum || hasYear )
				{
					trackDescription += " (";
					if ( hasArtist )
					{
						trackDescription += item.artist;
						if  ( hasAlbum )
							trackDescription += ", " + item.album;
						
						if ( hasYear )
							trackDescription += ", " + item.year;
					}
					else if ( hasAlbum )
					{
						trackDescription += item.album;
						if ( hasYear )
							trackDescription += ", " + item.year;
					}
					else if ( hasYear )
					{
						trackDescription += item.year;
					}
					trackDescription += ")";
				}
				
				// If there is a URL, append it to the end.
				if (item.isRemote() )
				{
					// A space separates the URL only when text comes before it.
					if (trackDescription.length() > 0)
						trackDescription += " ";
					trackDescription += item.uri;
				}
			}
			else if ( (item.uri != null) && (item.uri.length() > 0) )
			{
				// The title is not supplied just use the URI
				trackDescription = item.uri;
			}
		}
		
		// Format it as "Listening to ..."
		trackDescription = getString(R.string.listening_to, trackDescription);
		
		return (trackDescription);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel the track info task, if any
		if (trackInfoTask != null)
		{
			// Cancelled so a late result does not open a dialog on a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		// Dropping the reference ends any use of the service by this activity.
		audioService = null;
		
		super.onDestroy();
	}

	static final class TrackInfoErrorRunnable implements Runnable
	{
	    final Audio177945            activity;
	    final AudioItem item;

	    TrackInfoErrorRunnable(com.belnorex.bible.king.james.Audio177945 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void run()
	    {
	        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        activity.checkTempMediaPlayer();
	        activity.getTrackInfoTextView();

	        // Only title and description come from the item; every other field is blanked, as when
	        // metadata is null.
	        activity.trackInfoTitle = item.title;
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.description;

	        activity.makeHtmlTrackInfo();
	        activity.showingTrackInfo = true;
	        activity.showDialog(DIALOG_TRACK_INFO_ID);
	        // This label keeps this path apart from the MediaMetadata one in the analytics events.
	        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	    }
	}

	static final class TrackInfoLoadListener implements MetadataLoader.ResultListener
	{
	    final com.belnorex.bible.king.james.Audio177945            activity;
	    final AudioItem item;

	    TrackInfoLoadListener(com.belnorex.bible.king.james.Audio177945 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onResult(TrackMetadata2 metadata)
	    {
	        activity.showTrackInfo(item, metadata);
	    }

	    @Override
	    public final void onError(String badHtml, int responseCode)
	    {
	        // Only codes -3 and -1 keep the stream's uri on the activity. Any other code is ignored
	        // and nothing is shown.
	        switch (responseCode)
	        {
	        case -3:
	        case -1:
	            activity.lastBadHtml = item.uri;
	            break;
	        }
	    }
	}

	static final class TrackInfoMetadataCallback implements MetadataCallback
	{
	    final Audio177945            activity;
	    final AudioItem item;

	    TrackInfoMetadataCallback(com.belnorex.bible.king.james.Audio177945 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onMetadata(TrackMetadata metadata)
	    {
	        // Every track-info field is assigned before makeHtmlTrackInfo and showDialog run.
	        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        activity.checkTempMediaPlayer();
	        activity.trackInfoTitle = item.title;
	        if (metadata != null)
	        {
	            activity.trackInfoArtist = metadata.artist;
	            activity.trackInfoAlbum = metadata.album;
	            activity.trackInfoYear = metadata.year;
	        }
	        else
	        {
	            // Null metadata blanks these fields, so values from an earlier track do not linger.
	            activity.trackInfoArtist = "";
	            activity.trackInfoAlbum = "";
	            activity.trackInfoYear = "";
	        }
	        // Always blank on this path, whatever the metadata holds.
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.description;
	        activity.makeHtmlTrackInfo();
	        activity.showingTrackInfo = true;
	        activity.getTrackInfoTextView();
	        activity.showDialog(DIALOG_TRACK_INFO_ID);
	        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	    }
	}

	static final class TrackInfoNotFoundRunnable implements Runnable
	{
	    final Audio177945            activity;

	    TrackInfoNotFoundRunnable(com.belnorex.bible.king.james.Audio177945 activity)
	    {
	        this.activity = activity;
	    }

	    @Override
	    public final void run()
	    {
	        // Only closes dialog 3 and shows a toast. The track-info fields and showingTrackInfo are
	        // left unchanged.
	        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

	        android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	    }
	}
}

/*
 * An IntentService that loads, expands and saves a single shared playlist on its worker thread,
 * driven by ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL intents. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can query progress through the static loadStatus-based helpers. Results go out as in-app
 * broadcasts through LocalBroadcastManager. A loaded or expanded playlist is also stored in the
 * static currentPlaylist, which later EXPAND and SAVE requests read. Cancellation is caught in
 * onStartCommand on the main thread, before the intent is queued, by setting flags that the worker
 * checks between steps.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Functions below are relative to the current playlist:</p>
 * <ul>
 * <li>Loading a persisted playlist</li>
 * <li>Expanding it, so that is has more details for each playlist item</li>
 * <li>Saving the playlist</li>
 * </ul>
 * 
 */
public class Audio177950_PlaylistManager extends IntentService 
{
	/**
	 * Prefixes every action and broadcast name, so the names are unique to this service.
	 */
	private static final String ACTION_PREFIX = "com.belnorex.bible.king.james.Audio177950.PlaylistManager." ;
	/**
	 * Names the SharedPreferences file that holds only the persisted status, under
	 * STATUS_PREFERENCE.
	 */
	private static final String PREFERENCES_NAME = "com.belnorex.bible.king.james.Audio177950.PlaylistManager" ;

	/**
	 * Static, so it outlives each service instance and is shared with any caller of
	 * getCurrentPlaylist. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist ;
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;
	private static final String EXTRA_FILES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID" ;
	private static final String EXTRA_TITLES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID" ;
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
	private static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME" ;
	private static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.PlaylistManager.extra.PLAYLIST_ID" ;
	private static final String EXTRA_STATUS = "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS" ;
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" ;
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" ;
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" ;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" ;
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR" ;
	private static final String STATUS_PREFERENCE = "STATUS" ;

	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager localBroadcastManager ;

	/**
	 * The loader and expander are volatile because the worker thread writes them while
	 * onStartCommand and onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader ;
	private volatile Playlist.PlaylistExpander expander ;

	/**
	 * Mirrors the persisted status and is read when building error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	/**
	 * Set only by an ACTION_CANCEL intent and never reset here, so it stays true for every later
	 * intent this instance handles.
	 */
	private volatile boolean cancelled ;

	public Audio177950_PlaylistManager() 
	{
		super( "Audio177950_PlaylistManager" ) ;
	}


	/**
	 * Builds a LOAD intent that accepts the file at any age. A max age of 0 makes loadPlaylist
	 * skip the staleness check, whereas an intent without the extra gets the one-day default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio177950_PlaylistManager.class ) ;
		intent.putExtra( Audio177950_PlaylistManager.EXTRA_FILENAME, filename ) ;
		intent.putExtra( Audio177950_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L ) ;
		return( intent ) ;
	}


	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; the status
	 * says which, except cancelled, which leaves it as the caller set it.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist playlist = null ;

		/**
		 * Create the manager to load the file.
		 */
		this.loader = new Playlist.PlaylistLoader() ;

		if ( this.loader != null )
		{
			try
			{
				// The time is taken before open so that the age is measured against the moment the
				// request began.
				long nowMillisecs = System.currentTimeMillis() ;
				this.loader.open( this, filename ) ;

				if ( ! this.loader.isCancelled() &&
						! this.loader.hasFailed() )
				{
					// The age is the current time minus the loader's timestamp. For example, now
					// 100000 and timestamp 40000 give an age of 60000.
					long ageMillisecs = nowMillisecs - this.loader.timestamp ;

					// The file is accepted when the max age is 0 or less, or when the age lies in
					// 0..max. With a max of 86400000 and an age of 90000000, the status becomes
					// STALE. A negative age, from a timestamp in the future, is also treated as
					// stale.
					if ( maxAgeMillisecs <= 0 ||
							(( ageMillisecs >= 0 ) &&
							( ageMillisecs <= maxAgeMillisecs )) )
					{
						playlist = this.loader.read( this ) ;

						setStatus( PlaylistStatus.FRESH ) ;

						// AudioService is notified here on the worker thread, before the broadcast
						// that onHandleIntent sends later.
						AudioService.onPlaylistLoaded( playlist ) ;
					}
					else
					{
						setStatus( PlaylistStatus.STALE ) ;
					}
				}
				else if ( this.loader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING ) ;
				}
			}
			catch ( FileNotFoundException fnfe )
			{
				setStatus( PlaylistStatus.NOT_FOUND ) ;
			}
			catch ( IOException e )
			{
				e.printStackTrace() ;

				setStatus( PlaylistStatus.ERROR_LOADING ) ;
			}
		}

		return( playlist ) ;
	}


	private void savePlaylist( Playlist playlist, String filename ) 
	{
		// A null playlist, a null filename or an empty filename falls straight to ERROR_SAVING.
		// For example, EXPAND with save requested but no filename ends up here.
		if ((( playlist != null ) && ( filename != null ) && ( ! filename.equals( "" ))))
		{
			setStatus( PlaylistStatus.SAVING ) ;

			// The loader built around the playlist replaces this.loader, so onDestroy and
			// cancellation then act on this save loader.
			this.loader = new Playlist.PlaylistLoader( playlist ) ;

			if ( this.loader == null )
			{
				return ;
			}

			try 
			{
				this.loader.save( this, filename ) ;

				setStatus( PlaylistStatus.SAVED ) ;

				broadcastPlaylistSaved( filename ) ;

				return ;
			}
			catch ( IOException ioe ) 
			{
				ioe.printStackTrace() ;

				//
				// Fall through below;
				//
			}
		}

		// This is reached on invalid input or on an IOException. Any successful save returns
		// earlier.
		setStatus( PlaylistStatus.ERROR_SAVING ) ;

		broadcastError( filename, null  ) ; 
	}


	private void setStatus( PlaylistStatus status )
	{
		// Both the field and the preference are updated, so the in-service status and the status
		// seen by other components agree.
		this.status = status ;

		putStatusPreference( STATUS_PREFERENCE, status ) ;
	}


	private void broadcastPlaylistSaved( String filename ) 
	{
		Intent intent = new Intent() ;

		intent.setAction( BROADCAST_PLAYLIST_SAVED ) ;
		intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		intent.putExtra( Audio177950_PlaylistManager.EXTRA_FILENAME, filename ) ;

		this.localBroadcastManager.sendBroadcast( intent ) ;
	}


	public static String getActionPrefix()
	{
		return( Audio177950_PlaylistManager.ACTION_PREFIX ) ;
	}


	/**
	 * Reads the persisted status and returns UNKNOWN when the preferences are absent or the key
	 * has never been written.
	 */
	static PlaylistStatus loadStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		SharedPreferences preferences = contextWrapper.getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE ) ;

		if ( preferences != null )
		{
			if ( preferences.contains( STATUS_PREFERENCE ))
			{
				status = PlaylistStatus.valueOf( preferences.getString( STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name() )) ;
			}
		}

		return( status ) ;
	}


	private void putStatusPreference( String key, PlaylistStatus status )
	{
		SharedPreferences preferences = getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE ) ;

		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit() ;

			if ( editor != null )
			{
				editor.putString( key, status.name() ) ;
				// commit writes synchronously, so a status check made right after setStatus
				// returns already sees the new value.
				editor.commit() ;
			}
		}
	}


	/**
	 * The current status is always attached, which tells receivers which failure or cancellation
	 * happened. The filename and playlist id are attached only when they are non-null.
	 */
	private void broadcastError( String filename, String playlistId ) 
	{
		Intent intent = new Intent() ;

		intent.setAction( BROADCAST_ERROR ) ;
		intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		intent.putExtra( Audio177950_PlaylistManager.EXTRA_STATUS, this.status.name() ) ;

		if ( filename != null )
		{
			intent.putExtra( Audio177950_PlaylistManager.EXTRA_FILENAME, filename ) ;
		}

		if ( playlistId != null )
		{
			intent.putExtra( Audio177950_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId ) ;
		}

		this.localBroadcastManager.sendBroadcast( intent ) ;
	}


	static Playlist getCurrentPlaylist()
	{
		return( currentPlaylist ) ;
	}


	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist ;
	}

	
	/**
	 * These checks read the persisted status rather than the instance field, so they work from any
	 * Context without a service instance.
	 */
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		boolean isExpanding = false ;

		if ( Audio177950_PlaylistManager.loadStatus( contextWrapper ) == PlaylistStatus.EXPANDING )
		{
			isExpanding = true ;
		}

		return( isExpanding ) ;
	}


	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		boolean isLoadingOrExpanding = false ;
		PlaylistStatus status = loadStatus( contextWrapper ) ;

		if (( status == PlaylistStatus.LOADING ) ||
				( status == PlaylistStatus.EXPANDING ))
		{
			isLoadingOrExpanding = true ;
		}

		return( isLoadingOrExpanding ) ;
	}


	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		boolean isSavingOrExpanding = false ;
		PlaylistStatus status = loadStatus( contextWrapper ) ;

		if (( status == PlaylistStatus.SAVING ) ||
				( status == PlaylistStatus.EXPANDING ))
		{
			isSavingOrExpanding = true ;
		}

		return( isSavingOrExpanding ) ;
	}


	@Override
	public void onCreate()
	{
		super.onCreate() ;

		/**
		 * Broadcasts stay within this App
		 */
		this.localBroadcastManager = LocalBroadcastManager.getInstance( this ) ;
	}


	/**
	 * Marks an active loader as cancelled, unless the status is SAVING, so that a save in progress
	 * is not interrupted. Any pending or running expander is cancelled regardless of status.
	 */
	@Override 
	public void onDestroy()
	{
		if (( this.status != PlaylistStatus.SAVING ) &&
				( this.loader != null  ))
		{
			if (( this.loader.isPending() ) ||
					( this.loader.isRunning() ))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
			}
		}

		if ( this.expander != null ) 
		{
			if (( this.expander.isPending() ) ||
					( this.expander.isRunning() ))
			{
				this.expander.cancel() ;
			}
		}

		super.onDestroy() ;
	}


	/**
	 * Runs intents one at a time on the worker thread. Every path through LOAD, EXPAND and SAVE
	 * sets a final status and sends one broadcast, except SAVE, which broadcasts only from
	 * savePlaylist. CANCEL does nothing here because onStartCommand has already handled it.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) 
	{
		if ( intent != null ) 
		{
			final String action = intent.getAction() ;

			if ( ACTION_LOAD.equals( action ))
			{
				setStatus( PlaylistStatus.LOADING ) ;

				final String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				// When the extra is absent the default is one day, whereas createLoadIntent passes
				// 0 to mean that any age is accepted.
				final long maxAgeMillisecs = 
						intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L ) ; // One  day
				Playlist playlist ;

				if (( filename != null ) &&
						( ! filename.equals( "" )))
				{
					playlist = loadPlaylist( filename, maxAgeMillisecs ) ;
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING ) ;

					broadcastError( filename, null ) ;

					return ;
				}

				/**
				 * Cancelled by the user
				 */
				if (( this.cancelled )		||
						((	this.loader != null ) &&
								( this.loader.isCancelled() )) 	||
								((	this.expander != null ) &&
										( this.expander.isCancelled() )))
				{
					// The cancellation check comes after loadPlaylist returns and takes
					// precedence, so a cancelled load reports CANCELLED_LOADING even if a playlist
					// was read.
					setStatus( PlaylistStatus.CANCELLED_LOADING ) ;

					broadcastError( filename, null ) ;

					return ;
				}

				if ( playlist != null )
				{
					if ( playlist != null )
					{
						final Intent messageIntent = new Intent() ;

						messageIntent.setAction( BROADCAST_PLAYLIST_LOADED ) ;
						messageIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;

						// The static playlist is stored before the broadcast is sent, so a
						// receiver can read it through getCurrentPlaylist.
						setCurrentPlaylist( playlist ) ;

						messageIntent.putExtra( EXTRA_FILENAME, filename ) ;
						messageIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id ) ;

						this.localBroadcastManager.sendBroadcast( messageIntent ) ;
					}
					return ;
				}
				else
				{
					final Intent messageIntent = new Intent() ;

					messageIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED ) ;
					messageIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
					// Uses the status left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					messageIntent.putExtra( EXTRA_STATUS, status.name() ) ;
					messageIntent.putExtra( EXTRA_FILENAME, filename ) ;

					this.localBroadcastManager.sendBroadcast( messageIntent ) ;

					return ;
				}
			} 
			else if ( ACTION_EXPAND.equals( action ))
			{
				setStatus( PlaylistStatus.EXPANDING ) ;

				// EXPAND needs a playlist loaded earlier. Without one, it goes straight to
				// ERROR_EXPANDING with no filename or id attached.
				final Playlist playlist = getCurrentPlaylist() ;

				if ( playlist != null )
				{
					final String playlistId = playlist.id ;

					// The four resource ids default to 0 when their extras are missing.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ) ;
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 ) ;
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 ) ;
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 ) ;
					final String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
					// Saving requires the extra to be true and the filename not to be empty. A
					// null filename still passes this test, and savePlaylist then rejects it.
					final boolean saveAfterExpanding = 
							( !( "" ).equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ) ;
					Playlist expandedPlaylist = null ;

					if ( this.cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;

						broadcastError( null, playlist.id ) ;

						return ;
					}
					else if ( playlist != null )
					{
						final Resources resources = getResources() ;

						if ( resources != null )
						{
							// A new expander is built from the current playlist's id and name, and
							// the playlist's category, author, description and artwork are copied
							// onto it, so the expanded result keeps those fields.
							this.expander = 
									new Playlist.PlaylistExpander( playlist.id, playlist.name ) ;

							if ( this.expander != null )
							{
								final String[] files = resources.getStringArray( filesResId ) ;
								final String[] titles = resources.getStringArray( titlesResId ) ;
								final String[] descriptions = resources.getStringArray( descriptionsResId ) ;
								final String[] trackTypes = resources.getStringArray( trackTypesResId ) ;
								// A local copy is used so that the expansion uses a single
								// expander object even if the field is reassigned.
								final Playlist.PlaylistExpander expander = this.expander ;

								expander.category = playlist.category ;
								expander.author = playlist.author ;
								expander.description = playlist.description ;
								expander.artwork = playlist.artwork ;

								expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build() ;
							}
						}
					}

					/**
					 * Expansion was cancelled.
					 */
					if (( this.expander != null ) &&
							( this.expander.isCancelled() ))
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;

						broadcastError( null, playlistId ) ;

						return ;
					}

					// A null result at this point means that resources or the expander were
					// unavailable, and this is reported as ERROR_EXPANDING with the playlist id.
					if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED ) ;

						// The order is: status EXPANDED, then AudioService is notified, then
						// currentPlaylist is replaced and the broadcast is sent. Only after that
						// does the optional save run, which moves the status on to SAVING and then
						// SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded( expandedPlaylist ) ;

						if ( expandedPlaylist != null )
						{
							//
							// Update the playlist in the activity.
							//

							final Intent messageIntent = new Intent() ;

							messageIntent.setAction( BROADCAST_PLAYLIST_EXPANDED ) ;
							messageIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;

							setCurrentPlaylist( expandedPlaylist ) ;

							messageIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id ) ;

							this.localBroadcastManager.sendBroadcast( messageIntent ) ;
						}

						if ( saveAfterExpanding )
						{
							//
							// Save the expanded current playlist.
							//
							savePlaylist( expandedPlaylist, filename ) ;
						}

						return ;
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING ) ;

						broadcastError( null, playlistId ) ;

						return ;
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING ) ;

					broadcastError( null, null ) ;

					return ;
				}
			}
			else if ( ACTION_SAVE.equals( action ))
			{
				//
				// Save the current playlist.
				//

				setStatus( PlaylistStatus.SAVING ) ;

				// Saves whatever is in the static currentPlaylist. If none has been loaded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Audio177950_PlaylistManager.getCurrentPlaylist() ;
				final String filename = intent.getStringExtra( EXTRA_FILENAME ) ;

				savePlaylist( playlist, filename ) ;
			}
			else if ( ACTION_CANCEL.equals(  action ))
			{
			}
		}

		return ;
	}


	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker thread, so a cancel
	 * takes effect at once instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if (( intent != null )	&&
				( ACTION_CANCEL.equals( intent.getAction()))) 
		{
			this.cancelled = true ;

			if ( this.loader != null )
			{
				// The loader's state is set directly. Its isCancelled check then makes the LOAD
				// path report CANCELLED_LOADING.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
			}

			if ( this.expander != null )
			{
				this.expander.cancel() ;
			}

			// Asks the service to stop, which leads to onDestroy and its own cancellation of any
			// pending or running work.
			stopSelf() ;
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand( intent, flags, startId ) ;
	}

}

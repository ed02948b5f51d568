/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records each step as a status name in private shared preferences, so other components can
 * check progress through the static helpers without a reference to the service. A load opens a
 * file through a loader and marks it stale if it is older than the requested age. Otherwise it
 * reads the file, hands the playlist to the audio service and announces it with a local broadcast.
 * An expand builds a new playlist from four string-array resources plus the current playlist's
 * metadata, replaces the shared current playlist, and can then save it. A cancel request is
 * handled on the main thread in onStartCommand; it marks the loader or expander held in volatile
 * fields that the worker checks.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178011_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share ACTION_PREFIX, while extras use their own prefix, so senders
	 * and receivers must build keys from these constants and not from the action prefix.
	 */
	private static final String
		PREFS_NAME="com.belnorex.bible.king.james.Audio178011.PlaylistManager",
		PREF_STATUS="STATUS",
		ACTION_PREFIX="com.belnorex.bible.king.james.Audio178011.PlaylistManager.",
		ACTION_LOAD=ACTION_PREFIX+"action.LOAD",
		ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND",
		ACTION_SAVE=ACTION_PREFIX+"action.SAVE",
		ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL",
		BROADCAST_PREFIX=ACTION_PREFIX+"broadcast.",
		EXTRA_PREFIX="com.belnorex.bible.king.james.PlaylistManager.extra.",
		EXTRA_STATUS=EXTRA_PREFIX+"STATUS",
		EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME",
		EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID",
		EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING",
		BROADCAST_ERROR=BROADCAST_PREFIX+"ERROR",
		BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_LOADED=BROADCAST_PREFIX+"PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED=BROADCAST_PREFIX+"PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED=BROADCAST_PREFIX+"PLAYLIST_SAVED";
	/**
	 * Set in onCreate; every broadcast helper uses it, so no broadcast can go out before onCreate
	 * runs.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; getCurrentPlaylist reads it, a successful
	 * load or expansion replaces it, and the expand action builds from whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status, mirrored to preferences by setStatus; broadcasts send its
	 * name, and onDestroy reads it to let a save in progress finish.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read by the worker after a load or before an
	 * expansion; nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	/**
	 * Both are kept in fields so onStartCommand and onDestroy can cancel them from the main
	 * thread; a save also replaces playlistFile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile;
    public Audio178011_PlaylistManager() {
        super("Audio178011_PlaylistManager");
    }
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * A missing key yields UNKNOWN; a stored value goes through valueOf, so it must be a
	 * PlaylistStatus name, as saveStatus writes it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (prefs!=null) {
			if (prefs.contains(PREF_STATUS)) {
				status=PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * during an expansion, which may end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	/**
	 * Max age 0 turns off the age check in loadPlaylist, so a load started from this intent never
	 * reports STALE; an intent without the extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context,String filename) {
		Intent intent=new Intent(ACTION_LOAD,null,context,Audio178011_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		
		return intent;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Returns a playlist only if the file opened without being cancelled or failing and passed the
	 * age check; otherwise it returns null, after setting STALE, ERROR_LOADING or NOT_FOUND where
	 * one applies.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillis) {
		Playlist playlist=null;
		
		playlistFile=new Playlist.PlaylistLoader();
		if (playlistFile!=null) {
			try {
				// The clock is read before open, so the time spent opening does not count toward
				// the file's age.
				long now=System.currentTimeMillis();
			
				playlistFile.open(this,filename);
				if (!playlistFile.isCancelled()&&!playlistFile.hasFailed()) {
					long age=now-playlistFile.timestamp;
					
					// Example: maxAgeMillis 86400000 and a file stamped 90000000 ms ago gives
					// STALE; a timestamp in the future (negative age) is also STALE, and a
					// maxAgeMillis of 0 or less skips the check.
					if (maxAgeMillis>0&&(age<0||age>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist=playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before this method returns, so it
						// sees it before currentPlaylist is replaced and the LOADED broadcast is
						// sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING with an error broadcast; a successful save returns early after the SAVED
	 * broadcast, and an IOException also ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		if (playlist!=null&&filename!=null&&!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile=new Playlist.PlaylistLoader(playlist);
			if (playlistFile==null) {
				return;
			}
			try {
				playlistFile.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	/**
	 * commit writes the preference synchronously, so a getStatus call from another component sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		saveStatus(PREF_STATUS,status);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load, and a pending or
		// running expansion, are marked cancelled.
		if (status!=PlaylistStatus.SAVING&&
			playlistFile!=null&&(playlistFile.isPending()||playlistFile.isRunning())) {
			playlistFile.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null&&(expander.isPending()||expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch sets its starting status first, so anyone polling getStatus sees the work
		// under way before any file or resource access.
		if (intent!=null) {
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist=null;
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L); // One Day (24x60x60x1000)
				
				// A missing or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename==null||"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					playlist=loadPlaylist(filename,maxAgeMillis);
					
					// Cancellation is checked in order: the service flag, then the loader's state,
					// then the expander's; any one of them turns the outcome into
					// CANCELLED_LOADING and an error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else {
						if (playlistFile==null||!playlistFile.isCancelled()) {
							if ((expander==null||!expander.isCancelled())) {
								if (playlist!=null) {
									if (playlist!=null) {
										Intent bintent=new Intent();
										bintent.setAction(BROADCAST_PLAYLIST_LOADED);
										bintent.addCategory(Intent.CATEGORY_DEFAULT);
										
										// currentPlaylist is replaced only on success here or
										// after an expansion, so a failed load keeps the previous
										// playlist.
										currentPlaylist=playlist;
										
										bintent.putExtra(EXTRA_FILENAME,filename);
										bintent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
										
										broadcastManager.sendBroadcast(bintent);
									}
								} else {
									Intent bintent=new Intent();
									bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									bintent.addCategory(Intent.CATEGORY_DEFAULT);

									// Carries the status that loadPlaylist left, such as STALE or
									// NOT_FOUND, so receivers can tell why nothing loaded.
									bintent.putExtra(EXTRA_STATUS,status.name());
									bintent.putExtra(EXTRA_FILENAME,filename);
									
									broadcastManager.sendBroadcast(bintent);
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename,null);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename,null);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist=null,exactPlaylist=null;
				String playlistId=null;
				int filesResId=0,titlesResId=0,descriptionsResId=0,trackTypesResId=0;
				String filename;
				boolean saveAfterExpanding=false;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a current playlist; without one it ends at once with
				// ERROR_EXPANDING and a broadcast that carries neither a filename nor an id.
				exactPlaylist=currentPlaylist;
				if (exactPlaylist!=null) {
					playlistId=exactPlaylist.id;
					
					filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					
					filename=intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still enables
					// saving, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding=
						!"".equals(filename)&&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
					return;
				} else if (exactPlaylist!=null) {
					Resources rscs=getResources();
					
					if (rscs!=null) {
						// The expander goes into the field before expand runs, so a cancel that
						// arrives during the expansion can reach it.
						expander=new Playlist.PlaylistExpander(
							exactPlaylist.id,exactPlaylist.name);
						if (expander!=null) {
							String[] files=rscs.getStringArray(filesResId),
								titles=rscs.getStringArray(titlesResId),
								descriptions=rscs.getStringArray(descriptionsResId),
								trackTypes=rscs.getStringArray(trackTypesResId);
							
							// The current playlist's metadata is copied over before building, so
							// the expanded playlist keeps its artwork, description, author and
							// category.
							expander.artwork=exactPlaylist.artwork;
							expander.description=exactPlaylist.description;
							expander.author=exactPlaylist.author;
							expander.category=exactPlaylist.category;
							
							playlist=expander.expand(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				
				// A cancelled expander overrides any result; otherwise a null build result gives
				// ERROR_EXPANDING.
				if (expander==null||!expander.isCancelled()) {
					if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist!=null) {
							Intent bintent=new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist=playlist;
							
							bintent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

							broadcastManager.sendBroadcast(bintent);
						}
						
						// The EXPANDED broadcast has already gone out; the save then moves the
						// status on to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the filename is checked; savePlaylist then replaces it with
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		if (intent!=null) {
			final String action=intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled=true;
				
				if (playlistFile!=null) {
					playlistFile.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// loader or expander still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent,flags,startId);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends the status name set just before the call, plus the filename and playlist id only when
	 * they are not null.
	 */
	private void broadcastError(String filename,String playlistId) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename!=null) {
			intent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Stores the enum name, which getStatus turns back into a status with valueOf.
	 */
	private void saveStatus(String key,PlaylistStatus status) {
		SharedPreferences prefs=getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString(key,status.name());
				editor.commit();
			}
		}
	}
}

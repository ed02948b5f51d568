/*
 * Keeps three views of playback in step: the activity's playlist field, the playlist held by the
 * bound audio service, and the shuffle and repeat modes stored in shared preferences. onStart
 * binds the services and registers the receivers. onServiceConnected then hands over or adopts the
 * playlist and honours any auto-play request, and from there the receivers drive the seek bar,
 * time texts, play and pause buttons and the paused blink. When the playlist is expandable it
 * arrives later as a manager broadcast, so refreshList and syncServicePlaylist run from the
 * receiver rather than from onCreate. Row actions are routed by menu group id with the row
 * position as item id, and setting a system sound passes through a write-settings step and then a
 * storage permission step. onStop saves the playlist, cancels the cache sync, unbinds, unregisters
 * and drops cached views.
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

/**
 * Screen for one audio playlist with player controls. It binds AudioService for playback and
 * AudioCacheService for downloads and follows both through local broadcasts. Loading, expanding
 * and saving the playlist go through Audio177968_PlaylistManager.
 */
public class Audio177968
        extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener
{
  /**
   * Binding callbacks for AudioService, used by both onStart and playTrack. The binder must be a
   * ServiceBinder, because the cast in onServiceConnected throws ClassCastException for any other
   * type. Connecting is where the activity and the service first agree on a playlist, so
   * everything that needs both, such as auto-play from the launching intent, waits for it.
   */
  private ServiceConnection audioConnection = new ServiceConnection()  {
    @Override
    public void onServiceConnected( ComponentName name, IBinder service )  {

      // The checks below allow for a null service.
      audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
      // playTrack checks serviceBound before binding again, and onStop unbinds when either this
      // flag or bindPending is set.
      serviceBound = true;

      // Refreshed first so the controls show the service state before the paused blink starts.
      refreshPlaybackUi();
      // The blink starts only when the service holds this screen's playlist; a pause on another
      // screen's playlist leaves the time steady.
      if ( audioService  !=  null  &&  isPlayingThisPlaylist()
          &&  audioService.getState() == AudioService.PlaybackState.Paused )  {
        startTitleBlink();  // music already paused
      }

      // Everything below needs both a playlist and a service. While the manager is still loading
      // there is no playlist yet, and the hand-over happens later in PlaylistManagerReceiver
      // through syncServicePlaylist.
      if ( playlist != null  &&  audioService != null )  {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null  &&  servicePlaylist.size() != 0 )  {
          // Service has a playlist; if it is the same as ours, use the service's copy.
          if ( playlist.isSamePlaylist( servicePlaylist ) )  {
            // From here on the activity field and the adapter both refer to the object that
            // getPlaylist returned, so the current index and modes are read from it.
            playlist = servicePlaylist;
            // Every hand-over of a playlist in this class sets the service's currentIndex to 0 and
            // calls reset(false). Per the note in playTrack, this puts the service where its other
            // methods work.
            audioService.startIndex = 0;
            audioService.setAutoResume( false );
            // The adapter is null until refreshList has run once. In that case the swap is
            // skipped, and refreshList later binds the adopted playlist.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if ( adapter != null )  {
              adapter.setPlaylist( servicePlaylist );
            }
          }
        }
        else  {
          // If the service does not have a playlist (or the playlist it has is empty),
          // give it this one.
          audioService.setPlaylist( playlist );
          audioService.startIndex = 0;
          audioService.setAutoResume( false );
        }

        // A specific track from the launching intent wins over a plain auto-play request. The
        // flags are cleared after use, so the request fires once.
        if ( autoPlayTrack >= 0 )  {
          playTrack( autoPlayTrack );
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else  if ( autoPlayPending )  {
          playTrack( 0 );
          autoPlayPending = false;
        }
      }

      // Runs last, after any adoption above, so the indicators follow the stored preferences
      // rather than the modes of the service's old playlist.
      updateModeIndicators();  // refresh the indicator images

    }  // end onServiceConnected
    @Override
    public void onServiceDisconnected( ComponentName name )  {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy nulls it,
      // so the null checks elsewhere still pass after a disconnect.
      serviceBound = false;
    }
  };  // end audioConnection

  /**
   * Binding callbacks for AudioCacheService. Each connection points the service at its shared
   * cache file and merges this screen's own cache file into it. It then starts a CacheSyncTask
   * that checks each row's download state against the files on disk.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()  {
    @Override
    public void onServiceConnected( ComponentName name, IBinder service )  {

      audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
      cacheBound = true;

      // The shared cache file is set first, and only then is the file named for this activity
      // passed to mergeAndDelete.
      audioCacheService.setCurrentFile( "audio_cache.dat" );
      audioCacheService.mergeAndDelete( "Audio177968_cache.dat" );
      // A new task is made for every connection. onStop cancels the running one and clears the
      // field, so at most one is referenced at a time.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio177968.this;
      cacheSyncTask.execute();

    }  // end onServiceConnected
    @Override
    public void onServiceDisconnected( ComponentName name )  {
      // With cacheBound false, the next onStart binds the cache service again. audioCacheService
      // itself is not cleared here.
      cacheBound = false;
      listState = null;
    }
  };  // end cacheConnection

  /**
   * Tapping a row plays it. The adapter's row position is used directly as a playlist index, so
   * the adapter must list the playlist in the same order.
   */
  @Override
  public void onItemClick( int itemIndex )
  {
    // Negative indexes, such as -1 for no selection, are ignored.
    if ( itemIndex < 0 )  return;
    playTrack( itemIndex );
    logPlayEvent();
    getString( R.string.Audio177968_activity_title );
    // Counts the play for analytics, labelled with this activity's name. The same steps follow
    // every play entry point in this class.
    Analytics.trackEvent( "Audio", "Play", "Audio177968" );
  }

  /**
   * Builds the long-press menu for one row. The row position becomes every entry's item id and a
   * CONTEXT_MENU_ITEM_GROUP value becomes its group, so onContextItemSelected can tell both the
   * action and the row from the MenuItem alone. An invalid position or a missing playlist leaves
   * the menu empty.
   */
  @Override
  public void onCreateItemContextMenu( ContextMenu menu, int position )  {
    if ( playlist == null || playlist.isValidIndex( position ) == false )
      return;

    AudioItem item = playlist.getItem( position );
    if ( item != null )  {
      menu.setHeaderTitle( item.title );
      // The playlist position is stored as the item id, and onContextItemSelected reads it back
      // with getItemId.
      menu.add(
          CONTEXT_MENU_ITEM_GROUP_TRACK_INFO,
          position  /* itemIndex; returned in onContextItemSelected (below) */,
          0  /* order within group */,
          R.string.audio_context_menu_track_info );
    }
    else  {
      // A null item at a valid position still gets the sound and share entries below, only under
      // the generic menu title.
      menu.setHeaderTitle( R.string.audio_context_menu_title );
    }
    // The ringtone entry needs a phone radio. hasTelephony returns true when one is present or
    // when no TelephonyManager is available.
    if ( ringtoneEnabled  &&  hasTelephony() )  {
      menu.add(
          CONTEXT_MENU_ITEM_GROUP_RINGTONE,
          position  /* itemIndex; returned in onContextItemSelected (below) */,
          0  /* order within group */,
          R.string.audio_context_menu_ringtone );
    }
    // Notification, alarm and share entries each depend on their own flag only; no telephony check
    // applies to them.
    if ( notificationEnabled )  {
      menu.add(
          CONTEXT_MENU_ITEM_GROUP_NOTIFICATION_SOUND,
          position  /* itemIndex; returned in onContextItemSelected (below) */,
          0  /* order within group */,
          R.string.audio_context_menu_notification_sound );
    }
    if ( alarmEnabled )  {
      menu.add(
          CONTEXT_MENU_ITEM_GROUP_ALARM_SOUND,
          position  /* itemIndex; returned in onContextItemSelected (below) */,
          0  /* order within group */,
          R.string.audio_context_menu_alarm_sound );
    }
    if ( shareEnabled )  {
      menu.add(
          CONTEXT_MENU_ITEM_GROUP_SHARE,
          position  /* itemIndex; returned in onContextItemSelected (below) */,
          0  /* order within group */,
          R.string.audio_context_menu_share );
    }
  }

  /**
   * Routes the chosen entry by group id and reads the row position back from the item id. A
   * handled group returns true even when its guard fails and nothing happens, so only unknown
   * groups and the -1 id reach the superclass.
   */
  @Override
  public boolean onContextItemSelected( MenuItem item )  {

    int itemIndex = item.getItemId();
    // An id of -1 is handed to the superclass untouched.
    if ( itemIndex == -1 )
      return super.onContextItemSelected( item );

    AudioItem selectedItem;
    switch ( item.getGroupId() )  {

      // Info for a row uses two dialogs: a progress dialog while the lookup runs, then the info
      // dialog with the results.
      case CONTEXT_MENU_ITEM_GROUP_TRACK_INFO:
        if ( playlist != null )  {
          selectedItem = playlist.getItem( itemIndex );
          if ( selectedItem != null )  {
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads pendingItem to decide which
            // lookup to start, so it must be set before showDialog.
            pendingItem = selectedItem;
            showDialog( DIALOG_GETTING_TRACK_INFO );
          }
        }
        break;

      case CONTEXT_MENU_ITEM_GROUP_RINGTONE:
        if ( ringtoneEnabled )  {
          // Setting a system sound needs WRITE_SETTINGS first and storage access second. The group
          // id travels along as the request code, so the right sound type is set once both are
          // granted.
          if ( canWriteSettings() )
            requestStoragePermissionThenSet( CONTEXT_MENU_ITEM_GROUP_RINGTONE, itemIndex );
          else
            requestWriteSettingsPermission( CONTEXT_MENU_ITEM_GROUP_RINGTONE, itemIndex );
        }
        break;

      case CONTEXT_MENU_ITEM_GROUP_NOTIFICATION_SOUND:
        // Same two-step flow as the ringtone entry, with the notification group as the request
        // code.
        if ( notificationEnabled )  {
          if ( canWriteSettings() )
            requestStoragePermissionThenSet( CONTEXT_MENU_ITEM_GROUP_NOTIFICATION_SOUND, itemIndex );
          else
            requestWriteSettingsPermission( CONTEXT_MENU_ITEM_GROUP_NOTIFICATION_SOUND, itemIndex );
        }
        break;

      case CONTEXT_MENU_ITEM_GROUP_ALARM_SOUND:
        // Same two-step flow again, keyed by the alarm group.
        if ( alarmEnabled )  {
          if ( canWriteSettings() )
            requestStoragePermissionThenSet( CONTEXT_MENU_ITEM_GROUP_ALARM_SOUND, itemIndex );
          else
            requestWriteSettingsPermission( CONTEXT_MENU_ITEM_GROUP_ALARM_SOUND, itemIndex );
        }
        break;

      // Shares the long-pressed row rather than what the service is playing, using the same text
      // builder that the options-menu share uses for a selected row.
      case CONTEXT_MENU_ITEM_GROUP_SHARE:
        if ( shareEnabled )  {
          Intent intent = null;
          if ( playlist != null )  {
            selectedItem = playlist.getItem( itemIndex );
            if ( selectedItem != null )  {
              String shareText = buildNowPlayingText( selectedItem );
              if ( shareText.length() == 0 )  {
                shareText = getString( R.string.listening_to, AdGate.getTitle( this, listeningIndex ) );
              }  // end if use fallback share string
              // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
              // startActivity below runs only when this intent was built.
              intent = new Intent( Intent.ACTION_SEND );
              intent.setType( "text/plain" );
              intent.putExtra( Intent.EXTRA_TEXT, shareText );
            }
            else
              Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
          }
          else
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
          if ( intent != null )
            startActivity( intent );
        }
        break;

      // Downloads a row with auto-play requested. A PLAY intent for AudioService is built with the
      // row index, playlist id, manager prefix, title and a nested PendingIntent that reloads the
      // playlist. It is wrapped in a PendingIntent and handed to the cache service as the
      // download's auto-play intent.
      case CONTEXT_MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY:  {
        if ( playlist == null )
          break;
        selectedItem = playlist.getItem( itemIndex );
        if ( selectedItem == null  ||  !selectedItem.isDownloadable()  ||  selectedItem.type.isLiveStream() )
          break;
        // Each PendingIntent gets its own request code from IdGenerator. PendingIntents that
        // differ only in extras would otherwise be reused with their old extras.
        int requestId = IdGenerator.next();
        Playlist currentPlaylist = this.playlist;
        String title = selectedItem.title;
        // A player type of 0 is passed here, as in the other PLAY and START intents of this class.
        Intent playActionIntent = new Intent( "com.belnorex.bible.king.james.audio.action.PLAY", null,
            this, AudioService.class );
        playActionIntent.putExtra( EXTRA_TRACK_INDEX, itemIndex );
        playActionIntent.putExtra( EXTRA_PLAYER_TYPE, 0 );
        if ( currentPlaylist != null )
          playActionIntent.putExtra( EXTRA_PLAYLIST_ID, currentPlaylist.id );
        playActionIntent.putExtra( EXTRA_PLAYLIST_MANAGER_PREFIX, Audio177968_PlaylistManager.getPrefix() );
        if ( title != null  &&  !title.isEmpty() )
          playActionIntent.putExtra( EXTRA_TITLE, title );
        // The service reloads the playlist with this intent before playing
        Intent loadIntent = Audio177968_PlaylistManager.buildLoadIntent( this,
            "Audio177968_playlist.json" );
        // The load intent gets a second IdGenerator code, different from requestId, so the two
        // PendingIntents stay apart.
        playActionIntent.putExtra( EXTRA_PLAYLIST_LOAD_INTENT,
            PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
        PendingIntent playIntent = PendingIntent.getService( this,
            requestId, playActionIntent, 0 );
        if ( playIntent == null )  {
          Toast.makeText( this, R.string.error_unable_to_start_audio_service,
              Toast.LENGTH_LONG ).show();
          break;
        }
        // A bound cache service is called directly. Otherwise the download is sent as an intent,
        // and startService starts the service if it is not running.
        if ( audioCacheService != null )
          audioCacheService.startDownload( selectedItem.uri, false, true, playIntent );
        else  {
          // With no bound cache service, the DOWNLOAD action carries the URI, the auto-play flag
          // and the play PendingIntent as extras instead of method arguments.
          Intent downloadIntent = new Intent(
              "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class );
          downloadIntent.putExtra( EXTRA_FROM_URI, selectedItem.uri );
          downloadIntent.putExtra( EXTRA_AUTOPLAY, true );
          downloadIntent.putExtra( EXTRA_AUTOPLAY_INTENT, playIntent );
          startService( downloadIntent );
        }
        logPlayEvent();
        getString( R.string.Audio177968_activity_title );
        Analytics.trackEvent( "Audio", "Play", "Audio177968" );
        break;
      }

      // Download only: the same two paths as download-and-play, but with auto-play off and no play
      // intent.
      case CONTEXT_MENU_ITEM_GROUP_DOWNLOAD:
        if ( playlist != null )  {
          selectedItem = playlist.getItem( itemIndex );
          if ( selectedItem != null  &&  selectedItem.isDownloadable()  &&  !selectedItem.type.isLiveStream() )  {
            if ( audioCacheService == null )  {
              Intent downloadIntent = new Intent(
                  "com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class );
              downloadIntent.putExtra( EXTRA_FROM_URI, selectedItem.uri );
              downloadIntent.putExtra( EXTRA_AUTOPLAY, false );
              startService( downloadIntent );
            }
            else
              audioCacheService.download( selectedItem.uri );
          }
        }
        break;

      // Cancelling has no intent fallback, so it needs the bound cache service; without it the
      // choice is ignored.
      case CONTEXT_MENU_ITEM_GROUP_DOWNLOAD_CANCEL:
        if ( playlist != null  &&  audioCacheService != null )  {
          selectedItem = playlist.getItem( itemIndex );
          if ( selectedItem != null )
            audioCacheService.cancelDownload( selectedItem.uri );
        }
        break;

      // Both play groups behave the same way: play the row and count the play.
      case CONTEXT_MENU_ITEM_GROUP_PLAY:
      case CONTEXT_MENU_ITEM_GROUP_PLAY_TRACK:
        playTrack( itemIndex );
        logPlayEvent();
        getString( R.string.Audio177968_activity_title );
        Analytics.trackEvent( "Audio", "Play", "Audio177968" );
        break;

      case CONTEXT_MENU_ITEM_GROUP_PAUSE:
        // Pause, stop and reset touch playback only when the service plays this same playlist and
        // the chosen item is editable.
        if ( audioService != null  &&  playlist != null
            &&  playlist.isSamePlaylist( audioService.getPlaylist() )
            &&  playlist.isCurrentIndex( itemIndex ) )
        {
          // The startIndex and auto-resume calls match the other hand-overs in this class and come
          // before the control action is sent.
          audioService.startIndex = 0;
          audioService.setAutoResume( false );
          startService( new Intent( audioService.getPauseAction(),
              null, this, audioService.getClass() ) );
        }
        break;

      case CONTEXT_MENU_ITEM_GROUP_STOP:
        if ( audioService != null  &&  playlist != null
            &&  playlist.isSamePlaylist( audioService.getPlaylist() )
            &&  playlist.isCurrentIndex( itemIndex ) )
        {
          audioService.startIndex = 0;
          audioService.setAutoResume( false );
          startService( new Intent( audioService.getStopAction(),
              null, this, audioService.getClass() ) );
        }
        break;

      case CONTEXT_MENU_ITEM_GROUP_RESET:
        if ( audioService != null  &&  playlist != null )  {
          // With the cache service bound, the cached size is cleared in either branch. The list is
          // redrawn only when something was reset.
          boolean reset = false;
          // Example: the service plays this playlist at row 4 and row 4 is chosen, so the position
          // goes to 0 and the cached size is cleared. Choosing row 5 instead only clears row 5's
          // cached size, and only when the cache service is bound.
          if ( playlist.isSamePlaylist( audioService.getPlaylist() )
              && playlist.isCurrentIndex( itemIndex ) )  {
            audioService.startIndex = 0;
            audioService.setAutoResume( false );
            audioService.seekTo( 0 );  // clear the playback position
            if ( audioCacheService != null )
              audioCacheService.setItemSize( playlist.getUri( itemIndex ), 0 );
            reset = true;
          }
          else  if ( audioCacheService != null )  {
            audioCacheService.setItemSize( playlist.getUri( itemIndex ), 0 );
            reset = true;
          }
          if ( reset )  {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
              adapter.notifyDataSetChanged();
          }
        }
        break;

      // Deleting follows the download pattern: a DELETE intent to the cache service when it is
      // unbound, a direct deleteItem call when it is bound.
      case CONTEXT_MENU_ITEM_GROUP_DOWNLOAD_DELETE:
        if ( playlist != null )  {
          selectedItem = playlist.getItem( itemIndex );
          if ( selectedItem != null )  {
            if ( audioCacheService == null )  {
              Intent deleteIntent = new Intent(
                  "com.belnorex.bible.king.james.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class );
              deleteIntent.putExtra( EXTRA_FROM_URI, selectedItem.uri );
              startService( deleteIntent );
            }
            else
              audioCacheService.deleteItem( selectedItem.uri );
          }
        }
        break;

      default:
        return super.onContextItemSelected( item );
    }

    return true;
  }
  /**
   * Only the write-settings request code is handled here, and every result also goes on to the
   * superclass.
   */
  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent data )  {
    // Back from the system write-settings screen: if the right was granted, continue with the
    // storage step for the saved request; otherwise drop it.
    if ( requestCode == REQUEST_CODE_WRITE_SETTINGS )  {
      if ( canWriteSettings() )  {
        // Both saved values must still be set. A cancel in either dialog would have reset them to
        // -1, which drops the request.
        if ( permissionRequestCode != -1  &&  pendingItemIndex != -1 )
          requestStoragePermissionThenSet( permissionRequestCode, pendingItemIndex );
      }
      else  {
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult( requestCode, resultCode, data );
  }
  /**
   * Final step after a storage permission prompt. Request codes 1 to 3 equal the sound menu
   * groups, so each maps to one RingtoneManager type, and the row comes from pendingItemIndex,
   * which was stored before the prompt. An empty grantResults counts as denied.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults )
  {
    switch ( requestCode ) {
      // Example: a ringtone request for row 7 passed code 1 and stored 7, so a grant here calls
      // setAsSound with 7 and TYPE_RINGTONE.
      case REQUEST_STORAGE_WRITE_PERMISSION__RINGTONE:
        if ( grantResults.length > 0
            && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
        {
          setAsSound( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
        }
        break;
      case REQUEST_STORAGE_WRITE_PERMISSION__NOTIFICATION_SOUND:
        if ( grantResults.length > 0
            && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
        {
          setAsSound( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
        }
        break;
      case REQUEST_STORAGE_WRITE_PERMISSION__ALARM_SOUND:
        if ( grantResults.length > 0
            && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
        {
          setAsSound( pendingItemIndex, RingtoneManager.TYPE_ALARM );
        }
        break;
      default:
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults );
    }
    // The pending request is cleared after every result, whether granted, denied or for an unknown
    // code.
    permissionRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Gate for the two-step sound flow: true goes straight to the storage step, and false first
   * shows the write-settings dialog. onActivityResult checks it again after the settings page.
   */
  private boolean canWriteSettings()  {
    // Before Android M, WRITE_SETTINGS is granted at install, so there is nothing to ask for.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )  {
      return Settings.System.canWrite( this );
    }
    else {
      return true;
    }
  }

  @Override
  public String[] getActivityClasses()  {
    return getResources().getStringArray(
      R.array.activity_000_classes );
  }

  @Override
  protected void setContentLayout()  {
    setContentView( R.layout.audio_main );
  }

  /**
   * Refreshing ads also reloads the content ad in this layout's contentAdLayout.
   */
  @Override
  public void refreshAds()  {
    super.refreshAds();
    AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
  }

  /**
   * Registered in onStart for the service's five broadcast actions and removed in onStop, so the
   * controls follow the service only while the activity is started. Each action has its own block
   * that returns when done, and an action not listed passes every test and changes nothing.
   */
  public class AudioServiceReceiver  extends BroadcastReceiver  {
    @Override
    public void onReceive( Context context, Intent intent )  {

      String action = intent.getAction();
      // Broadcasts about another playlist are ignored, so these controls only follow this screen's
      // own playback.
      if ( isPlayingThisPlaylist() == false )
        return;

      if ( "com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals( action ) )  {
        String stateString = intent.getStringExtra(
            "com.belnorex.bible.king.james.extra.STATE" );
        intent.getIntExtra( EXTRA_PLAYER_TYPE, 0 );
        // The state extra must name a PlaybackState constant; valueOf throws on an unknown name
        // and on null.
        switch ( AudioService.PlaybackState.valueOf( stateString ) )  {
          // A new track is starting. Its text is shown, the pause button appears, and the seek bar
          // and time go to zero because position and duration are not yet known.
          case Preparing:
            if ( audioService != null )
              setStatusText( audioService.getNowPlayingText() );
            setPlayingState( true );
            stopTitleBlink();  // if we were paused while at another track
            if ( seekBar != null )
              seekBar.setProgress( 0 );
            setCurrentTimeText( "0:00" );
            break;
          // resetProgress also looks the seek bar up again when onStop has dropped it.
          case Stopped:
            resetProgress();
            setPlayingState( false );
            stopTitleBlink();
            // On stop the status text is blanked, unless it already shows the no-track text.
            if ( statusText != null  &&
                statusText.equals( getString( R.string.no_track ) ) == false )
            {
              setStatusText( "" );
            }
            break;
          // refreshPlaybackUi reads duration and position from the service and restarts the
          // one-second seek loop, which stopped during the pause.
          case Playing:
            refreshPlaybackUi();
            setPlayingState( true );
            stopTitleBlink();  // if we were paused
            break;
          // The seek loop stops by itself because it reschedules only while playing, and the
          // blinking time marks the pause instead.
          case Paused:
            setPlayingState( false );
            startTitleBlink();
            break;
          default:
            break;
        }  // end switch on state

        // The list is redrawn after every state change so its rows match the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null )
          adapter.notifyDataSetChanged();
        return;
      }  // end if state changed

      // Position updates move the seek bar and the elapsed time together.
      if ( "com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals( action ) )  {
        if ( seekBar != null )  {
          // 0 is used when the position extra is missing.
          int progress =
              intent.getIntExtra( "com.belnorex.bible.king.james.extra.SEEK_POSITION", 0 );
          seekBar.setProgress( progress );
          setCurrentTimeText(
              TimeFormatter.format( progress ) );
        }
        return;
      }

      if ( "com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )  {
        String nowPlayingText = intent.getStringExtra(
            "com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT" );
        // A missing or empty text shows the no-track string. With the service stopped, any other
        // text is replaced by an empty string, unless the no-track text is already showing.
        if ( nowPlayingText == null  ||  nowPlayingText.length() == 0 )  {
          nowPlayingText = getString( R.string.no_track );
        }
        else  if ( audioService != null
            &&  audioService.getState() == AudioService.PlaybackState.Stopped
            &&  statusText != null
            &&  statusText.equals( getString( R.string.no_track ) ) == false )
        {
          nowPlayingText = "";
        }
        setStatusText( nowPlayingText );
        return;
      }

      // A track change brings no update of its own here.
      if ( "com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals( action ) )  {
        return;
      }

      // A service error replaces the status line with its message; a missing message leaves the
      // line unchanged.
      if ( "com.belnorex.bible.king.james.broadcast.ERROR".equals( action ) )  {
        String errorText = intent.getStringExtra(
            "com.belnorex.bible.king.james.extra.ERROR_MESSAGE" );
        if ( errorText != null )
          setStatusText( errorText );
      }

    }  // end onReceive
  }  // end AudioServiceReceiver

  public class AudioCacheServiceReceiver  extends BroadcastReceiver  {
    @Override
    public void onReceive( Context context, Intent intent )  {
    }
  }  // end AudioCacheServiceReceiver

  public class SetRingtoneReceiver  extends BroadcastReceiver  {
    @Override
    public void onReceive( Context context, Intent intent )  {
      String action = intent.getAction();
      if ( !"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals( action ) )  {
        "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals( action );
      }
    }  // end onReceive
  }  // end SetRingtoneReceiver

  /**
   * Receives the manager's replies to the LOAD, EXPAND and SAVE intents this activity sends.
   * LOADED and EXPANDED both adopt Audio177968_PlaylistManager.getCurrentPlaylist, give it the
   * stored modes, sync it into the service and redraw. NOT_LOADED turns a failed load into an
   * expansion from the resource arrays.
   */
  public class PlaylistManagerReceiver  extends BroadcastReceiver  {
    @Override
    public void onReceive( Context context, Intent intent )  {

      String action = intent.getAction();

      if ( "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )  {

        // Only hand the loaded playlist to the service if it has none or the same one
        boolean updateService = !( audioService == null
            ||  audioService.getPlaylist() != null
                &&  !audioService.getPlaylist().isSamePlaylist( playlist ) );
        // Read before the playlist is replaced, since getRepeatMode and getShuffleMode fall back
        // to the current playlist's modes when no preferences are available.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // updateService was computed above against the old playlist. Example: no service gives
        // false; a service with no playlist gives true; a service already on this playlist gives
        // true; a service on another playlist gives false, so another screen's playback is left
        // alone.
        Playlist newPlaylist = Audio177968_PlaylistManager.getCurrentPlaylist();
        if ( newPlaylist != null )  {
          // The modes are applied before syncServicePlaylist, so the service receives the new
          // playlist with the preferred modes already set.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist( playlist );
          refreshList();
          updateModeIndicators();
          // savePlaylist passes this same object to the manager through setCurrentPlaylist before
          // it starts the SAVE intent.
          savePlaylist();
          if ( updateService )  {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();  // must be called after refreshList so we have an adapter
          if ( audioService != null  &&  isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused )
          {
            startTitleBlink();  // already paused
          }
        }  // end if non-null playlist loaded
        return;
      }

      // No stored playlist could be loaded, so the tracks are built from the resource arrays
      // instead.
      if ( "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )  {
        expandPlaylist();
        return;
      }

      // Unlike the LOADED path, this path neither saves nor calls refreshPlaybackUi, so the player
      // keeps its current display.
      if ( "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )  {

        boolean updateService = !( audioService == null
            ||  audioService.getPlaylist() != null
                &&  !audioService.getPlaylist().isSamePlaylist( playlist ) );
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio177968_PlaylistManager.getCurrentPlaylist();
        if ( newPlaylist != null )  {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist( playlist );
          refreshList();
          updateModeIndicators();
          // No save here; the request built in expandPlaylist already asks the manager to save
          // after expanding.
          if ( updateService )  {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }
        }  // end if non-null playlist expanded
        // The spinner stops whether or not a playlist came back.
        stopRefreshAnimation();
        return;
      }

      // Only the ERROR broadcast passes this test; PLAYLIST_SAVED needs no handling.
      if ( !"com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
          &&  "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.ERROR".equals( action ) )  {
        String statusCodeString = intent.getStringExtra( "com.belnorex.bible.king.james.PlaylistManager.extra.STATUS" );
        if ( statusCodeString != null )  {
          // The status extra must hold the name of a PlaylistStatus constant, or valueOf throws
          // IllegalArgumentException.
          PlaylistStatus statusCode = PlaylistStatus.valueOf( statusCodeString );
          switch ( statusCode )  {
            // A failed expansion stops the spinner that expandPlaylist started. Other status codes
            // leave the screen as it is.
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }  // end switch on status code
        }  // end if status string provided
      }  // end if status error
    }  // end onReceive
  }  // end PlaylistManagerReceiver

  // Gives the service the new playlist, keeping its current track where possible.
  private void syncServicePlaylist( Playlist newPlaylist )  {
    // Nothing happens without a service or a playlist.
    if ( audioService == null  ||  newPlaylist == null )
      return;
    // When the service holds no playlist, the new one is handed over as it is, without copying the
    // player state.
    Playlist servicePlaylist = audioService.getPlaylist();
    if ( servicePlaylist != null )  {
      Playlist.prepare();
      // isIdentical compares against the playlist field. Every call shown passes that same field,
      // so this tests whether the service already holds this exact object.
      if ( !servicePlaylist.matches( playlist ) )  {
        // A different playlist is left out and not handed to the service.
        if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
          return;
        // The service playlist's index is trusted only while it still points at the item the
        // service is playing. Otherwise that item is looked up in the new playlist, first as an
        // item and then by URI.
        int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
        // Example: the service playlist's index is 2 and its row 2 is the service's current item,
        // so 2 is kept and set on the new playlist if that playlist has at least three rows. If
        // row 2 held another item, the current item is searched for in the new playlist; if it is
        // found at row 5, row 5 is used instead.
        if ( servicePlaylistIndex == -1
            || AudioItem.areSame(
                servicePlaylist.getItem( servicePlaylistIndex ),
                audioService.getCurrentItem() ) == false )
        {
          AudioItem currentItem = audioService.getCurrentItem();
          if ( currentItem != null )  {
            servicePlaylistIndex = newPlaylist.indexOf( currentItem );
            // If the exact item is not found, try to find it by URI
            if ( servicePlaylistIndex == -1 )
              servicePlaylistIndex = newPlaylist.indexOfUri( currentItem.uri );
          }
          else
            servicePlaylistIndex = -1;
        }
        // When the lookup finds nothing (-1) or the index is out of range, the new playlist's
        // current index is left as it was.
        if ( newPlaylist.isValidIndex( servicePlaylistIndex ) )
          newPlaylist.setCurrentIndex( servicePlaylistIndex );
      }
      // Copying the service's state keeps the player state saved by saveListPosition in step.
      newPlaylist.playerState = audioService.getState();
    }
    // Reached unless the service holds a different playlist. The service then holds newPlaylist
    // with startIndex 0.
    audioService.setPlaylist( newPlaylist );
    audioService.startIndex = 0;
  }

  /**
   * Order: the stored preference, then the current playlist, then the service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode()  {
    Playlist.RepeatMode repeatMode = readRepeatMode();
    // readRepeatMode turns a missing key into OFF, so the fallbacks below run only when getPrefs
    // returns null.
    if ( repeatMode == null )  {
      if ( playlist != null )
        repeatMode = playlist.repeatMode;
      else  if ( audioService != null )
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }
  /**
   * Order: the stored preference, then the current playlist, then the service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()  {
    Playlist.ShuffleMode shuffleMode = readShuffleMode();
    // Likewise, a missing key already reads as SEQUENTIAL, so these fallbacks run only when there
    // is no preferences object.
    if ( shuffleMode == null )  {
      if ( playlist != null )
        shuffleMode = playlist.shuffleMode;
      else  if ( audioService != null )
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  private Playlist.RepeatMode readRepeatMode()  {
    SharedPreferences prefs = getPrefs();
    // Returns null only when no preferences object exists, and a missing key reads as OFF. A
    // stored value that is not a RepeatMode name makes valueOf throw.
    return prefs != null
        ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) )
        : null;
  }
  /**
   * Same rules as readRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode readShuffleMode()  {
    SharedPreferences prefs = getPrefs();
    return prefs != null
        ? Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) )
        : null;
  }
  /**
   * Both indicators follow the stored modes, so they match the modes that the shuffle and repeat
   * buttons will toggle from.
   */
  private void updateModeIndicators()  {
    updateShuffleIndicator( getShuffleMode() );
    updateRepeatIndicator( getRepeatMode() );
  }
  private void updateShuffleIndicator( Playlist.ShuffleMode mode )  {
    ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
    if ( shuffleIndicator == null )
      return;
    int color;
    switch ( mode )  {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
        color = inactiveIconColor;
        break;
      // Shuffle keeps whatever icon is showing and only takes the active tint.
      case SHUFFLE:
        color = activeIconColor;
        break;
      default:
        shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
        shuffleIndicator.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
        return;
    }
    shuffleIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
  }
  /**
   * Chooses the repeat icon and tint. Example: ONE_TRACK shows the repeat-one icon in the active
   * colour; OFF and ALL_TRACKS both show the plain repeat icon, inactive for OFF and active for
   * ALL_TRACKS.
   */
  private void updateRepeatIndicator( Playlist.RepeatMode mode )  {
    ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
    if ( repeatIndicator == null )
      return;
    int color;
    switch ( mode )  {
      case OFF:
        repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
        color = inactiveIconColor;
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
        color = activeIconColor;
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
        repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
        color = activeIconColor;
        break;
      default:
        repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
        repeatIndicator.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
        return;
    }
    repeatIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
  }
  /**
   * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
   * stored preference, in that order, then shows the message if one is given. The options menu
   * passes null to skip the toast, while the indicator button passes the on or off text.
   */
  private void setPlaylistMode( Playlist.ShuffleMode mode, String message )  {
    if ( playlist != null )  {
      playlist.shuffleMode = mode;
      // The local playlist is reshuffled each time shuffle is chosen.
      if ( mode == Playlist.ShuffleMode.SHUFFLE )
        playlist.shuffle();
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if ( servicePlaylist != null )  {
      servicePlaylist.shuffleMode = mode;
      // The service copy is reshuffled only when its order differs from the local one, so a shared
      // instance is not shuffled twice. With no local playlist it is always reshuffled.
      if ( mode == Playlist.ShuffleMode.SHUFFLE
          && ( playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true ) )
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator( mode );
    SharedPreferences prefs = getPrefs();
    if ( prefs != null )  {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if ( prefsEditor != null )  {
        // Stored under the key readShuffleMode reads. commit writes synchronously, so the next
        // read sees the new mode.
        prefsEditor.putString( "PLAYLIST_MODE", mode.name() );
        prefsEditor.commit();
      }
    }
    if ( message != null  &&  message.length() > 0 )
      showToast( message );
  }
  /**
   * Repeat works like shuffle without the reshuffle. The service is told through its own
   * setRepeatMode, the local playlist field is set, and the mode is stored for getRepeatMode.
   */
  private void setRepeatMode( Playlist.RepeatMode mode, String message )  {
    if ( audioService != null )
      audioService.setRepeatMode( mode );
    if ( playlist != null )
      playlist.repeatMode = mode;
    updateRepeatIndicator( mode );
    SharedPreferences prefs = getPrefs();
    if ( prefs != null )  {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if ( prefsEditor != null )  {
        // Stored under the key readRepeatMode reads.
        prefsEditor.putString( "REPEAT_MODE", mode.name() );
        prefsEditor.commit();
      }
    }
    if ( message != null  &&  message.length() > 0 )
      showToast( message );
  }
  /**
   * True when the service's playlist is the same playlist as this screen's, whether it is playing,
   * paused or stopped; callers check the state separately.
   */
  private boolean isPlayingThisPlaylist()  {
    return audioService != null  &&  playlist != null
        && playlist.isSamePlaylist( audioService.getPlaylist() );
  }
  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static final String MOUNTED_OK = "mounted";
  private static boolean isExternalStorageMounted()  {
    return MOUNTED_OK.equals(
        Environment.getExternalStorageState() );
  }
  /**
   * Last step of the sound flow, reached once both permissions are granted. It checks the item and
   * the device, then leaves the actual setting to SetRingtoneService.
   */
  private void setAsSound( int itemIndex, int mediaType )  {
    // Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
    // a phone radio for ringtones. Each failure shows a toast and stops.
    if ( isExternalStorageMounted() == false )  {
      String text = getString(
          R.string.unable_to_set_no_external_storage,
          soundTypeName( mediaType ) );
      Toast.makeText( Audio177968.this, text, Toast.LENGTH_LONG ).show();
      return;
    }
    if ( playlist == null )  {
      Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
      return;
    }
    // An index outside the playlist gives null here and never reaches getItem.
    AudioItem selectedItem = playlist.isValidIndex( itemIndex )
        ? playlist.getItem( itemIndex )
        : null;
    if ( selectedItem == null )  {
      Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
      return;
    }
    if ( selectedItem.type.isLiveStream() )  {
      String text = getString(
          R.string.unable_to_set_live_stream,
          soundTypeName( mediaType ) );
      Toast.makeText( Audio177968.this, text, Toast.LENGTH_LONG ).show();
      return;
    }
    // Only ringtones need a phone radio; notification and alarm sounds pass this check on any
    // device.
    if ( hasTelephony() == false  &&  mediaType == RingtoneManager.TYPE_RINGTONE )  {
      Toast.makeText( Audio177968.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
      return;
    }
    // SetRingtoneService does the setting, given the item, its folder and the RingtoneManager
    // type.
    Intent intent = new Intent( this, SetRingtoneService.class );
    intent.putExtra( "com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", selectedItem );
    intent.putExtra( "com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
    intent.putExtra( "com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", mediaType );
    startService( intent );
  }  // end setAsSound
  /**
   * Storage step of the sound flow. Without WRITE_EXTERNAL_STORAGE it prompts, first explaining in
   * a dialog when the system asks for a rationale, and the answer arrives in
   * onRequestPermissionsResult under requestCode. With the permission already held it calls
   * setAsSound at once.
   */
  private void requestStoragePermissionThenSet( int requestCode, int itemIndex )  {
    // The request is stored before any prompt because the answer arrives later in a callback.
    this.permissionRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    if ( ContextCompat.checkSelfPermission(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
        != PackageManager.PERMISSION_GRANTED )  {
      // We don't have permission, so request permission
      // and then do what we need to do when permission
      // is granted (or denied):
      if ( ActivityCompat.shouldShowRequestPermissionRationale(
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
      {
        // Prompt the user once explanation has been shown
        showConfirmDialog(
          getString( R.string.file_save_permission_request ),
          new DialogInterface.OnClickListener()  {
            @Override
            public void onClick( DialogInterface dialog, int which )  {
              switch ( which )  {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is read from the field at click time. It still equals the
                  // requestCode stored above unless a reset happened in between.
                  ActivityCompat.requestPermissions(
                      Audio177968.this,
                      new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      Audio177968.this.permissionRequestCode );
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Declining or cancelling drops the pending request, so a later result does not
                  // act on it.
                  Audio177968.this.permissionRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog )  {
              Audio177968.this.permissionRequestCode = -1;
              pendingItemIndex = -1;
            }
          } );
        return;
      }  // end if should show permission request rationale
      // Request permission. The result will be received in onRequestPermissionsResult()
      ActivityCompat.requestPermissions( this,
          new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode );
      return;
    }  // end if not already has permission

    // We already have permission, so just do the thing that
    // required the permission:
    switch ( requestCode )  {
      // This mapping from group id to RingtoneManager type matches onRequestPermissionsResult,
      // which handles the same codes after a prompt.
      case CONTEXT_MENU_ITEM_GROUP_RINGTONE:
        setAsSound( itemIndex, RingtoneManager.TYPE_RINGTONE );
        break;
      case CONTEXT_MENU_ITEM_GROUP_NOTIFICATION_SOUND:
        setAsSound( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
        break;
      case CONTEXT_MENU_ITEM_GROUP_ALARM_SOUND:
        setAsSound( itemIndex, RingtoneManager.TYPE_ALARM );
        break;
      default:
        break;
    }
    // The work above has already run, so the pending request is cleared here rather than in a
    // callback.
    this.permissionRequestCode = -1;
    this.pendingItemIndex = -1;
  }  // end requestStoragePermissionThenSet
  /**
   * Write-settings step of the sound flow, used when canWriteSettings is false. The request is
   * stored first and then a dialog asks. OK opens the system write-settings page, whose return
   * lands in onActivityResult; Cancel or dismissal clears the request.
   */
  private void requestWriteSettingsPermission( int requestCode, int selectedItem )  {
    this.permissionRequestCode = requestCode;
    this.pendingItemIndex = selectedItem;
    showConfirmDialog(
      getString( R.string.write_settings_permission_request ),
      new DialogInterface.OnClickListener()  {
        @Override
        public void onClick( DialogInterface dialog, int which )  {
          switch ( which )  {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
              // Opens the system page for this package; the answer arrives in onActivityResult
              // with REQUEST_CODE_WRITE_SETTINGS.
              intent.setData( Uri.parse( "package:com.belnorex.bible.king.james" ) );
              startActivityForResult( intent, REQUEST_CODE_WRITE_SETTINGS );
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio177968.this.permissionRequestCode = -1;
              pendingItemIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel( DialogInterface dialog )  {
          permissionRequestCode = -1;
          pendingItemIndex = -1;
        }
      } );
  }
  /**
   * Both buttons share one listener, which tells them apart by its which argument. Back presses
   * and outside taps reach cancelListener instead.
   */
  private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener )  {
    new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener )
        .setOnCancelListener( cancelListener ).create().show();
  }
  /**
   * Names the sound type for the error toasts in setAsSound.
   */
  private String soundTypeName( int mediaType )  {
    int resourceInt;
    switch ( mediaType )  {
      case RingtoneManager.TYPE_RINGTONE:
        resourceInt = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceInt = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceInt = R.string.alarm_sound;
        break;
      default:
        // Only the three RingtoneManager types used by the menu are accepted.
        throw new IllegalArgumentException( "Invalid type: " + mediaType );
    }
    return getString( resourceInt );
  }
  private boolean hasTelephony()  {
    // Returns false if the device has no phone radio
    TelephonyManager manager =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone radio.
    return ( manager == null )
        ? true
        : ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
  }
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  @Override
  protected boolean checkAccess() {
    return activityHelper.isEnabled( this, "none" );
  }

  @Override
  protected String getActivityType()  {
    return "Audio";
  }
  @Override
  protected String getActivityTitle() {
    return getString( R.string.Audio177968_activity_title );
  }
  /**
   * An onlineColor of -1 leaves the control bar's background as it is. The offline colour goes on
   * to applyThemeColors, where -1 means the theme colours are used.
   */
  @Override
  protected void applyColors( int onlineColor, int offlineColor ) {
    if ( onlineColor != -1 )  {
      backgroundColor = onlineColor;
      LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
      if ( controls != null )
        controls.setBackgroundColor( backgroundColor );
    }
    applyThemeColors( offlineColor );
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Blinks the current time while playback is paused
  private BlinkTimer titleBlinker = new BlinkTimer( new Runnable() {
    @Override
    public void run()  {
      // The view is set only once setCurrentTimeText has looked it up, so early ticks do nothing.
      if ( currentTimeView != null )  {
        currentTimeView.setVisibility(
            titleBlinkOn ? View.VISIBLE : View.INVISIBLE );
        // Each tick flips visibility, and stopTitleBlink forces the view back to visible.
        titleBlinkOn = ! titleBlinkOn;
      }
    }
  } );
  /**
   * Starts false, so the first tick hides the time and the second shows it again.
   */
  private boolean titleBlinkOn = false;

  /**
   * Ticks on the main thread through the seek bar's postDelayed. It stops at once when the service
   * or the cached seek bar is gone, and onStop sets seekBar to null.
   */
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public void run()  {
      if ( audioService == null  ||  seekBar == null )
        return;
      int position = audioService.getPosition();
      // -1 means no position. The seek bar clamps it to 0 and the time reads 0:00.
      if ( position != -1 )  {
        seekBar.setProgress( position );
        setCurrentTimeText( TimeFormatter.format( position ) );
      }
      else  {
        seekBar.setProgress( position );
        setCurrentTimeText( "0:00" );
      }
      // Reschedules itself every 1000 ms only while playing, so the loop ends by itself after a
      // pause or stop.
      if ( audioService.isPlaying() )
        seekBar.postDelayed( this, 1000L );
    }
  };

  /**
   * The pending sound request, shared by the permission steps and their callbacks; -1 in both
   * fields means nothing is pending. Every grant, denial, cancel or completion sets both back to
   * -1.
   */
  private int permissionRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Unlike refreshPlaybackUi, this looks the seek bar up only when none is cached.
   */
  private void resetProgress()  {
    if ( seekBar == null )
      seekBar = (SeekBar) findViewById( R.id.seekbar );
    if ( seekBar != null )
      seekBar.setProgress( 0 );
    setCurrentTimeText( "0:00" );
  }

  private void startTitleBlink()  {
    if ( titleBlinker != null )
      titleBlinker.start();
  }
  private void stopTitleBlink()  {
    // The blinker is stopped only when the time view exists.
    if ( titleBlinker != null  &&  currentTimeView != null )  {
      titleBlinker.stop();
      currentTimeView.setVisibility( View.VISIBLE );
    }
  }

  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * bindPending marks a bind that was sent but may not have connected yet. onStart binds only when
   * neither flag is set, and onStop unbinds when either one is set.
   */
  private boolean serviceBound = false, cacheBound, bindPending = false;

  int listeningIndex = -1;

  /**
   * Redraws the whole player from the service. When the service holds this playlist, it shows an
   * enabled seek bar with duration, position, status and button state; otherwise it shows a
   * disabled, zeroed player with the no-track text. Without a seek bar in the layout nothing is
   * redrawn.
   */
  private void refreshPlaybackUi()  {
    // Looked up again every time because onStop drops the cached view.
    seekBar = (SeekBar) findViewById( R.id.seekbar );
    if ( seekBar == null )
      return;
    if ( audioService != null  &&  isPlayingThisPlaylist() )  {
      seekBar.setEnabled( true );
      if ( audioService.hasTrack() )  {
        // The seek bar runs from 0 to the duration, so positions from the service and from user
        // drags share one scale.
        seekBar.setMax( audioService.getDuration() );
        // The track name is set only when no title view is cached or the status still reads
        // no-track. A text set by a broadcast is kept.
        if ( trackTitleView == null  ||  statusText == null
            ||  statusText.equals( getString( R.string.no_track ) ) )
          setStatusText( audioService.getNowPlayingText() );
        // -1 means there is no position yet and shows as 0 and 0:00, as in seekBarUpdater.
        int position = audioService.getPosition();
        String positionText;
        if ( position != -1 )  {
          seekBar.setProgress( position );
          positionText = TimeFormatter.format( position );
        }
        else  {
          seekBar.setProgress( 0 );
          positionText = "0:00";
        }
        setCurrentTimeText( positionText );
        int duration = audioService.getDuration();
        setTotalTimeText( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );
        // Starts the one-second position loop.
        if ( audioService.isPlaying() )
          seekBar.postDelayed( seekBarUpdater, 1000L );
      }
      else
        seekBar.setProgress( 0 );
      // A new listener replaces the previous one on every refresh.
      seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )  {
          // Only user drags seek, and only while the service plays this playlist; otherwise just
          // the time text follows.
          if ( fromUser  &&  audioService != null )  {
            if ( isPlayingThisPlaylist() )
              audioService.seekTo( progress );
            setCurrentTimeText( TimeFormatter.format( progress ) );
          }
        }

        @Override
        public void onStartTrackingTouch( SeekBar bar )  {}

        @Override
        public void onStopTrackingTouch( SeekBar bar )  {}
      } );
      // setPlayingState checks isPlayingThisPlaylist again, and it is true at this point.
      setPlayingState( audioService.isPlaying() );
      return;
    }
    // Not playing this playlist: disable seeking and show an empty player.
    seekBar.setEnabled( false );
    seekBar.setProgress( 0 );
    setPlayingState( false );
    setCurrentTimeText( "0:00" );
    setTotalTimeText( "0:00" );
    setStatusText( getString( R.string.no_track ) );
    stopTitleBlink();
    // The list is redrawn to match the idle player.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if ( adapter != null )
      adapter.notifyDataSetChanged();
  }

  /**
   * Play and pause share one spot: exactly one is visible and the other is GONE. Each button is
   * looked up once and then cached.
   */
  private void setPlayingState( boolean playing )  {
    // Pause is shown only while the service plays this playlist.
    boolean showPause = playing  &&  isPlayingThisPlaylist();
    if ( playButton == null )
      playButton = (ImageButton) findViewById( R.id.play );
    if ( playButton != null )
      playButton.setVisibility( showPause ? View.GONE : View.VISIBLE );
    if ( pauseButton == null )
      pauseButton = (ImageButton) findViewById( R.id.pause );
    if ( pauseButton != null )
      pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
  }

  /**
   * Plays a row through the service's PLAY action. The row is read through the adapter, so with no
   * adapter or no item at that row only the playlist's current index moves and nothing plays.
   */
  private void playTrack( int index )  {
    // The index is set before the service receives the playlist, so both point at the chosen
    // track.
    if ( playlist != null )
      playlist.setCurrentIndex( index );
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem( index ) : null;
    // Without a service or an item at the row nothing is sent, and the current index set above
    // stays where it was moved.
    if ( item != null  &&  audioService != null )  {
      audioService.setPlaylist( playlist );
      audioService.startIndex = 0;
      audioService.setAutoResume( false );  // sets playback state to "ready" so other methods will work
      Intent intent = new Intent(
          audioService.getPlayAction(),
          null,
          this,
          audioService.getClass() );
      intent.putExtra( EXTRA_TRACK_INDEX, index );
      startService( intent );
      // Dropped so setStatusText finds the view again.
      trackTitleView = null;
      // If not bound yet, bind with the same intent and leave; onServiceConnected refreshes the
      // UI.
      if ( serviceBound == false )  {
        bindPending = true;
        // The PLAY intent already went through startService; binding with it only sets up the
        // connection, which then refreshes the UI.
        bindService( intent, audioConnection, BIND_AUTO_CREATE );
        return;
      }
      refreshPlaybackUi();
    }
  }  // end play track

  private void setStatusText( String text )  {
    // Kept apart from the view so onSaveInstanceState can carry it across recreation.
    statusText = text;
    // Looked up lazily. playTrack and onStop drop the view, so the next call finds it again.
    if ( trackTitleView == null )
      trackTitleView = (TextView) findViewById( R.id.track_title );
    if ( trackTitleView != null )  {
      trackTitleView.setText( text );
    }
  }

  private int backgroundColor;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private View trackInfoView;
  /**
   * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu then
   * starts it. Saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean needRefreshAction;
  /**
   * The refresh item, null until the menu is built and whenever refresh is removed. The spinner
   * runs as its expanded action view.
   */
  private MenuItem refreshItem;

  /**
   * Scroll offset of the info dialog, set to 0 for new info and saved while the dialog is showing.
   */
  int trackInfoScrollY;
  /**
   * The info dialog's texts, filled by setTrackInfo, saved in onSaveInstanceState and shown by
   * onPrepareDialog, where an empty value hides its row.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is non-null from the menu choice until the lookup
   * ends, and it is saved so a recreated activity counts the lookup as pending.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task; set to null when the lookup ends or is canceled.
   */
  TrackInfoTask trackInfoLoader;
  /**
   * URI whose metadata lookup failed, compared by isNewBadHtml and restored from saved state in
   * onCreate. volatile makes a write on one thread visible to reads on another.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog is open; cleared by its OK and cancel handlers and saved across
   * recreation.
   */
  boolean showingTrackInfo;
  /**
   * Whether the playlist goes through the manager; decides saving in onStop and reloading in
   * onRestart.
   */
  private boolean playlistExpandable;

  private void startRefreshAnimation()  {
    // Before the menu item exists, the start is deferred until onCreateOptionsMenu finds the
    // refresh item.
    if ( refreshItem != null )  {
      android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
      startProgressWhenReady = false;
    }
    else
      startProgressWhenReady = true;  // start once the menu item exists
  }
  /**
   * Also clears the deferred start, so a later menu build does not start the spinner again.
   */
  private void stopRefreshAnimation()  {
    if ( refreshItem != null )
      android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
    startProgressWhenReady = false;
  }
  /**
   * The playlist this screen shows. After onServiceConnected or playTrack it may be the very
   * object the service holds.
   */
  private Playlist playlist;
  /**
   * Row requested by the launching intent's AutoPlayTrack extra, -1 when none. It is consumed by
   * onServiceConnected or refreshList, whichever first runs with both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;
  private TrackInfoLoader listState;
  private int rotation = -1;
  private boolean retainingInstance;
  /**
   * Created on the thread that builds the activity, so posted runnables run on the main thread.
   */
  private final Handler handler = new Handler();

  /**
   * Views cached on first lookup. onStop drops trackTitleView and seekBar, while the others stay
   * for the activity's lifetime.
   */
  private ImageButton playButton, pauseButton;
  private TextView totalTimeView,  currentTimeView;
  private SeekBar seekBar;
  private TextView trackTitleView;
  /**
   * Last text given to setStatusText. Several handlers compare it with the no-track string before
   * deciding to overwrite it, and it is saved across recreation.
   */
  private String statusText;

  /**
   * Null while unregistered: onStart creates and registers each receiver, and onStop unregisters
   * it and sets it back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The sync started by the cache connection; onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The group id tells onContextItemSelected which action was picked, and the item id carries the
   * playlist position. The first three groups also serve as storage permission request codes and
   * as the values kept in permissionRequestCode.
   */
  private final static int CONTEXT_MENU_ITEM_GROUP_RINGTONE = 1;
  private final static int CONTEXT_MENU_ITEM_GROUP_NOTIFICATION_SOUND = 2;
  private final static int CONTEXT_MENU_ITEM_GROUP_ALARM_SOUND = 3;
  private final static int CONTEXT_MENU_ITEM_GROUP_SHARE = 4;
  private final static int CONTEXT_MENU_ITEM_GROUP_TRACK_INFO = 6;
  private final static int CONTEXT_MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
  private final static int CONTEXT_MENU_ITEM_GROUP_DOWNLOAD = 12;
  private final static int CONTEXT_MENU_ITEM_GROUP_DOWNLOAD_CANCEL = 13;
  private final static int CONTEXT_MENU_ITEM_GROUP_PLAY = 14;
  private final static int CONTEXT_MENU_ITEM_GROUP_PLAY_TRACK = 15;
  private final static int CONTEXT_MENU_ITEM_GROUP_PAUSE = 16;
  private final static int CONTEXT_MENU_ITEM_GROUP_STOP = 17;
  private final static int CONTEXT_MENU_ITEM_GROUP_RESET = 18;
  private final static int CONTEXT_MENU_ITEM_GROUP_DOWNLOAD_DELETE = 19;
  /**
   * Ids of the managed dialogs used with showDialog, onCreateDialog, onPrepareDialog and
   * removeDialog.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Kept apart from 1 to 3 so the write-settings result in onActivityResult is never taken for a
   * runtime permission request.
   */
  private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * These codes share the values 1 to 3 with the ringtone, notification and alarm menu groups.
   * requestStoragePermissionThenSet passes the group id as the permission request code, so
   * changing either set alone breaks onRequestPermissionsResult.
   */
  private final static int REQUEST_STORAGE_WRITE_PERMISSION__RINGTONE = 1;
  private final static int REQUEST_STORAGE_WRITE_PERMISSION__NOTIFICATION_SOUND = 2;
  private final static int REQUEST_STORAGE_WRITE_PERMISSION__ALARM_SOUND = 3;

  /**
   * Extra keys put on the intents sent to AudioService and AudioCacheService.
   */
  private final static String EXTRA_TRACK_INDEX = "com.belnorex.bible.king.james.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.belnorex.bible.king.james.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.extra.PLAYLIST_ID";
  private static final String EXTRA_TITLE = "com.belnorex.bible.king.james.extra.TITLE";
  private static final String EXTRA_FROM_URI = "com.belnorex.bible.king.james.extra.FROM_URI";
  private static final String EXTRA_AUTOPLAY = "com.belnorex.bible.king.james.extra.AUTOPLAY";
  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT";
  private static final String EXTRA_AUTOPLAY_INTENT = "com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT";


  /**
   * Returns audio_event, which is the lower-cased Audio followed by _event.
   */
  private static String logPlayEvent()  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Chooses the active and inactive icon colours and tints every player control. The shuffle and
   * repeat indicators start inactive here, and updateModeIndicators later retints them by mode.
   */
  private void applyThemeColors( int onlineColor )  {

    // -1 means the colours come from the toolbar theme. The active colour contrasts with the
    // toolbar colour, and the inactive one blends the two.
    if ( onlineColor == -1 )  {
      int themeStyle = ThemeUtils.resolveResourceId(
          this, R.attr.toolbar_theme );
      if ( themeStyle != 0 )
        activeIconColor = ThemeUtils.getTextColor(
            ThemeUtils.wrapTheme( this, themeStyle ) );
    }
    else
      activeIconColor = onlineColor;
    // The inactive colour starts equal to the active one and blends only when a toolbar theme
    // resolves.
    inactiveIconColor = activeIconColor;
    int themeStyle = ThemeUtils.resolveResourceId(
        this, R.attr.toolbar_theme );
    if ( themeStyle != 0 )  {
      inactiveIconColor = ThemeUtils.getSecondaryTextColor(
          ThemeUtils.wrapTheme( this, themeStyle ),
          activeIconColor );
    }

    ImageView playIcon = (ImageView) findViewById( R.id.play );
    if ( playIcon != null )
      playIcon.setColorFilter(
          activeIconColor, PorterDuff.Mode.SRC_IN );
    ImageView pauseIcon = (ImageView) findViewById( R.id.pause );
    if ( pauseIcon != null )
      pauseIcon.setColorFilter(
          activeIconColor, PorterDuff.Mode.SRC_IN );
    TextView trackTitle = (TextView) findViewById( R.id.track_title );
    if ( trackTitle != null )
      trackTitle.setTextColor( activeIconColor );
    TextView currentTime = (TextView) findViewById( R.id.time_current );
    if ( currentTime != null )
      currentTime.setTextColor( activeIconColor );
    ImageView prevIcon = (ImageView) findViewById( R.id.prev );
    if ( prevIcon != null )
      prevIcon.setColorFilter(
          activeIconColor, PorterDuff.Mode.SRC_IN );
    ImageView nextIcon = (ImageView) findViewById( R.id.next );
    if ( nextIcon != null )
      nextIcon.setColorFilter(
          activeIconColor, PorterDuff.Mode.SRC_IN );
    ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
    if ( shuffleIndicator != null )
      shuffleIndicator.setColorFilter(
          inactiveIconColor, PorterDuff.Mode.SRC_IN );
    ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
    if ( repeatIndicator != null )
      repeatIndicator.setColorFilter(
          inactiveIconColor, PorterDuff.Mode.SRC_IN );
    TextView totalTime = (TextView) findViewById( R.id.time_total );
    if ( totalTime != null )
      totalTime.setTextColor( activeIconColor );
  }
  /**
   * ARGB white with alpha 0xDF, which is 223 of 255 or about 87 % opaque.
   */
  private int activeIconColor = 0xDFFFFFFF;
  /**
   * Same as the active colour until applyThemeColors runs.
   */
  private int inactiveIconColor = 0xDFFFFFFF;

  /**
   * Binds the current playlist to the list, then honours at most one pending auto-play request,
   * provided a service is bound.
   */
  private void refreshList()  {
    if ( recyclerView == null )
      return;
    // The adapter is created once; later calls only swap its playlist.
    if ( recyclerView.getAdapter() == null )
      recyclerView.setAdapter( new AudioListAdapter(
            this,
            this,  // ContextMenuListener
            this,  // ItemClickListener
            playlist,
            R.layout.audio_list_row_audio177968 ) );
    else  {
      AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
      if ( audioAdapter != null )
        audioAdapter.setPlaylist( playlist );
    }
    // The saved scroll position is restored after each swap, so a reload keeps the user's place.
    restoreListPosition();
    if ( playlist != null && audioService != null )  {
      if ( autoPlayTrack >= 0 )  {  // user selected an individual track
        // Example: with autoPlayTrack 3 and the service paused on another playlist, row 3 starts.
        // With the pause on this playlist nothing plays, and autoPlayTrack still becomes -1.
        boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
        // Auto-play starts only when the service is active, or when it is paused on another
        // playlist. A pause on this playlist is not overridden.
        if ( audioService.isStopped()
            || ( audioService.isPaused() && isSamePlaylist == false ) )  {
          playTrack( autoPlayTrack );
        }
        // The track request is cleared even when playback was not started.
        autoPlayTrack = -1;
      }
      else  {
        // With neither a row nor a first-row request pending, there is no auto-play to do.
        if ( autoPlayPending == false )
          return;
        boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
        if ( audioService.isStopped()
            || ( audioService.isPaused() && isSamePlaylist == false ) )  {
          playTrack( 0 );
        }
      }
      autoPlayPending = false;
    }  // end if playlist and service set
  }  // end refreshList

  private SharedPreferences getPrefs()  {
    // Shuffle and repeat live in a named file. List position and track go to getPreferences, which
    // is private to this activity class.
    return getSharedPreferences( "com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE );
  }
  /**
   * Scrolls to the row saved by saveListPosition, or to the top when nothing was stored.
   */
  private void restoreListPosition()  {
    SharedPreferences prefs = getPreferences( MODE_PRIVATE );
    if ( prefs == null )  return;
    int listIndex = prefs.getInt( "listIndex", 0 );
    if ( layoutManager != null )
      layoutManager.scrollToPosition( listIndex );
  }
  /**
   * Stores the first fully visible row in this activity's own preferences, together with the
   * playlist's player state and current index.
   */
  private void saveListPosition()  {
    if ( layoutManager == null )  return;
    int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    // -1 means no fully visible row, so 0 is stored instead.
    if ( firstIndex == -1 )
      firstIndex = 0;
    SharedPreferences prefs = getPreferences( MODE_PRIVATE );
    if ( prefs == null )  return;
    SharedPreferences.Editor prefsEditor = prefs.edit();
    if ( prefsEditor == null )  return;
    prefsEditor.putInt( "listIndex", firstIndex );
    // playerState is copied from the service in syncServicePlaylist, so it reflects the last sync.
    if ( playlist != null )  {
      prefsEditor.putString(
          "playerState", playlist.playerState.name() );
      prefsEditor.putInt(
          "currentTrack", playlist.getCurrentIndex() );
    }
    prefsEditor.commit();
  }
  private void savePlaylist()  {
    Intent saveIntent = new Intent(
        "com.belnorex.bible.king.james.Audio177968.PlaylistManager.action.SAVE", null,
        this, Audio177968_PlaylistManager.class );
    saveIntent.putExtra(
        "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
        "Audio177968_playlist.json" );
    // The intent carries only the file name. The playlist itself goes through setLoadedPlaylist,
    // so it must be set before startService.
    Audio177968_PlaylistManager.setCurrentPlaylist( playlist );
    startService( saveIntent );
  }

  /**
   * Asks the manager to load the saved playlist from its JSON file. The reply arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second leads to an
   * expansion.
   */
  private void loadPlaylist( long maxAgeMilliSecs )  {
    Intent loadIntent = new Intent(
        "com.belnorex.bible.king.james.Audio177968.PlaylistManager.action.LOAD", null,
        this, Audio177968_PlaylistManager.class );
    loadIntent.putExtra( "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME",
        "Audio177968_playlist.json" );
    // Maximum age in milliseconds. 86400000 is 24 hours, and onCreate passes 0 while track info is
    // showing.
    loadIntent.putExtra( "com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs );
    startService( loadIntent );
  }
  /**
   * Builds the share text for one item. It uses the title with album, artist and year in brackets,
   * adds the URI for remote items, and falls back to the URI alone when there is no title.
   */
  private String buildNowPlayingText( AudioItem selectedItem )  {
    String nowPlayingText = "";
    if ( selectedItem != null )  {
      String title = selectedItem.title;
      if ( title != null  &&  title.length() > 0 )  {
        boolean albumDefined =
            selectedItem.album != null  &&  selectedItem.album.length() > 0,
            artistDefined =
                selectedItem.artist != null  &&  selectedItem.artist.length() > 0,
            yearDefined =
                selectedItem.year != null  &&  selectedItem.year.length() > 0;
        // Example: title "T" with album "A" and year "Y" gives "T (A, Y)". Artist "B" alone gives
        // "T (B)". With none of the three, the title stands alone.
        if ( albumDefined || artistDefined || yearDefined )  {
          title += " (";
          // Example: title T with album A, artist B and year Y gives T (A, B, Y); album A with
          // artist B gives T (A, B).
          if ( albumDefined )  {
            title += selectedItem.album;
            if ( artistDefined )  {
              title += ", ";
              title += selectedItem.artist;
            }
            if ( yearDefined )  {
              title += ", ";
              title += selectedItem.year;
            }
          }
          else  if ( artistDefined )  {
            title += selectedItem.artist;
            if ( yearDefined )  {
              title += ", ";
              title += selectedItem.year;
            }
          }
          else  if ( yearDefined )  {
            title += selectedItem.year;
          }
          title += ")";
        }  // end if at least one of album, artist, year defined
        // The title always wins over the URI; remote items add the URI after it.
        nowPlayingText = title;
        // Remote items also carry their URI, after one space.
        if ( selectedItem.isRemote() )  {
          if ( nowPlayingText.length() > 0 )  nowPlayingText += " ";
          nowPlayingText += selectedItem.uri;
        }
      }
      else  if ( selectedItem.uri != null  &&  selectedItem.uri.length() > 0 )  {
        nowPlayingText = selectedItem.uri;
      }
    }

    // Always wrapped in the listening_to format.
    return getString( R.string.listening_to, nowPlayingText );
  }

  /**
   * Fills the info dialog's fields. The listener counts and bitrate from the metadata form one
   * multi-line block under the Shoutcast heading.
   */
  private void setTrackInfo( AudioItem item, TrackMetadata2 metadata )  {
    String shoutcastText;
    // TrackMetadata2.empty() is a sentinel compared by identity and means no metadata.
    if ( metadata != null  &&  metadata != TrackMetadata2.empty() )  {
      String separator = System.getProperty( "line.separator" );
      // A song title follows after two separators, e.g. "Station", blank line, "Song".
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + separator + separator + metadata.getSongTitle()
          : item.title;
      // A nonzero status is shown as online.
      shoutcastText = getString( metadata.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline )
          + separator
          + getString( R.string.metadata_current_listeners,
              Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) )
          + separator
          + getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) )
          + separator
          + getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) )
          + separator
          + getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) );
    }
    else  {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are cleared, so onPrepareDialog hides those rows.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Ends a lookup: it closes the progress dialog, stores the fields and opens the info dialog
   * scrolled to the top. onPrepareDialog calls it directly, with the empty metadata, for a stream
   * whose URI failed before.
   */
  static void applyTrackInfo( final Audio177968 activity, final AudioItem item, final TrackMetadata2 metadata )  {
    // Cleared first so a late callback finds no loader and treats itself as canceled.
    activity.trackInfoLoader = null;
    activity.pendingItem = null;
    if ( activity.handler != null )  {
      // Posted so the dialog changes run on the handler's thread.
      activity.handler.post( new Runnable()  {
        @Override
        public void run()  {
          activity.removeDialog( DIALOG_GETTING_TRACK_INFO );
          activity.setTrackInfo( item, metadata );
          activity.trackInfoScrollY = 0;
          activity.showingTrackInfo = true;
          activity.showDialog( DIALOG_TRACK_INFO );
          Analytics.logEvent( "Audio", "Show Track Info",
              activity.isNewBadHtml( item.uri ) ? "Valid 7.html" : "Invalid 7.html" );
        }
      } );
    }
  }

  /**
   * Ends the lookup: nothing runs or is pending any more.
   */
  static void resetTrackInfoFields( Audio177968 activity )  {
    activity.trackInfoLoader = null;
    activity.pendingItem = null;
  }

  /**
   * New info opens scrolled to the top.
   */
  static void updateTrackInfoViews( Audio177968 activity )  {
    activity.trackInfoScrollY = 0;
  }

  /**
   * The info dialog is built afresh for the new info.
   */
  static void prepareTrackInfoDialog( Audio177968 activity )  {
    activity.removeDialog( DIALOG_TRACK_INFO );
  }

  private boolean isNewBadHtml( String uri )  {
    // A null URI never counts as new, and a URI equal to the last failed one is not retried.
    return uri != null  &&  !uri.equals( lastBadHtml );
  }

  private boolean cacheFileExists( String fileName )  {
    // False when the cache service is not bound or the name is empty.
    return audioCacheService != null  &&  fileName != null  &&  fileName.length() > 0
        &&  new File( audioCacheService.getFilePath( fileName ) ).exists();
  }

  /**
   * Caches the view on first use. Unlike seekBar and trackTitleView, nothing in this class drops
   * it.
   */
  private void setCurrentTimeText( String text )  {
	  if ( currentTimeView == null )
		  currentTimeView = (TextView) findViewById( R.id.time_current );
	  if ( currentTimeView != null )
		  currentTimeView.setText( text );
  }
  /**
   * Same lazy lookup, for the total time view.
   */
  private void setTotalTimeText( String text )  {
	  if ( totalTimeView == null )
		  totalTimeView = (TextView) findViewById( R.id.time_total );
	  if ( totalTimeView != null )
		  totalTimeView.setText( text );
  }
	/**
	 * Feature switches for the row menu: they decide which entries onCreateItemContextMenu adds
	 * and which ones onContextItemSelected accepts. With the values set here, only the track info
	 * and share entries appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Keeps the share item in the action bar, where onOptionsItemSelected handles it.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Sets up the controls and list, restores dialog and status state, then obtains the playlist.
	 * The playlist is built at once from resource arrays, loaded or expanded through the manager,
	 * or left to a manager broadcast already in flight. Services are bound in onStart, so the
	 * first hand-over to the service happens in onServiceConnected.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )  {
		super.onCreate( savedInstanceState );
		// Local broadcasts connect the receivers to the services and the playlist manager within
		// this app.
		broadcastManager = LocalBroadcastManager.getInstance( this );

		setActivityTitle( R.string.Audio177968_activity_title );

		ViewStub musicControlsStub = (ViewStub)
				findViewById( R.id.music_controls );
		if ( musicControlsStub != null ) {
			musicControlsStub.setLayoutResource(
					R.layout.music_controls );
			// -1 (View.NO_ID) keeps the inflated layout's own id.
			musicControlsStub.setInflatedId( -1 );
			if ( musicControlsStub.inflate() == null ) {
				musicControlsStub.setVisibility( View.GONE );
			}
		}

		// Every control calls onClick, which switches on the view id.
		if ( playButton == null ) {
			playButton =
					(ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null ) {
			pauseButton =
					(ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null ) {
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null ) {
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null ) {
			shuffleIndicator.setOnClickListener( this );
		}
		ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null ) {
			repeatIndicator.setOnClickListener( this );
		}


		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// The list's own size does not depend on its content, so item changes skip a full layout
		// pass.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		boolean trackInfoPending;
		// Restores the values saved by onSaveInstanceState.
		if ( savedInstanceState != null ) {
			trackInfoPending = savedInstanceState.getBoolean(  "ShowingTrackInfo" );
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A saved pending item means a track-info lookup was in progress, so it counts as
			// pending.
			if ( pendingItem != null )
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setStatusText( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		// The intent is read only on a fresh start, so a recreation does not replay the requested
		// row.
		if ( intent != null  &&  savedInstanceState == null ) {
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		// No first-row request is made here; the AutoPlayTrack extra is the only source of
		// auto-play.
		autoPlayPending = false;

		// While the manager is loading or expanding, its broadcast delivers the playlist, so none
		// is built here.
		if ( Audio177968_PlaylistManager.isLoadingOrExpanding( this ) == false ) {
			// The expandable check decides the path: either the manager loads or expands the
			// playlist, or the arrays are turned into one right here.
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio177968_track_types,
					R.array.Audio177968_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Don't let a cached playlist expire while track info is showing
				loadPlaylist( !showingTrackInfo && !trackInfoPending ? 86400000L : 0L );
			}  // end if playlist can be loaded/expanded
			else {
				// Not expandable: the playlist is built from the resource arrays at once and
				// shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.id = "Audio177968/playlist_96";
				expander = expander.addTracks( this,
						R.array.Audio177968_track_files,
						R.array.Audio177968_track_titles,
						R.array.Audio177968_track_descriptions,
						R.array.Audio177968_track_types );
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// ownerClass records this activity's class name on the playlist.
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				// No service is bound yet at this point, so refreshList only binds the adapter and
				// auto-play waits for onServiceConnected.
				refreshList();
			}  // end not expandable case
		}  // end if not loading or expanding
		else {  // yes loading or expanding
			// Restored state already holds the expandable flag, so it is computed only on a fresh
			// start.
			if ( savedInstanceState == null ) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
						R.array.Audio177968_track_types,
						R.array.Audio177968_track_files );
			}
			// An expansion still running from before keeps its spinner across recreation.
			if ( Audio177968_PlaylistManager.isExpanding( this ) ) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) {
			rotation = display.getRotation();
		}

		// Applied last, after all control views exist.
		applyThemeColors( -1 );

	}

	private Toast toast = null;
  private void showToast( String text )  {
    if ( text == null  ||  text.length() == 0 )
      return;
    // One Toast is reused, so quick repeated taps replace its text instead of queueing.
    if ( toast == null )
      toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
    if ( toast != null )  {
      toast.setText( text );
      toast.show();
    }
  }
  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. The
   * reply arrives in PlaylistManagerReceiver, where PLAYLIST_EXPANDED or an ERROR_EXPANDING status
   * stops the spinner started here.
   */
  private void expandPlaylist()  {
    Intent expandIntent = new Intent(
        "com.belnorex.bible.king.james.Audio177968.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio177968_PlaylistManager.class );

    // A playlist with id, modes and owner goes to the manager; the track arrays follow as extras.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
    expander.id = "Audio177968/playlist_96";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Audio177968_PlaylistManager.setCurrentPlaylist( expander.build() );

    expandIntent.putExtra( "com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177968_track_files );
    expandIntent.putExtra( "com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177968_track_titles );
    expandIntent.putExtra( "com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177968_track_descriptions );
    expandIntent.putExtra( "com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177968_track_types );
    expandIntent.putExtra( "com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177968_playlist.json" );
    expandIntent.putExtra( "com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
    startService( expandIntent );
    // Started right after the request so a spinner shows while the manager works; before the menu
    // exists, the start is deferred.
    startRefreshAnimation();
  }

  /**
   * Inflates the list menu, keeps or removes the share and refresh items, and keeps a reference to
   * the refresh item for the spinner.
   */
  @Override
  public boolean onCreateOptionsMenu( Menu menu )  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(
        R.menu.audio_list_options_menu, menu );
    if ( shareActionEnabled ) {
      MenuItem shareItem = menu.findItem( R.id.share );
      if ( shareItem != null )  {
        shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        if ( shareItem != null )  {
          shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          shareItem.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    }  // end if show share action
    else {
      menu.removeItem( R.id.share );
    }

    // Refresh appears only for expandable playlists. A spinner start requested before the menu
    // existed runs now.
    if ( needRefreshAction ) {
      refreshItem = menu.findItem( R.id.refresh );
      if ( startProgressWhenReady ) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem( R.id.refresh );
    }

    return super.createOptionsMenu( inflater, menu );
  }

  /**
   * Runs each time a managed dialog is shown. The info dialog is filled from the trackInfo fields.
   * The progress dialog starts the lookup that suits the item: metadata for live streams, asset
   * info for assets and stream info for anything else.
   */
  @Override
  protected void onPrepareDialog( int id, Dialog dialog )  {
    super.onPrepareDialog( id, dialog );

    if ( id == DIALOG_TRACK_INFO )  {
      // Each optional field hides its heading, line and text when it is empty.
      if ( showingTrackInfo && trackInfoView != null )  {
        TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
        // An empty title shows the track_has_no_title text instead of a blank line.
        if ( titleTextView != null )
          titleTextView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0
              ? trackInfoTitle
              : getString( R.string.track_has_no_title ) );

        View artistHeadingTextView = trackInfoView.findViewById(
          R.id.artist_heading );
        View artistTextLine = trackInfoView.findViewById( R.id.artist_line );
        TextView artistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );
        if ( trackInfoArtist == null || trackInfoArtist.length() == 0 )  {
          if ( artistHeadingTextView != null )
            artistHeadingTextView.setVisibility( View.GONE );
          if ( artistTextLine != null )
            artistTextLine.setVisibility( View.GONE );
          if ( artistTextView != null )
            artistTextView.setVisibility( View.GONE );
        }  // end if Artist string empty
        else  {
          if ( artistHeadingTextView != null )
            artistHeadingTextView.setVisibility( View.VISIBLE );
          if ( artistTextLine != null )
            artistTextLine.setVisibility( View.VISIBLE );
          if ( artistTextView != null )  {
            artistTextView.setText( trackInfoArtist  );
            artistTextView.setVisibility( View.VISIBLE );
          }
        }  // end if Artist string non-empty

        View albumHeadingTextView = trackInfoView.findViewById(
          R.id.album_heading );
        View albumTextLine = trackInfoView.findViewById( R.id.album_line );
        TextView albumTextView = (TextView) trackInfoView.findViewById( R.id.album_text );
        if ( trackInfoAlbum == null || trackInfoAlbum.length() == 0 )  {
          if ( albumHeadingTextView != null )
            albumHeadingTextView.setVisibility( View.GONE );
          if ( albumTextLine != null )
            albumTextLine.setVisibility( View.GONE );
          if ( albumTextView != null )
            albumTextView.setVisibility( View.GONE );
        }  // end if Album string empty
        else  {
          if ( albumHeadingTextView != null )
            albumHeadingTextView.setVisibility( View.VISIBLE );
          if ( albumTextLine != null )
            albumTextLine.setVisibility( View.VISIBLE );
          if ( albumTextView != null )  {
            albumTextView.setText( trackInfoAlbum  );
            albumTextView.setVisibility( View.VISIBLE );
          }
        }  // end if Album string non-empty

        View yearHeadingTextView = trackInfoView.findViewById(
          R.id.year_heading );
        View yearTextLine = trackInfoView.findViewById( R.id.year_line );
        TextView yearTextView = (TextView) trackInfoView.findViewById( R.id.year_text );
        if ( trackInfoYear == null || trackInfoYear.length() == 0 )  {
          if ( yearHeadingTextView != null )
            yearHeadingTextView.setVisibility( View.GONE );
          if ( yearTextLine != null )
            yearTextLine.setVisibility( View.GONE );
          if ( yearTextView != null )
            yearTextView.setVisibility( View.GONE );
        }  // end if Year string empty
        else  {
          if ( yearHeadingTextView != null )
            yearHeadingTextView.setVisibility( View.VISIBLE );
          if ( yearTextLine != null )
            yearTextLine.setVisibility( View.VISIBLE );
          if ( yearTextView != null )  {
            yearTextView.setText( trackInfoYear  );
            yearTextView.setVisibility( View.VISIBLE );
          }
        }  // end if Year string non-empty

        View shoutcastHeadingTextView = trackInfoView.findViewById(
          R.id.shoutcast_heading );
        View shoutcastTextLine = trackInfoView.findViewById( R.id.shoutcast_line );
        TextView shoutcastTextView = (TextView)
            trackInfoView.findViewById( R.id.shoutcast_text );
        if ( trackInfoShoutcast == null || trackInfoShoutcast.length() == 0 )  {
          if ( shoutcastHeadingTextView != null )
            shoutcastHeadingTextView.setVisibility( View.GONE );
          if ( shoutcastTextLine != null )
            shoutcastTextLine.setVisibility( View.GONE );
          if ( shoutcastTextView != null )
            shoutcastTextView.setVisibility( View.GONE );
        }  // end if ShoutCast string empty
        else  {
          if ( shoutcastHeadingTextView != null )
            shoutcastHeadingTextView.setVisibility( View.VISIBLE );
          if ( shoutcastTextLine != null )
            shoutcastTextLine.setVisibility( View.VISIBLE );
          if ( shoutcastTextView != null )  {
            shoutcastTextView.setText( trackInfoShoutcast  );
            shoutcastTextView.setVisibility( View.VISIBLE );
          }
        }  // end if ShoutCast string non-empty

        View descriptionHeadingTextView = trackInfoView.findViewById(
          R.id.description_heading );
        View descriptionTextLine = trackInfoView.findViewById( R.id.description_line );
        TextView descriptionTextView = (TextView)
            trackInfoView.findViewById( R.id.description_text );
        if ( trackInfoDescription == null || trackInfoDescription.length() == 0 )  {
          if ( descriptionHeadingTextView != null )
            descriptionHeadingTextView.setVisibility( View.GONE );
          if ( descriptionTextLine != null )
            descriptionTextLine.setVisibility( View.GONE );
          if ( descriptionTextView != null )
            descriptionTextView.setVisibility( View.GONE );
        }  // end if Description string empty
        else  {
          if ( descriptionHeadingTextView != null )
            descriptionHeadingTextView.setVisibility( View.VISIBLE );
          if ( descriptionTextLine != null )
            descriptionTextLine.setVisibility( View.VISIBLE );
          if ( descriptionTextView != null )  {
            descriptionTextView.setText( trackInfoDescription  );
            descriptionTextView.setVisibility( View.VISIBLE );
            final ScrollView scroll = (ScrollView)
                trackInfoView.findViewById( R.id.scrollview );
            if ( scroll != null )  {
              // Posted so the scroll applies after the dialog is laid out.
              scroll.post( new Runnable() {
                @Override
                public void run()  {
                  scroll.scrollTo( 0, trackInfoScrollY );
                }
              } );  // end runnable
            }  // end if scrollview loaded
          }  // end if description TextView loaded
        }  // end if Description string non-empty

      }  // end if dialog loaded from resources
    }  // end if showing track info in a dialog
    else  if ( id == DIALOG_GETTING_TRACK_INFO )  {
      // The item stored by the menu choice; without one, the show ends with an analytics event.
      final AudioItem selectedItem = pendingItem;
      if ( selectedItem == null )  {
        if ( handler != null )
          handler.post( new Audio177968$19( this ) );
        Analytics.logEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
        return;
      }  // end if there is no selected item
      // Streams are queried for metadata unless this URL failed before. After a failure, the empty
      // sentinel is shown at once.
      if ( selectedItem.type.isLiveStream() )  {
        // isNewBadHtml is true for any URI other than the last failed one.
        if ( isNewBadHtml( selectedItem.uri ) )  {
          pendingItem = selectedItem;
          MetadataLoader metadataLoader = new MetadataLoader( new Audio177968$16( this, selectedItem ) );
          trackInfoLoader = metadataLoader;
          metadataLoader.execute( new String[] { selectedItem.uri } );
          return;
        }  // end if URL has not already failed
        // The request for this URL already failed, so show what we have
        applyTrackInfo( this, selectedItem, TrackMetadata2.empty() );
        return;
      }  // end if stream

      // Non-stream items always start a lookup. pendingItem is set again so a recreation still
      // counts the lookup as running.
      pendingItem = selectedItem;
      MetadataCallback callback = new Audio177968$17( this, selectedItem );
      if ( selectedItem.isAsset() )  {  // asset
        AssetInfoTask assetInfoTask = new AssetInfoTask( callback );
        trackInfoLoader = assetInfoTask;
        try  {
          String path = selectedItem.uri;
          String folder = playlist != null ? playlist.folder : null;
          // Asset paths are relative to the playlist folder when one is set.
          if ( folder != null &&  ! "".equals( folder ) )
            path = folder + "/" + path;
          // openFd works only for assets stored uncompressed; otherwise it throws and the catch
          // below ends the lookup.
          assetInfoTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
        }
        catch ( IOException e )  {
          // On failure the lookup is dropped and the progress dialog closes with an error toast.
          e.printStackTrace();
          trackInfoLoader = null;
          pendingItem =  null;
          if ( handler != null )
            handler.post( new Audio177968$18( this, selectedItem ) );
        }
        return;
      }
      // Items that are neither streams nor assets are read from their URI.
      StreamInfoTask streamInfoTask = new StreamInfoTask( callback );
      trackInfoLoader = streamInfoTask;
      streamInfoTask.execute( new String[] { selectedItem.uri } );
    }  // end else if dialog is "Getting Track Info"
  }  // end onPrepareDialog
  /**
   * Builds the two managed dialogs, which onPrepareDialog fills on every show. The info dialog's
   * inflated view stays in trackInfoView for that purpose.
   */
  @Override
  protected Dialog onCreateDialog( int id )  {
    switch ( id )  {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from( this ).inflate(
            R.layout.audio_track_info, null );
        return new android.support.v7.app.AlertDialog.Builder( this )
            .setTitle( R.string.track_info_dialog_title )
            .setView( trackInfoView )
              .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which )  {
                  // Closing the dialog either way stops it being restored after recreation.
                  showingTrackInfo = false;
                }
              } )
              .setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog )  {
                  showingTrackInfo = false;
                }
              } )
              .create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog( this );
        progressDialog.setMessage( getString( R.string.getting_track_info ) );
        progressDialog.setIndeterminate( true );
        progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel( DialogInterface dialog )  {
            // Cancels the running lookup; a result that still arrives is ignored because the
            // loader is null.
            if ( trackInfoLoader != null )  {
              trackInfoLoader.cancel( true );  // try to interrupt
              trackInfoLoader = null;
              pendingItem = null;
              removeDialog( DIALOG_GETTING_TRACK_INFO );
            }
          }
        } );
        return progressDialog;
    }  // end switch id
    return super.onCreateDialog( id );
  }  // end onCreateDialog
  /**
   * Handles the player controls. Play first hands this screen's playlist to the service and then
   * sends PLAY for the playlist's current row, so pressing play moves the service to this
   * playlist.
   */
  @Override
  public void onClick( View v )  {
    if ( v == null )  return;
    int id = v.getId();
    if ( id == R.id.play )  {
      if ( audioService != null )  {
        audioService.setPlaylist( playlist );
        audioService.startIndex = 0;
        Intent intent = new Intent(
            audioService.getPlayAction(),
            null,
            this,
            audioService.getClass() );
        // Plays the playlist's current index, or 0 without a playlist.
        intent.putExtra( EXTRA_TRACK_INDEX,
            playlist != null ? playlist.getCurrentIndex() : 0 );
        intent.putExtra( EXTRA_PLAYER_TYPE, 0 );
        startService( intent );
        logPlayEvent();
        getString( R.string.Audio177968_activity_title );
        Analytics.trackEvent( "Audio", "Play", "Audio177968" );
      }  // end if service not null
    }  // end if play button pressed
    else if ( id == R.id.pause )  {
      // Pause and stop are sent whatever playlist the service holds.
      if ( audioService != null )  {
        startService( new Intent(
            audioService.getPauseAction(), null, this, audioService.getClass() ) );
      }
    }  // end if pause button pressed
    else if ( id == R.id.stop )  {
      if ( audioService != null )  {
        startService( new Intent(
            audioService.getStopAction(), null, this, audioService.getClass() ) );
      }
    }  // end if stop button pressed
    else if ( id == R.id.prev )  {
      // When the service plays another playlist, prev and next only move this list's selection.
      if ( isPlayingThisPlaylist() )  {
        startService( new Intent(
            audioService.getPreviousAction(), null, this, audioService.getClass() ) );
      }  // end if playing this playlist
      else  {
        if ( playlist == null )  {
          Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
          return;
        }
        // Moves this playlist's selection only; nothing plays until the user presses play.
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null )
          adapter.notifyDataSetChanged();
      }
    }  // end if previous button pressed
    else if ( id == R.id.next )  {
      if ( isPlayingThisPlaylist() )  {
        startService( new Intent(
            audioService.getNextAction(), null, this, audioService.getClass() ) );
      }  // end if playing this playlist
      else  {
        if ( playlist == null )  {
          Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
          return;
        }
        playlist.next( Playlist.AdvanceReason.MANUAL );
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null )
          adapter.notifyDataSetChanged();
      }
    }  // end if next button pressed
    else if ( id == R.id.indicator_shuffle )  {
      Playlist.ShuffleMode mode = getShuffleMode();
      // Shuffle toggles between two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
      // OFF.
      if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
        setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
      else
        setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
    }  // end if shuffle mode indicator pressed
    else if ( id == R.id.indicator_repeat )  {
      Playlist.RepeatMode mode = getRepeatMode();
      switch ( mode )  {
        case OFF:
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
          break;
        case ONE_TRACK:
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
          break;
        case ALL_TRACKS:
          setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
          break;
        default:
          break;
      }  // end switch on repeat mode
    }  // end if repeat mode indicator pressed
  }  // end onClick
  /**
   * Saves dialog, refresh and status state under the keys that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState( Bundle outState )  {
    super.onSaveInstanceState( outState );

    // Written only while a lookup runs. onCreate treats its presence as a pending lookup, which
    // also loads the cached playlist with a maximum age of 0.
    if ( pendingItem != null )
      outState.putParcelable( "GettingTrackInfo", pendingItem );
    outState.putString( "LastBad7Html", lastBadHtml );

    outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
    // The scroll offset is read only while the dialog is showing; otherwise it is not saved.
    if ( showingTrackInfo && trackInfoView != null )  {
      View scrollView = trackInfoView.findViewById( R.id.scrollview );
      if ( scrollView != null )  {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
      }   // end if scrollView loaded
    }  // end if showing track info in a dialog
    outState.putString( "TrackInfoTitle", trackInfoTitle );
    outState.putString( "TrackInfoAlbum", trackInfoAlbum );
    outState.putString( "TrackInfoArtist", trackInfoArtist );
    outState.putString( "TrackInfoYear", trackInfoYear );
    outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
    outState.putString( "TrackInfoDescription", trackInfoDescription );

    outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
    outState.putBoolean( "NeedRefreshAction", needRefreshAction );

    outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    outState.putString( "StatusText", statusText );
  }  // end onSaveInstanceState
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // True from here until the next onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

	/**
	 * Binds both services, registers the three receivers and redraws the player. Each step is
	 * guarded, so repeated starts do not bind or register twice.
	 */
	@Override
	public void onStart()  {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType( this );

		// Preload the service in case playTrack is never called
		if ( serviceBound == false  &&  bindPending == false) {
			bindPending = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and the
			// player type travel on the binding intent.
			Intent intent = new Intent(
					"com.belnorex.bible.king.james.audio.action.START",
					null,
					this,
					AudioService.class );
			intent.putExtra( EXTRA_PLAYER_TYPE, 0 );
			bindService( intent, audioConnection, BIND_AUTO_CREATE );
		}   // end if service not already bound
		if ( !cacheBound ) {
			// The cache service is bound with a plain explicit intent and no action.
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}
		// Receivers are registered once per start and removed in onStop.
		if ( audioServiceReceiver == null )  {
			IntentFilter filter = new IntentFilter(
					"com.belnorex.bible.king.james.broadcast.STATE_CHANGED" );
			filter.addAction( "com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.belnorex.bible.king.james.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.belnorex.bible.king.james.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.belnorex.bible.king.james.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
		}
		if ( setRingtoneReceiver == null )  {
			IntentFilter filter = new IntentFilter(
					"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.belnorex.bible.king.james.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				broadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}  // end if setRingtoneReceiver null
		if ( playlistManagerReceiver == null )  {
			IntentFilter filter = new IntentFilter(
					"com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.belnorex.bible.king.james.Audio177968.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				broadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}

		// Last, once the receivers are in place.
		refreshPlaybackUi();
	}  // end onStart
	@Override
	public void onStop()  {
		// Everything onStart set up is undone here: the playlist is saved, the sync canceled, both
		// services unbound and the receivers unregistered.
		super.onStop();

		// Skipped while the manager is saving or expanding, so the same file is not saved twice.
		if ( playlistExpandable  &&  !Audio177968_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist();
		}

		// A canceled AsyncTask leaves its loop at the next isCancelled check and gets onCancelled
		// instead of onPostExecute.
		if ( cacheSyncTask != null )  {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if ( serviceBound  ||  bindPending )  {
			unbindService( audioConnection );
			serviceBound = false;
			// bindPending is cleared with the binding so the next onStart binds again.
			bindPending = false;
		}
		if ( cacheBound )  {
			unbindService( cacheConnection );
			cacheBound = false;
		}
		if ( audioServiceReceiver != null )  {
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )  {
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )  {
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// Cached views are dropped and found again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// onServiceConnected starts the blink again after the next bind if still paused.
		stopTitleBlink();
	}  // end onStop

	@Override
	public void onPause()  {
		super.onPause();
		// Saved on every pause so restoreListPosition brings the user back to the same rows.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()  {
		super.onRestart();
		// Only expandable playlists depend on the manager's stored status.
		if ( playlistExpandable ) {
			AdManager.refresh();
			// The manager's last status picks the step: EXPANDED leads to a new expansion, and
			// SAVED to a load with a 24-hour age limit.
			PlaylistStatus status = Audio177968_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	public void onResume()  {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )  {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onUserLeaveHint()  {
	}

	@Override
	public void onDestroy()  {
		// Cancels a pending lookup so its callback finds no loader.
		if ( trackInfoLoader != null )  {
			trackInfoLoader.cancel( true );
			trackInfoLoader = null;
		}
		pendingItem = null;
		// Dropped so no late path reaches the service through this activity.
		audioService = null;
		super.onDestroy();
	}

  /**
   * Each time the menu opens, checks the shuffle and repeat submenu items that match the stored
   * modes.
   */
  @Override
	public boolean onPrepareOptionsMenu( Menu menu )  {

		MenuItem shuffleMode = menu.findItem( R.id.shuffle_mode );
		if ( shuffleMode != null )  {
			SubMenu shuffleMenu = shuffleMode.getSubMenu();
			if ( shuffleMenu != null )  {
				// SEQUENTIAL checks the off item; any other mode checks on.
				MenuItem selectItem = shuffleMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on );
				if ( selectItem != null )
					selectItem.setChecked( true );
			}
		}
		MenuItem repeatMode = menu.findItem( R.id.repeat_mode );
		if ( repeatMode != null )  {
			SubMenu repeatModeMenu = repeatMode.getSubMenu();
			if ( repeatModeMenu != null )  {
        Playlist.RepeatMode mode = getRepeatMode();
        // OFF and any other unmatched mode check the off item.
        int resourceId = R.id.repeat_mode_off;
        switch ( mode )  {
          case ONE_TRACK:
            resourceId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resourceId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
				MenuItem selectItem = repeatModeMenu.findItem( resourceId );
				if ( selectItem != null )
					selectItem.setChecked( true );
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}  // end onPrepareOptionsMenu

  /**
   * Handles the options menu. Shuffle items return false so the superclass also runs, and repeat
   * items need a playlist. Refresh saves the list position and expands again, and share builds its
   * text from the best source available.
   */
  @Override
	public boolean onOptionsItemSelected( MenuItem menuItem ) {
		boolean actionHandled = true;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch ( menuItem.getItemId() ) {

		case R.id.goto_current_track:
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode( shuffleMode, null );
			// Left unhandled so the superclass also sees the choice.
			actionHandled = false;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode( shuffleMode, null );
			actionHandled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat choices are ignored without a playlist.
			if ( playlist == null )  {
				actionHandled = false;
				break;
			}
			repeatMode = Playlist.RepeatMode.OFF;
			setRepeatMode( repeatMode, null );
			break;
		case R.id.repeat_mode_single:
			if ( playlist == null )  {
				actionHandled = false;
				break;
			}
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			setRepeatMode( repeatMode, null );
			break;
		case R.id.repeat_mode_all:
			if ( playlist == null )  {
				actionHandled = false;
				break;
			}
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			setRepeatMode( repeatMode, null );
			break;

		case R.id.refresh:
			// Save the list position so the list is not scrolled back to the top
			saveListPosition();
			expandPlaylist();
			logPlayEvent();
			getString( R.string.Audio177968_activity_title );
			Analytics.trackEvent( "Audio", "Refresh", "Audio177968" );
			Analytics.logEvent( "Audio", "Refresh", null );
			break;
		case R.id.share:
			String nowPlayingText = "";
			// Prefers the prepared track's name plus a remote item's URI, then the selected
			// playlist item, then the station name.
			if ( audioService != null  &&  audioService.hasTrack() )  {
				// Example: now-playing text Song for a remote item with URI u gives the
				// listening_to text for Song, then a space, then u. The no-track text is never
				// used as a title.
				String trackTitleText = audioService.getNowPlayingText();
				if ( trackTitleText != null &&
						trackTitleText.length() > 0  &&
						trackTitleText.equals( getString( R.string.no_track ) ) == false )  {
					nowPlayingText =
							getString( R.string.listening_to, trackTitleText );
				}  // end if trackTitleText should be shown
				AudioItem currentItem = audioService.getCurrentItem();
				if ( currentItem != null  &&  currentItem.isRemote() )  {
					if ( nowPlayingText.length() > 0 )
						nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
				}
			}  // end if service not null and track is prepared
			else  if ( playlist != null  &&  playlist.getCurrentIndex() != -1 )  {
				// With no prepared track in the service, the playlist's selected row is shared.
				nowPlayingText = buildNowPlayingText(
						playlist.getCurrentItem() );
			}
			if ( nowPlayingText.length() == 0 )  {
				// Last resort, no selected or playing item
				nowPlayingText = getString(  R.string.listening_to,
						AdGate.getTitle( this, listeningIndex  ) );
			}
			// The same plain-text ACTION_SEND as the row menu's share.
			Intent intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
			startActivity( intent );
			break;
		case R.id.stop:
			if ( audioService != null )  {
				startService( new Intent(
						audioService.getStopAction(), null, this, audioService.getClass() ) );
			}  // end if we have a service
			break;
		default:
			actionHandled = false;
			break;
		}
		// The superclass runs only for items not handled here.
		return actionHandled  ||  super.onOptionsItemSelected( menuItem );
	}  // end onOptionsItemSelected

  // Brings the cache status of the playlist items in line with the cache files and playback state.
  final class CacheSyncTask extends AsyncTask  {
    /**
     * Must be set before execute; doInBackground reads the activity's fields off the main thread.
     */
    Audio177968 activity;

    /**
     * Runs on a background thread and visits every row once, using the cache service to correct
     * each row's saved flag and state. It returns a Boolean that tells onPostExecute whether to
     * redraw, and it checks for cancellation before each row.
     */
    @Override
    protected final Object doInBackground( Object[] params )  {
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      boolean changed = false;
      // Without a bound cache service or a playlist nothing is checked, and false is returned.
      if ( playlist != null  &&  activity.audioCacheService != null )  {
        // Read once per run, so a setting changed midway takes effect on the next sync.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if ( audioService != null )  {
          boolean isSamePlaylist = activity.playlist.isSamePlaylist( audioService.getPlaylist() );
          // For another playlist, an empty item stands in, so no row counts as current.
          AudioItem currentItem = isSamePlaylist
              ? audioService.getCurrentItem()
              : AudioItem.empty();
          int size = activity.playlist.size();
          for ( int index = 0;  index < size  &&  !isCancelled();  index++ )  {
            AudioItem audioItem = activity.playlist.getItem( index );
            if ( audioItem == null )
              continue;
            String uri = audioItem.uri;
            boolean isCurrent = audioItem.isSameAs( currentItem );
            // Rows the cache service does not know skip straight to the current-track check below.
            if ( activity.audioCacheService.isAvailable( uri ) )  {
              CacheItem cacheItem = activity.audioCacheService.getItem( uri );
              // A saved item whose file is gone or whose storage is unavailable becomes unsaved.
              if ( cacheItem.cached )  {
                if ( !( cacheEnabled  &&  activity.cacheFileExists( cacheItem.fileName ) ) )  {
                  activity.audioCacheService.setItemFlag( uri, false );
                  changed = true;
                }
              }
              else  if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )  {
                // A DOWNLOADED row that is not yet flagged gets the flag when caching is on and
                // its file exists, and is reset to NONE otherwise; either way it counts as a
                // change.
                if ( cacheEnabled  &&  activity.cacheFileExists( cacheItem.fileName ) )
                  activity.audioCacheService.setItemFlag( uri, true );
                else
                  activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                changed = true;
              }
              CacheItem.CacheState status = cacheItem.state;
              // Queued downloads are retried while the network is up. Rows still marked playing or
              // streaming that are no longer current are set to STOPPED.
              if ( autoDownload  &&  status == CacheItem.CacheState.QUEUED )  {
                if ( audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream() )
                  activity.audioCacheService.download( audioItem.uri );
              }
              else  if ( ( status == CacheItem.CacheState.PLAYING  ||  status == CacheItem.CacheState.STREAMING )
                  &&  ( !isSamePlaylist  ||  !isCurrent ) )  {
                activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                changed = true;
              }
            }
            // The current track mirrors the service: STREAMING or PLAYING while playing, PAUSED
            // while paused.
            if ( isSamePlaylist  &&  isCurrent )  {
              // Example: the service streams row 2 of this playlist, so row 2 becomes STREAMING,
              // while a row 5 still marked PLAYING was set to STOPPED above.
              if ( audioService.isPlaying() )  {
                activity.audioCacheService.setItemStatus( uri, audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING );
                changed = true;
              }
              else  if ( audioService.isPaused() )  {
                activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );
                changed = true;
              }
            }
          }
        }
        else  {
          // Without a service, only the saved and downloaded flags are checked.
          int size = activity.playlist.size();
          for ( int index = 0;  index < size  &&  !isCancelled();  index++ )  {
            AudioItem audioItem = activity.playlist.getItem( index );
            if ( audioItem == null )
              continue;
            String uri = audioItem.uri;
            if ( !activity.audioCacheService.isAvailable( uri ) )
              continue;
            CacheItem cacheItem = activity.audioCacheService.getItem( uri );
            // The same flag correction as above. Rows that already agree hit continue, so changed
            // is set only when something was written.
            if ( cacheItem.cached )  {
              if ( cacheEnabled  &&  activity.cacheFileExists( cacheItem.fileName ) )
                continue;
              activity.audioCacheService.setItemFlag( uri, false );
            }
            else  {
              if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                continue;
              if ( cacheEnabled  &&  activity.cacheFileExists( cacheItem.fileName ) )
                activity.audioCacheService.setItemFlag( uri, true );
              else
                activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
            }
            changed = true;
          }
        }
      }
      // True when any cache entry changed.
      return changed;
    }

    @Override
    protected final void onCancelled()  {}

    /**
     * Runs on the main thread, where redrawing the adapter is allowed.
     */
    @Override
    protected final void onPostExecute( Object result )  {
      // doInBackground always returns a boxed boolean, so this cast holds.
      Boolean changed = (Boolean) result;
      // The list is redrawn only when something changed and the task was not canceled.
      if ( !isCancelled()  &&  changed  &&  activity.recyclerView != null )  {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if ( adapter != null )
          adapter.notifyDataSetChanged();
      }
    }
  }

}

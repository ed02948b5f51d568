package com.belnorex.bible.king.james;

/**
 * Fallback that still opens the track info dialog, with only the item's title and description.
 */
final class TrackInfoErrorRunnable implements Runnable
{
   TrackInfoErrorRunnable(Audio178011 activity, AudioItem item)
   {
      outer = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.clearTrackInfo();
      outer.prepareTrackInfo();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.refreshTrackInfo();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

   final Audio178011 outer;

   final AudioItem item;
} // class TrackInfoErrorRunnable

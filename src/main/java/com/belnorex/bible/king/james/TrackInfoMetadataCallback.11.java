package com.belnorex.bible.king.james;

/**
 * Fills and shows the track info dialog. The pending dialog is removed and old info cleared before
 * new values are set.
 */
final class TrackInfoMetadataCallback implements MetadataCallback
{
   TrackInfoMetadataCallback(Audio178011 activity, AudioItem item)
   {
      outer = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata)
   {
      outer.removeDialog(3);
      outer.clearTrackInfo();
      outer.trackInfoTitle = item.title;

      if(metadata != null)
      {
         outer.trackInfoArtist = metadata.artist;
         outer.trackInfoAlbum = metadata.album;
         outer.trackInfoYear = metadata.year;
      }
      else
      {
         // With no metadata the dialog still opens, showing only the title and description.
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }

      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      // Refreshed before showing so the dialog opens with the new values.
      outer.refreshTrackInfo();
      outer.showingTrackInfo = true;
      outer.prepareTrackInfo();
      outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }

   final Audio178011 outer;

   final AudioItem item;
} // class TrackInfoMetadataCallback

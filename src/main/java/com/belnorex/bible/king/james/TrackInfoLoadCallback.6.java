package com.belnorex.bible.king.james;

/**
 * Forwards loader results to the activity, together with the item the request was made for.
 */
final class TrackInfoLoadCallback implements MetadataLoader.ResultListener
{
   TrackInfoLoadCallback(Audio178011 activity, AudioItem item)
   {
      outer = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata2 metadata)
   {
      outer.showTrackInfo(item, metadata);
   }

   @Override
   public final void onStatus(String html, int statusCode)
   {
      // keep the page text for these result codes
      if(statusCode == -3 || statusCode == -1)
      {
         outer.lastBadHtml = html;
      }
   }

   final Audio178011 outer;

   final AudioItem item;
} // class TrackInfoLoadCallback

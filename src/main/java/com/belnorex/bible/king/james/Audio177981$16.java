/*
 * Receives a metadata lookup result for one AudioItem. A result is passed to audio.showTrackInfo
 * together with that item, and error codes -1 or -3 store the item's uri in lastInvalidHtml.
 */
package com.belnorex.bible.king.james;

final class Audio177981$16 implements MetadataLoader.ResultListener {

    final Audio177981 audio;
    final AudioItem val$item;

    Audio177981$16(Audio177981 audio177981, AudioItem audioitem)
    {
        audio = audio177981;
        val$item = audioitem;
    }

   @Override
   public final void onResult( TrackMetadata2 metadataresult )
   {
      audio.showTrackInfo( val$item, metadataresult );
   }

   @Override
   public final void onError( String html, int statusCode )
   {
      // Only codes -1 and -3 record the stream's uri. Any other code is ignored.
      if ( statusCode == -1
            || statusCode == -3 )
      {
         audio.lastInvalidHtml = val$item.uri;
      }
   }
}

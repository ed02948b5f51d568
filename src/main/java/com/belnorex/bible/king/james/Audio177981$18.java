/*
 * Shows dialog 2 for one AudioItem with only its title and description filled in and the other
 * fields blank, and logs the event under an error label.
 */
package com.belnorex.bible.king.james;

final class Audio177981$18 implements Runnable {

    final Audio177981 audio;
    final AudioItem val$item;

    Audio177981$18(Audio177981 audio177981, AudioItem audioitem)
    {
        audio = audio177981;
        val$item = audioitem;
    }

   @Override
   public final void run()
   {
      audio.removeDialog( 3 );
      Audio177981.clearTrackInfo( audio );
      // Unlike Audio177981$17, this prepares the dialog before setting the fields and refreshing
      // them.
      Audio177981.prepareTrackInfoDialog( audio );
      audio.trackInfoTitle = val$item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = val$item.description;
      Audio177981.refreshTrackInfo( audio );
      audio.showingTrackInfo = true;
      audio.showDialog( 2 );
      Analytics.trackEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
   }
}

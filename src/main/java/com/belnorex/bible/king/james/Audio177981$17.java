/*
 * Fills audio's track-info fields from a TrackMetadata callback for one AudioItem, then shows
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * metadata, or are empty strings when it is null.
 */
package com.belnorex.bible.king.james;

final class Audio177981$17 implements MetadataCallback {

    final Audio177981 val$audio;
    final AudioItem val$item;

    Audio177981$17(Audio177981 audio177981, AudioItem audioitem)
    {
        val$audio = audio177981;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata( TrackMetadata trackmetadata )
    {
        val$audio.removeDialog(3);
	Audio177981.clearTrackInfo( val$audio );
        val$audio.trackInfoTitle = val$item.title;
        if(trackmetadata != null)
        {
            val$audio.trackInfoArtist = trackmetadata.artist;
            val$audio.trackInfoAlbum = trackmetadata.album;
            val$audio.trackInfoYear = trackmetadata.year;
        } else
        {
            val$audio.trackInfoArtist = "";
            val$audio.trackInfoAlbum = "";
            val$audio.trackInfoYear = "";
        }
        // Cleared in both branches, since TrackMetadata supplies no value for it.
        val$audio.trackInfoShoutcast = "";
        val$audio.trackInfoDescription = val$item.description;
        Audio177981.refreshTrackInfo(val$audio);
        
         val$audio.showingTrackInfo = true;
         Audio177981.prepareTrackInfoDialog( val$audio );
        val$audio.showDialog(2);
        // The "MediaMetadata" label sets this path apart from the "Error (AssetFileDescriptor)"
        // label used by Audio177981$18.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

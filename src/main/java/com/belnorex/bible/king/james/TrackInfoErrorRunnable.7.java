package com.belnorex.bible.king.james;

final class TrackInfoErrorRunnable implements Runnable
{

    final Audio177996 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(final Audio177996 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This gives the same display as a null-metadata callback. The difference is that the view is
     * prepared before the fields are filled, and the event is labelled as an error.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio177996.clearTrackInfo(audio);
        Audio177996.prepareTrackInfoView(audio);
        audio.trackTitle = this.item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackPath = this.item.path;
        Audio177996.updateTrackInfoFields(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", 
                "Error (AssetFileDescriptor)");
    }

}

/*
 * Runnable that shows track info without any metadata: it closes the fetching dialog, releases the
 * retriever, fills the title and description from the item, leaves the other fields blank, shows
 * the track-info dialog and logs the error path.
 */
package com.belnorex.bible.king.james;

    final class Audio177930$18 implements Runnable {

        final Audio177930 outer;
        private final AudioItem item;


        Audio177930$18(final Audio177930 audio, AudioItem item) {
            outer = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(Audio177930.DIALOG_GET_TRACK_INFO_ID);
            outer.releaseMetadataRetriever();
            outer.loadAdInfo();

            outer.infoTitle = item.title;
            // No metadata is available on this path, so every metadata field is blanked instead of
            // left holding an earlier track's values.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoShoutcast = "";
            outer.infoDescription = item.description;
            outer.addAmazonTags();

            outer.showingTrackInfo = true;

            outer.showDialog(Audio177930.DIALOG_TRACK_INFO_ID);

            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    };

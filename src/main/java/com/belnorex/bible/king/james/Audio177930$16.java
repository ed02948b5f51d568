/*
 * Result listener for a metadata lookup on one AudioItem: a result is passed to
 * Audio177930.setTrackInfoViewContents for that item, and for error codes -3 and -1 the item's uri
 * is stored in the outer object's lastBadHtml.
 */
package com.belnorex.bible.king.james;

    final class Audio177930$16 implements MetadataLoader.ResultListener {

        final Audio177930 outer;
        private final AudioItem item;


        Audio177930$16(final Audio177930 audio, AudioItem item) {
            outer = audio;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackMetadata2 trackInfo)
        {
            Audio177930.setTrackInfoViewContents(outer, item, trackInfo);
        }

        @Override
        public final void onError(final String errorMessage, final int errorStatus)
        {
            // Keep the stream's uri for these two error codes
            if ((errorStatus == -3) ||
                (errorStatus == -1)) {
                outer.lastBadHtml = item.uri;
            }
        }
    }

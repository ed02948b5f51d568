/*
 * Runnable that closes the fetching dialog and shows a long toast saying track info is
 * unavailable; it shows no info dialog and does not touch the metadata retriever.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177930$19 implements Runnable {
        final Audio177930 outer;

        Audio177930$19(final Audio177930 audio) {
            outer = audio;
        }

        @Override
        public final void run() {
            outer.removeDialog(Audio177930.DIALOG_GET_TRACK_INFO_ID);

            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

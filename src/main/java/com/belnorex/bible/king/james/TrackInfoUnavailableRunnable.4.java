package com.belnorex.bible.king.james;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable
{

    final Audio177996 audio;

    TrackInfoUnavailableRunnable(final Audio177996 audio)
    {
        this.audio = audio;
    }

    /**
     * Removes dialog 3 and shows a toast instead of the track info dialog.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}

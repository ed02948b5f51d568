package com.belnorex.bible.king.james;

import android.widget.Toast;

/**
 * Removes the Loading dialog and shows a Toast when the track information could not be loaded.
 */
final class TrackInfoToastRunnable implements Runnable {
    
    final Audio178007 audio;
    
    /**
     * Constructor.
     * 
     * @param audio the audio activity object with which this runnable instance is associated
     */
    TrackInfoToastRunnable(Audio178007 audio) {
        this.audio = audio;
    }
    
    /**
     * Unlike TrackInfoErrorRunnable, this shows no dialog and leaves the activity's track-info
     * fields unchanged.
     */
    @Override
    public final void run() {
        // Remove the Loading dialog.
        audio.removeDialog(3);

        // Display the Toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

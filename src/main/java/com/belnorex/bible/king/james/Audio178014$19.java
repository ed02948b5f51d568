package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio178014$19 implements Runnable {
    final Audio178014 holyBible178014;
    
    Audio178014$19(final Audio178014 holyBible178014) {
        this.holyBible178014 = holyBible178014;
    }
    
    @Override
    public final void run() {
        this.holyBible178014.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.holyBible178014, R.string.unable_to_get_track_info, 1).show();
    }
}

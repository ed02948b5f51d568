/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio178004$19 implements Runnable
{
    final Audio178004 activity;

    Audio178004$19(Audio178004 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

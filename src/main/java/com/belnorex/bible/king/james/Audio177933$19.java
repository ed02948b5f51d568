/*
 * Closes dialog 3 and shows a long toast with unable_to_get_track_info, without opening dialog 2.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177933$19
implements Runnable
{
    final Audio177933 owner;

    Audio177933$19(Audio177933 audio177933)
    {
        this.owner = audio177933;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

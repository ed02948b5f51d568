/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string in a long toast over
 * the activity.
 */
package com.belnorex.bible.king.james;

import android.widget.Toast;

final class Audio177955$19 implements Runnable {

    Audio177955$19(Audio177955 audio177955) {
	activity = audio177955;
    }

    @Override
    public final void run() {
	activity.removeDialog(3);
	Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
	toast.show();
    }

    final Audio177955 activity;
}

package com.belnorex.bible.king.james;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups. A screen keeps the running one and cancels it when the
 * lookup is no longer wanted; a cancelled lookup answers nobody.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

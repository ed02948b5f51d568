/*
 * Reads the player type from the default shared preferences, falling back to STREAM for anything
 * it does not recognise.
 */
package com.belnorex.bible.king.james;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's player settings, in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM when none is stored or the stored name is not a type.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // STREAM is the default both when nothing is stored and, through the loop, when the stored
        // text matches no constant.
        String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // Compares names by hand instead of valueOf, so a stray stored value gives the default
        // instead of an IllegalArgumentException.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}

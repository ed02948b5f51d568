/*
 * Names the one way remote tracks are played, read back by PodcastPreferences.
 */
package com.belnorex.bible.king.james;

/**
 * How the player takes a remote track: STREAM plays it from its address while it loads.
 */
public enum PlayerType {
    STREAM
}

// Stand-in for the ad service's settings, which are not rebuilt here: the placements that the code names.
package com.belnorex.bible.king.james;

public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}

/*
 * Prepares URIs to hand to other apps; only toExternalUri ever changes one.
 */
package com.belnorex.bible.king.james;

import android.net.Uri;

/** Makes the URIs that the web screen hands to other apps. */
public final class UriBuilder {
    private UriBuilder() {
    }

    /** The URI to hand on; the flags name the link's kind for the caller and leave the URI as it is. */
    public static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /** A web address for a browser: one with no scheme is taken as http. */
    public static Uri toExternalUri(Uri uri) {
        return uri.getScheme() == null ? Uri.parse("http://" + uri) : uri;
    }
}

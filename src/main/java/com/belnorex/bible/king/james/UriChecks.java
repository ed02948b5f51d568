/*
 * Classifies URIs by their scheme, comparing the exact strings case-sensitively, and prepares them
 * for messages.
 */
package com.belnorex.bible.king.james;

import android.net.Uri;

/** Tells what kind of link a URI is and how to show it in a message. */
public final class UriChecks {
    /** The scheme of links to the app's own screens. */
    static final String APP_LINK_SCHEME = "andromo";
    private static final int DISPLAY_LENGTH = 40;

    private UriChecks() {
    }

    public static boolean isAppLink(Uri uri) {
        return APP_LINK_SCHEME.equals(uri.getScheme());
    }

    /** A page shipped with the app or on the device, which the web view loads itself. */
    public static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        // A relative URI has no scheme, so it also counts as local.
        return scheme == null || "file".equals(scheme) || "content".equals(scheme) || "about".equals(scheme);
    }

    /** The number of a tel: link with only the characters that a dialer takes. */
    public static Uri normalizeTel(Uri uri) {
        // Everything except digits, +, *, #, comma and semicolon is dropped, so "tel:+1 (2) 3-4"
        // becomes "tel:+1234".
        return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""));
    }

    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String shortenForDisplay(String text) {
        // The text is cut to 39 characters plus the ellipsis, so the result never exceeds 40; text
        // of exactly 40 characters is kept whole.
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }
}

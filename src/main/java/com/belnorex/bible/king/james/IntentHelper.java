/*
 * Builds and starts intents: a view or send-to intent for a link, a browsable view for a web
 * address, and an explicit intent for one of the app's own activities.
 */
package com.belnorex.bible.king.james;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import java.util.Arrays;

/** Hands links to other apps and to the app's own screens. */
public final class IntentHelper {
    private IntentHelper() {
    }

    /** An intent for a link of the given scheme: a message for sms and smsto, a view for others. */
    public static Intent createIntent(Uri uri, String scheme) {
        // The scheme is matched exactly as given, so 'SMS' or a null scheme gets ACTION_VIEW.
        String action = "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    /** Opens the address in a browser; throws ActivityNotFoundException where none is installed. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the screen that an app link names by its host, if it is one of the app's screens. */
    public static boolean openAppLink(Context context, Uri uri) {
        Resources resources = context.getResources();
        String name = uri.getHost();
        // The host must appear in R.array.activity_000_classes; a link with no host returns false
        // without starting anything.
        if (name == null || !Arrays.asList(resources.getStringArray(R.array.activity_000_classes)).contains(name))
            return false;
        try {
            // The host is a simple class name joined to the package name: host 'X' starts the
            // class <package>.X. A listed name with no such class or activity returns false.
            context.startActivity(new Intent(context, Class.forName(context.getPackageName() + "." + name)));
            return true;
        } catch (ClassNotFoundException | android.content.ActivityNotFoundException e) {
            return false;
        }
    }
}

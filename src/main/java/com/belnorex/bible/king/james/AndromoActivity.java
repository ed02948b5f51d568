/*
 * Base activity for every screen. onCreate lays out and colours the screen through subclass hooks,
 * onStart asks checkAccess and records a view event, and onRestart reloads ads. The options menu
 * lists every screen from getActivityClasses under its title, and choosing one starts the class of
 * that name in this package.
 */
package com.belnorex.bible.king.james;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: its layout, title and colours, the ad hooks, and the navigation
 * among the screens of R.array.activity_000_classes, offered in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Menu group of the navigation items; each item's id is its index in the class list. */
    static final int NAVIGATION_GROUP = 1000;

    /** The screens' own check, asked with the kind of gate they use ("none" for no gate). */
    public static class ActivityHelper {
        /**
         * Only the type string is read, never the activity. Any value other than exactly "none",
         * null included, counts as enabled.
         */
        public boolean isEnabled(Activity activity, String type) {
            return !"none".equals(type);
        }
    }

    /** The simple class names of all screens, in navigation order. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract String getActivityType();

    protected abstract void setContentLayout();

    /** Whether this screen's gate is on; when it is, an interstitial is shown on entry. */
    protected boolean checkAccess() {
        return false;
    }

    /** Colours for the screen to apply; -1 keeps the screen's own or the theme's. */
    protected void applyColors(int backgroundColor, int textColor) {
    }

    public void refreshAds() {
        AdManager.refresh();
    }

    protected final void setActivityTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentLayout runs before applyColors so that the views a subclass colours already
        // exist; -1, -1 keeps the default colours.
        setContentLayout();
        applyColors(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (checkAccess())
            AdManager.showInterstitialNextTime();
        Analytics.trackEvent(getActivityType(), "View", getActivityTitle());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        refreshAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    /** Adds the navigation among the screens, each under its title, to the options menu. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            // A screen's title is the string resource named after its class: class "Audio177911"
            // looks up "Audio177911_activity_title". getIdentifier gives 0 when there is no such
            // resource, and the bare class name is shown instead.
            int titleId = getResources().getIdentifier(classes[i] + "_activity_title", "string", getPackageName());
            CharSequence title = titleId != 0 ? getString(titleId) : classes[i];
            menu.add(NAVIGATION_GROUP, i, Menu.NONE, title);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() != NAVIGATION_GROUP)
            return super.onOptionsItemSelected(item);
        // The item id is the index given in createOptionsMenu, so the class list must keep its
        // order between building the menu and the click. A name that does not resolve to a class
        // makes this return false, and nothing starts.
        String name = getPackageName() + "." + getActivityClasses()[item.getItemId()];
        try {
            startActivity(new Intent(this, Class.forName(name)));
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }
}

/*
 * Boots the app through its launcher intent and checks it against R.array.activity_000_classes.
 * The first entry must be the launcher activity, and it must carry the expected title. The options
 * menu must hold one item for each entry, with the item's id equal to its index, and selecting it
 * must start the activity of that name in the app's package. The first test also renders the
 * launcher's window to a PNG.
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/** Starts the app as Android would and goes from its first screen to every screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        // The server is started before the activity, so anything the launcher loads during setup
        // finds it running.
        AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", intent);
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached and laid out before it is drawn.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Saves what the launcher screen shows; README's start command runs this test. */
    @Test
    public void startsAtTheFirstScreenOfTheList() throws Exception {
        Activity activity = launch();
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes[0], activity.getClass().getSimpleName());
        assertEquals(activity.getString(R.string.Html153305_activity_title), activity.getTitle().toString());

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The output path can be overridden with the screenshot system property.
        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void navigationOpensEveryScreen() throws Exception {
        Activity activity = launch();
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < classes.length; i++) {
            // The title resource is found by its name, which is the class name followed by
            // "_activity_title"; getIdentifier returns 0 when no such string exists.
            int titleId = activity.getResources().getIdentifier(classes[i] + "_activity_title", "string", activity.getPackageName());
            // The lookup is by index, so item i must have been added with id i.
            MenuItem item = menu.findItem(i);
            assertEquals(activity.getString(titleId), item.getTitle().toString());
            activity.onOptionsItemSelected(item);
            // getNextStartedActivity also removes the intent it returns, so each pass of the loop
            // sees only the activity that its own selection started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(activity.getPackageName() + "." + classes[i], started.getComponent().getClassName());
        }
    }
}

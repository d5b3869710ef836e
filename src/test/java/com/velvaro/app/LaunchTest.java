/*
 * Starts the app through the launch intent the manifest declares and checks that the launcher
 * stores the default language. It then checks that the launcher hands over to a logged-out Main,
 * and draws Main's window to a PNG.
 */
package com.velvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The launch, and the README's start: the manifest's launcher, then Main as a device shows it. */
public class LaunchTest extends AppTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherStoresLanguageAndOpensMainLoggedOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launcher through the package manager ties the test to the manifest rather
        // than to a named class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // The launcher must store "en" as the Language during setup.
        assertEquals("en", App.Companion.getInstance().getPreferences().getString("Language", null));

        // Running the main looper's clock three seconds ahead lets the launcher's delayed hand-off
        // happen.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        Main main = next(splash, Main.class);

        assertEquals(View.VISIBLE, main.findViewById(R.id.login_and_sign_up).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sign_out).getVisibility());
        // Waits until the latest dialog is dismissed, so that the saved image shows Main itself.
        waitUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        System.out.println("Main's screen: " + saveScreen(main, "main").getAbsolutePath());
    }
}

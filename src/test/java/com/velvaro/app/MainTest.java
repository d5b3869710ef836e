/*
 * Exercises Main without logging in: the double-Back exit, and the pay button when no network is
 * active.
 */
package com.velvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Main's own rules: leaving with Back, and no calls while offline. */
public class MainTest extends AppTest {

    @Test
    public void backOnceWarnsAndTwiceWithinTwoSecondsExits() {
        Main main = start(Main.class, new Intent());
        // The first Back only shows the toast, and the activity must stay open.
        main.onBackPressed();
        assertEquals(main.getString(R.string.touch_again_to_exit), toast());
        assertFalse(main.isFinishing());
        // The second press comes at once, inside the two-second window, so Main finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlinePayShowsTheInternetErrorAndOpensNothing() {
        Main main = start(Main.class, new Intent());
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Pay must show an alert dialog with the internet error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.pay_bt).performClick();
        assertEquals(main.getString(R.string.error_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No intent was started, so the offline path stops before opening any screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

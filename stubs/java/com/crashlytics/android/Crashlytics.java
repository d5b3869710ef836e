// Stand-in for Crashlytics (crash-reporting service): a Fabric kit that only logs the user it is told about.
package com.crashlytics.android;

import android.util.Log;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email: " + email);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
    }
}

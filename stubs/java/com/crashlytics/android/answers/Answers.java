// Stand-in for Crashlytics Answers (analytics service): a Fabric kit that logs the events it is given.
package com.crashlytics.android.answers;

import android.util.Log;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static Answers instance = new Answers();

    public Answers() {
        instance = this;
    }

    public static Answers getInstance() {
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", "content view: " + event);
    }
}

// Stand-in for Fabric (io.fabric.sdk.android.Fabric): starts the given kits and logs it.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    static final String TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context);
            Log.i(TAG, "started " + kit.getClass().getSimpleName());
        }
    }
}

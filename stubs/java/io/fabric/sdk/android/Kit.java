// Stand-in for Fabric's Kit: the common base of the services handed to Fabric.with.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected Context context;

    /** Called by Fabric.with; subclasses may override to set themselves up. */
    protected void onStart(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

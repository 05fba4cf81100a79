package org.lorvetra.andy.sdk.utils;

import android.app.Activity;

/**
 * Runs work on the UI thread of the activity it was made for.
 */
public class RunOnUIThread {

    protected final Activity activity;

    public RunOnUIThread(Activity activity) {
        this.activity = activity;
    }

    public void runOnUIThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
}

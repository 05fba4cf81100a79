package org.lorvetra.andy.sdk.utils;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Tells whether the display kept by init is in its default orientation (rotated by 0 or 180
 * degrees).
 */
public class OrientationUtils {

    protected static Display display;

    public static void init(Context context) {
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public static boolean isDefaultOrientation() {
        int rotation = display.getRotation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }
}

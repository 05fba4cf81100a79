/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat, which is served
 * only as an AAR: it hands the calls on to the Context.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}

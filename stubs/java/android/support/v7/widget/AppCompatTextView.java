/*
 * Stand-in for the support library's android.support.v7.widget.AppCompatTextView, which is served
 * only as an AAR: a plain framework TextView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.TextView;

public class AppCompatTextView extends TextView {

    public AppCompatTextView(Context context) {
        super(context);
    }
}

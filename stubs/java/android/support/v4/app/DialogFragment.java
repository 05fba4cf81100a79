/*
 * Stand-in for the support library's android.support.v4.app.DialogFragment, which is served only
 * as an AAR: it hands everything on to the framework's android.app.DialogFragment.
 */
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}

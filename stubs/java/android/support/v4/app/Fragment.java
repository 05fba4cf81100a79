/*
 * Stand-in for the support library's android.support.v4.app.Fragment, which is served only as an
 * AAR: it hands everything on to the framework's android.app.Fragment.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}

/*
 * Stand-in for Raygun's RaygunClient, the error-reporting service, which no registry serves: it
 * logs the error with its tags and sends nothing.
 */
package main.java.com.mindscapehq.android.raygun4android;

import android.util.Log;

import java.util.List;

public class RaygunClient {

    public static void Send(Throwable throwable, List<String> tags) {
        Log.e("RaygunClient", "Not sent, tags " + tags, throwable);
    }
}

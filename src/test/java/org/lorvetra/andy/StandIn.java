/*
 * Runs an AndyStandIn for a test on a port from freePort and collects everything it prints into an
 * in-memory buffer. awaitPrinted and assertPrinted match regexes against all the text printed so
 * far. Between checks, await drives the Robolectric main looper so that work posted to the UI
 * thread can run. controllerIntent points ControllerActivity at this instance, and each test
 * closes it when done.
 */
package org.lorvetra.andy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorvetra.andy.joypad.activities.ControllerActivity;
import org.lorvetra.andy.standin.AndyStandIn;
import org.robolectric.RuntimeEnvironment;

/**
 * The desktop stand-in, started in the test's JVM on 127.0.0.1, with what it printed.
 */
public class StandIn {
    public final int port = freePort();
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    protected final AndyStandIn andy;

    public StandIn(String password) {
        this(password, Collections.<byte[]>emptyList(), Collections.<byte[]>emptyList());
    }

    public StandIn(String password, List<byte[]> vp8Frames, List<byte[]> aacFrames) {
        // The PrintStream flushes on each println, and ByteArrayOutputStream synchronizes its
        // writes and toString, so the test thread can read while other threads print.
        andy = new AndyStandIn(port, password, vp8Frames, aacFrames, new PrintStream(printed, true));
    }

    public String printed() {
        return printed.toString();
    }

    public void close() throws InterruptedException {
        andy.close();
    }

    public Intent controllerIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ControllerActivity.class)
                .putExtra("ip", "127.0.0.1")
                .putExtra("port", port);
    }

    /** Waits until the stand-in printed a line that matches, and returns its first group. */
    public String awaitPrinted(final String regex) throws Exception {
        final Matcher[] matcher = new Matcher[1];
        // The one-element array lets the lambda hand its Matcher back out. Each check rescans the
        // whole text, so a line printed earlier still matches.
        await(regex, () -> (matcher[0] = Pattern.compile(regex).matcher(printed())).find());
        // Returns group 1 when the regex has a group, such as the number after "x: ", and
        // otherwise the whole match.
        return matcher[0].groupCount() > 0 ? matcher[0].group(1) : matcher[0].group();
    }

    public void assertPrinted(String regex, float expected) throws Exception {
        assertEquals(expected, Float.parseFloat(awaitPrinted(regex)), 0.01f);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            // Idling runs what runOnUiThread posted; the short sleep gives other threads time to
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 makes the system pick an unused port; the socket is closed again at once so
            // the port can be bound by another socket.
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

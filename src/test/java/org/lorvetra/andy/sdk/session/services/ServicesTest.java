package org.lorvetra.andy.sdk.session.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.Surface;

import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.StandIn;
import org.lorvetra.andy.protobuf.Input;
import org.lorvetra.andy.protobuf.RemoteController.ConnectionReply;
import org.lorvetra.andy.protobuf.RemoteController.KeepAlive;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.ProtoHelper;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;
import org.lorvetra.andy.sdk.session.listeners.SessionListener;
import org.lorvetra.andy.sdk.utils.OrientationUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.zeromq.SocketType;
import org.zeromq.ZMQ;

/**
 * The rules under the session's services, each against a plain socket on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    // The sockets are left to the test JVM's end, whose ZMQ threads are daemons.
    private final ZMQ.Context context = ZMQ.context(1);
    /**
     * Has a separate context from the peer sockets. Its identity bytes "phone" arrive as the first
     * frame of each pushed message.
     */
    private final SocketFactory socketFactory = new SocketFactory(ZMQ.context(1), "phone".getBytes());
    /**
     * The peer socket; each bind replaces it.
     */
    private ZMQ.Socket andy;
    private Endpoint endpoint;

    private void bind(SocketType type) {
        andy = context.socket(type);
        // Linger 0 means closing the socket does not wait on unsent messages.
        andy.setLinger(0);
        endpoint = new Endpoint("127.0.0.1", andy.bindToRandomPort("tcp://127.0.0.1"));
    }

    /** Answers each request with the next reply, on its own thread. */
    private void answer(final byte[]... replies) {
        bind(SocketType.REP);
        Thread answering = new Thread(() -> {
            for (byte[] reply : replies) {
                andy.recv();
                andy.send(reply, 0);
            }
        });
        answering.setDaemon(true);
        answering.start();
    }

    private byte[] pulled() throws InterruptedException {
        // Polls without blocking for up to 10 seconds. If nothing arrives, identity stays null and
        // building the String from it throws, which fails the test.
        long deadline = System.currentTimeMillis() + 10000;
        byte[] identity;
        while ((identity = andy.recv(ZMQ.DONTWAIT)) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals("phone", new String(identity));
        // The message frame follows the identity frame.
        return andy.recv();
    }

    @Test
    public void connectionRepliesDecideBetweenPasswordErrorAndEndpoint() throws Exception {
        // The replies are used in order. AUTHORIZE makes tryToConnect return null and ask for a
        // password. ERROR makes sendPassword return null and clears that need. A reply carrying
        // only an endpoint connects. The unparsable bytes make tryToConnect throw
        // ConnectException.
        answer(ConnectionReply.newBuilder().setType(ConnectionReply.Type.AUTHORIZE).build().toByteArray(),
                ConnectionReply.newBuilder().setType(ConnectionReply.Type.ERROR).build().toByteArray(),
                ConnectionReply.newBuilder().setEndpoint(ConnectionReply.Endpoint.newBuilder().setTouches(7)).build().toByteArray(),
                new byte[]{1, 2, 3});
        ConnectionService connection = new ConnectionService(socketFactory, endpoint, ProtoHelper.getMockDeviceInfo());

        assertNull(connection.tryToConnect());
        assertTrue(connection.needPassword());
        assertNull(connection.sendPassword("1234"));
        assertFalse(connection.needPassword());
        assertFalse(connection.connected());
        // A reply without a type connects.
        assertEquals(7, connection.tryToConnect().getTouches());
        assertTrue(connection.connected());
        try {
            connection.tryToConnect();
            fail("an unparsable reply was taken");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void keepAliveStopsAtAnErrorReplyWithoutTellingTheListener() throws Exception {
        // The service must stop at the ERROR reply, so the OK reply is never asked for.
        answer(KeepAlive.newBuilder().setType(KeepAlive.Type.ERROR).build().toByteArray(),
                KeepAlive.newBuilder().setType(KeepAlive.Type.OK).build().toByteArray());
        List<String> heard = new ArrayList<>();
        // Records the name of any listener method called; the list staying empty means the
        // listener was never told.
        SessionListener listener = (SessionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SessionListener.class}, (proxy, method, arguments) -> {
                    heard.add(method.getName());
                    return null;
                });
        KeepAliveService keepAlive = new KeepAliveService(socketFactory, endpoint, 10L, 5000L, null, listener);
        keepAlive.start();
        // Waits up to 5 seconds for the service thread to end after the ERROR reply.
        keepAlive.serviceThread.join(5000);
        assertFalse(keepAlive.serviceThread.isAlive());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void stoppingAPushServiceReleasesAnEventWaitingForRoomInItsQueue() throws Exception {
        // Nothing listens there, so the queue fills once the socket's own buffer of 1000 is full.
        KeyboardService keyboard = new KeyboardService(socketFactory, new Endpoint("127.0.0.1", StandIn.freePort()), 1L);
        keyboard.start();
        Thread input = new Thread(() -> {
            // 2000 events are more than the socket's buffer of 1000 can take, so the producer ends
            // up blocked waiting for room.
            for (int i = 0; i < 2000; i++) {
                keyboard.onKeyboardEvent(true, "29", 0, 0, "a");
            }
        });
        input.start();
        // Waits until the event has waited for a while behind a send that waits for a peer.
        long deadline = System.currentTimeMillis() + 10000;
        int waiting = 0;
        // Needs 10 WAITING samples in a row, 20 ms apart, so a short wait does not count. The
        // whole wait gives up after 10 seconds.
        while (waiting < 10 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            waiting = input.getState() == Thread.State.WAITING ? waiting + 1 : 0;
        }
        assertEquals(Thread.State.WAITING, input.getState());

        // Stopping must wake the blocked producer so its loop can finish within the 5-second join.
        keyboard.stop();
        input.join(5000);
        assertFalse(input.isAlive());
    }

    @Test
    public void sensorAxesAreSwappedOffTheDefaultOrientation() throws Exception {
        bind(SocketType.PULL);
        SensorsService sensors = new SensorsService(socketFactory, endpoint, 20L);
        sensors.start();
        // The rotation is set before OrientationUtils.init reads the display.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        OrientationUtils.init(RuntimeEnvironment.getApplication());

        // At 90 degrees (1, 2, 3) is sent as (-2, 1, 3): x takes minus y, y takes x, and z is
        // unchanged.
        sensors.onSensorChanged(Sensor.TYPE_GYROSCOPE, 1f, 2f, 3f);
        Input.Sensor.Gyroscope gyroscope = Input.Sensor.parseFrom(pulled()).getGyroscope();
        assertEquals(-2f, gyroscope.getX(), 0f);
        assertEquals(1f, gyroscope.getY(), 0f);
        assertEquals(3f, gyroscope.getZ(), 0f);
        sensors.stop();
    }

    @Test
    public void locationsWithoutProviderOrTimeGetDefaults() throws Exception {
        bind(SocketType.PULL);
        LocationsService locations = new LocationsService(socketFactory, endpoint, 20L);
        locations.start();
        // Taken before the call so the default time can be bounded on both sides.
        long before = System.currentTimeMillis();

        // Null provider and time are replaced by "unknown" and the current time. A null altitude
        // is left unset rather than sent as 0.
        locations.onLocationChanged(null, 30.5, 50.25, null, null, null, null, null);
        Input.LocationSensor location = Input.LocationSensor.parseFrom(pulled());
        assertEquals("unknown", location.getProvider());
        assertTrue(location.getTime() >= before && location.getTime() <= System.currentTimeMillis());
        assertEquals(30.5, location.getLongitude(), 0);
        assertFalse(location.hasAltitude());
        locations.stop();
    }
}

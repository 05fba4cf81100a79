/*
 * Runs one remote-control session. connect() starts a background thread that creates a
 * ConnectionService, retries connecting, and answers password requests through the listener. Once
 * connected, launchServices builds one service per enabled channel on endpoints taken from the
 * server's reply and starts them, while audio and video endpoints are only passed to the listener.
 * The add*Event methods forward input to those services when they exist. disconnect() tears
 * everything down on its own thread, and nulling connectionService there also ends connect's retry
 * loop.
 */
package org.lorvetra.andy.sdk.session;

import android.util.Log;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.lorvetra.andy.protobuf.RemoteController;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;
import org.lorvetra.andy.sdk.session.listeners.SessionListener;
import org.lorvetra.andy.sdk.session.services.BaseService;
import org.lorvetra.andy.sdk.session.services.ConnectionService;
import org.lorvetra.andy.sdk.session.services.KeepAliveService;
import org.lorvetra.andy.sdk.session.services.KeyboardService;
import org.lorvetra.andy.sdk.session.services.LocationsService;
import org.lorvetra.andy.sdk.session.services.SensorsService;
import org.lorvetra.andy.sdk.session.services.TouchesService;

public class Session {

    /**
     * Passed to onAuthRequest to signal that no timeout for the password prompt is known.
     */
    protected static final Integer AUTH_REQUEST_TIMEOUT_UNKNOWN = -1;

    protected final SocketFactory socketFactory;
    protected final SessionProfile sessionProfile;
    protected final Endpoint endpoint;
    protected final RemoteController.ConnectionRequest.RemoteControllerInfo rcInfo;
    protected SessionListener sessionListener;
    protected ConnectionService connectionService;
    protected KeepAliveService keepAliveService;
    protected TouchesService touchesService;
    protected KeyboardService keyboardService;
    protected SensorsService sensorsService;
    protected LocationsService locationsService;
    protected RemoteController.ConnectionReply.Endpoint andyConnectionEndpoint;
    /**
     * Holds the services in start order; disconnect stops them in this same order.
     */
    protected List<BaseService> services = new ArrayList<>();

    /**
     * Only the socket factory, base endpoint and rcInfo are copied; the enabled flags, delays and
     * limits are read from the profile when launchServices runs.
     */
    protected Session(SessionProfile sessionProfile) {
        this.sessionProfile = sessionProfile;
        this.socketFactory = sessionProfile.socketFactory;
        this.endpoint = sessionProfile.endpoint;
        this.rcInfo = sessionProfile.rcInfo;
    }

    /**
     * Usage example - Session.getBuilder()...build().
     * Will create new instance of {@link SessionProfileBuilder}.
     */
    public static SessionProfileBuilder getBuilder() {
        return new SessionProfileBuilder();
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * Connect establishes new connection to Andy on a background thread.
     */
    public void connect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    connectionService = new ConnectionService(socketFactory, endpoint, rcInfo);

                    // If the new ConnectionService already reports connected here, the loop body
                    // is skipped, so no services are launched and onConnected is not called.
                    if (!connectionService.connected()) {
                        // The loop runs until a connection succeeds and onConnected returns, or
                        // until disconnect sets connectionService to null. Each pass either
                        // launches services or makes one connection attempt.
                        while (connectionService != null) {
                            if (connectionService.connected()) {
                                launchServices();

                                if (sessionListener != null) {
                                    sessionListener.onConnected();
                                    return;
                                }
                            } else {
                                // The reply's endpoint set is kept for launchServices, which reads
                                // the channel addresses from it.
                                andyConnectionEndpoint = connectionService.tryToConnect();
                            }

                            if (sessionListener != null) {
                                if (connectionService.needPassword()) {
                                    // The listener supplies the password synchronously on this
                                    // thread. The reply to sendPassword replaces the stored
                                    // endpoint set.
                                    andyConnectionEndpoint = connectionService.sendPassword(sessionListener.onAuthRequest(AUTH_REQUEST_TIMEOUT_UNKNOWN));
                                }
                            } else {
                                // Without a listener no password can be obtained and success
                                // cannot be reported, so the catch block below ends the attempt.
                                throw new ConnectException("Can't connect and haven't callbacks");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged and reported through onConnectionError, then
                    // disconnect tears down whatever was already created.
                    Log.e(Session.class.getSimpleName(), "Something went wrong when try to connect", e);

                    if (sessionListener != null) {
                        sessionListener.onConnectionError();
                    }

                    disconnect();
                }
            }
        }.start();
    }

    /**
     * Requires andyConnectionEndpoint from a successful connect. Each service Endpoint pairs the
     * session's base url with the matching value from that reply.
     */
    protected void launchServices() {
        // Created here, started together with the other services below.
        keepAliveService = new KeepAliveService(
                socketFactory,
                new Endpoint(endpoint.url, andyConnectionEndpoint.getKeepAlive()),
                sessionProfile.keepAliveDelay,
                sessionProfile.keepAliveTimeout,
                this,
                sessionListener
        );

        // Not included in services list; the endpoint is handed to the client application.
        if (sessionProfile.audioEnabled) {
            // Called directly, so a listener must be set whenever audio or video is enabled.
            sessionListener.onAudioEndpoint(
                    new Endpoint(
                            endpoint.url,
                            andyConnectionEndpoint.getAudioStream()
                    ),
                    rcInfo.getAudioStreamFormat().name()
            );
        }

        // Not included in services list; the endpoint is handed to the client application.
        if (sessionProfile.videoEnabled) {
            sessionListener.onVideoEndpoint(
                    new Endpoint(
                            endpoint.url,
                            andyConnectionEndpoint.getVideoStream()
                    ),
                    rcInfo.getVideoStreamFormat().name()
            );
        }

        if (sessionProfile.touchesEnabled) {
            touchesService = new TouchesService(
                    socketFactory,
                    new Endpoint(endpoint.url, andyConnectionEndpoint.getTouches()),
                    sessionProfile.touchesServiceHWM,
                    rcInfo.getWidth(),
                    rcInfo.getHeight()
            );
            // When touchesEnabled is true, both touches and keyboard services are created. The
            // list ends up as touches, keyboard, sensors, locations and then keep-alive.
            services.add(touchesService);

            // Keyboard events share the touches endpoint.
            keyboardService = new KeyboardService(
                    socketFactory,
                    new Endpoint(endpoint.url, andyConnectionEndpoint.getTouches()),
                    sessionProfile.keyboardServiceHWM
            );
            services.add(keyboardService);
        }


        if (sessionProfile.sensorsEnabled) {
            sensorsService = new SensorsService(
                    socketFactory,
                    new Endpoint(endpoint.url, andyConnectionEndpoint.getSensors()),
                    sessionProfile.sensorsServiceHWM
            );
            services.add(sensorsService);
        }


        if (sessionProfile.locationsEnabled) {
            locationsService = new LocationsService(
                    socketFactory,
                    new Endpoint(endpoint.url, andyConnectionEndpoint.getLocations()),
                    sessionProfile.locationServiceHWM
            );
            services.add(locationsService);
        }

        // Added last, so keep-alive starts after the input services and is stopped after them.
        services.add(keepAliveService);

        // Starts all created services.
        for (BaseService baseService : services) {
            baseService.start();
        }
    }

    public void addLocationEvent(
            String provider,
            Double longitude,
            Double latitude,
            Double altitude,
            Long time,
            Float accuracy,
            Float bearing,
            Float speed
    ) {
        // May be disabled in configuration.
        if (locationsService != null) {
            // locationsService is also null until launchServices runs, so events sent before the
            // session connects are dropped.
            locationsService.onLocationChanged(provider, longitude, latitude, altitude, time, accuracy, bearing, speed);
        }
    }

    public void addSensorEvent(Integer type, Float x, Float y, Float z) {
        // May be disabled in configuration.
        if (sensorsService != null) {
            sensorsService.onSensorChanged(type, x, y, z);
        }
    }

    public void addTouchEvent(Boolean actionDown, Integer id, Float coordinateX, Float coordinateY) {
        // May be disabled in configuration.
        if (touchesService != null) {
            // The coordinates are forwarded unchanged; the service was built with rcInfo's width
            // and height.
            touchesService.onTouchEvent(actionDown, id, coordinateX, coordinateY);
        }
    }

    public void addKeyboardEvent(
            Boolean isDown,
            String keyCode,
            Integer scanCode,
            Integer metaState,
            String characters
    ) {
        // May be disabled in configuration.
        if (keyboardService != null) {
            keyboardService.onKeyboardEvent(isDown, keyCode, scanCode, metaState, characters);
        }
    }

    /**
     * Stops all services, disconnects from Andy and closes the sockets on a background thread.
     */
    public void disconnect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Removing from the front means each stopped service leaves the list, so a
                    // later disconnect does not stop it again.
                    while (!services.isEmpty()) {
                        BaseService service = services.remove(0);
                        service.stop();
                    }

                    if (connectionService != null) {
                        connectionService.tryToDisconnect();
                        // Setting this to null also ends the retry loop in connect at its next
                        // check.
                        connectionService = null;
                    }

                    // The shared socket factory is closed only after every service has stopped and
                    // the connection is torn down.
                    socketFactory.close();

                    if (sessionListener != null) {
                        sessionListener.onDisconnected();
                    }
                } catch (Exception e) {
                    // If any step fails, the remaining steps are skipped and onDisconnected is not
                    // called; the error is only logged.
                    Log.e(Session.class.getSimpleName(), "Something went wrong when try to disconnect", e);
                }
            }
        }.start();
    }

    @Override
    protected void finalize() throws Throwable {
        // Finalization only logs a session that was never disconnected; it does not clean it up.
        super.finalize();

        if (connectionService != null) {
            Log.e(this.getClass().getSimpleName(), "Session finalize, but was not disconnected");
        }
    }
}

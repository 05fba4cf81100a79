/*
 * Immutable settings consumed by Session. They cover the controller info sent to the server, the
 * base endpoint, keep-alive timing, one limit per input service, and flags for which streams and
 * services to use. The constructor stores these values and builds the SocketFactory from the ZMQ
 * context and socket identity. Session takes that factory, shares it among all its services and
 * closes it on disconnect.
 */
package org.lorvetra.andy.sdk.session;

import org.lorvetra.andy.protobuf.RemoteController;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;
import org.zeromq.ZMQ;

public class SessionProfile {
    protected final RemoteController.ConnectionRequest.RemoteControllerInfo rcInfo;
    protected final Long keepAliveDelay;
    protected final Long keepAliveTimeout;
    /**
     * touchesServiceHWM, keyboardServiceHWM, sensorsServiceHWM and locationServiceHWM are each
     * passed to the constructor of the matching service in Session.launchServices.
     */
    protected final Long touchesServiceHWM;
    protected final Long keyboardServiceHWM;
    protected final Long sensorsServiceHWM;
    protected final Long locationServiceHWM;
    /**
     * videoEnabled and audioEnabled only decide whether Session hands the endpoint to the
     * listener. touchesEnabled turns on both the touches and the keyboard services.
     */
    protected final Boolean videoEnabled;
    protected final Boolean audioEnabled;
    protected final Boolean touchesEnabled;
    protected final Boolean sensorsEnabled;
    protected final Boolean locationsEnabled;

    // Andy param.
    protected final Endpoint endpoint;

    // Zmq param.
    protected final SocketFactory socketFactory;

    public SessionProfile(
            RemoteController.ConnectionRequest.RemoteControllerInfo rcInfo,
            Endpoint endpoint,
            ZMQ.Context context,
            byte[] socketIdentity,
            Long keepAliveDelay,
            Long keepAliveTimeout,
            Long touchesServiceHWM,
            Long keyboardServiceHWM,
            Long sensorsServiceHWM,
            Long locationServiceHWM,
            Boolean videoEnabled,
            Boolean audioEnabled,
            Boolean touchesEnabled,
            Boolean sensorsEnabled,
            Boolean locationsEnabled
    ) {
        this.rcInfo = rcInfo;
        this.endpoint = endpoint;
        this.keepAliveDelay = keepAliveDelay;
        this.keepAliveTimeout = keepAliveTimeout;
        this.touchesServiceHWM = touchesServiceHWM;
        this.keyboardServiceHWM = keyboardServiceHWM;
        this.sensorsServiceHWM = sensorsServiceHWM;
        this.locationServiceHWM = locationServiceHWM;
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
        this.touchesEnabled = touchesEnabled;
        this.sensorsEnabled = sensorsEnabled;
        this.locationsEnabled = locationsEnabled;

        // A new factory is built for each profile, so sessions made from different profiles do not
        // share sockets.
        this.socketFactory = new SocketFactory(context, socketIdentity);
    }
}

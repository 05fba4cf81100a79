/*
 * Performs the connect, authorize and disconnect exchange over one request socket, sending
 * ConnectionRequest and reading ConnectionReply protobuf messages. A caller begins with
 * tryToConnect; a null result with needPassword() true means the peer replied AUTHORIZE, and the
 * caller follows with sendPassword, which goes through the same reply handling. A non-null
 * endpoint from either call marks the service connected. tryToDisconnect closes and drops the
 * socket, so it has to be the last call.
 */
package org.lorvetra.andy.sdk.session.services;

import android.util.Log;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.ConnectException;

import org.lorvetra.andy.protobuf.RemoteController;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.ProtoHelper;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class ConnectionService {

    /**
     * True only while the last handled reply had type AUTHORIZE; cleared at the start of each
     * reply handling and when an auth request is built.
     */
    protected Boolean needPassword = false;
    /**
     * Becomes true on the first reply that is neither AUTHORIZE nor ERROR and is never reset in
     * this class.
     */
    protected Boolean connected = false;

    protected Endpoint endpoint;
    protected ZMQ.Socket socket;
    protected RemoteController.ConnectionRequest.RemoteControllerInfo rcInfo;

    public ConnectionService(SocketFactory socketFactory, Endpoint endpoint, RemoteController.ConnectionRequest.RemoteControllerInfo rcInfo) {
        this.endpoint = endpoint;
        this.rcInfo = rcInfo;
        this.socket = socketFactory.makeReqSocket(endpoint);
    }

    public ConnectionService(SocketFactory socketFactory, String host, Integer controlPort) {
        this(socketFactory, new Endpoint(host, controlPort), ProtoHelper.getMockDeviceInfo());
    }

    /**
     * Returns null and reads nothing when the send fails; otherwise handleReply receives the
     * single reply a request socket expects after each send and decides the result.
     */
    public RemoteController.ConnectionReply.Endpoint tryToConnect() throws ConnectException {
        GeneratedMessageV3 request = generateConnectRequest();
        boolean isMessageSended = socket.send(request.toByteArray(), 0);
        if (!isMessageSended) {
            return null;
        } else {
            return handleReply();
        }
    }

    /**
     * Same flow as tryToConnect with an AUTHORIZE request carrying the password; a null result can
     * mean an ERROR reply, another AUTHORIZE demand, or a failed send.
     */
    public RemoteController.ConnectionReply.Endpoint tryToAuth(String password) throws ConnectException {
        GeneratedMessageV3 request = generateAuthRequest(password);
        boolean isMessageSended = socket.send(request.toByteArray(), 0);
        if (!isMessageSended) {
            return null;
        } else {
            return handleReply();
        }
    }


    protected GeneratedMessageV3 generateConnectRequest() {
        RemoteController.ConnectionRequest.Builder request = RemoteController.ConnectionRequest.newBuilder();
        request.setRemoteControllerInfo(rcInfo);
        request.setType(RemoteController.ConnectionRequest.Type.CONNECT);
        return request.build();
    }
    protected GeneratedMessageV3 generateAuthRequest(String password) {
        RemoteController.ConnectionRequest.Builder request = RemoteController.ConnectionRequest.newBuilder();
        request.setRemoteControllerInfo(rcInfo);
        request.setType(RemoteController.ConnectionRequest.Type.AUTHORIZE);
        request.setPassword(password);

        needPassword = false;

        return request.build();
    }

    protected RemoteController.ConnectionReply.Endpoint handleReply() throws ConnectException {
        byte[] receivedData = socket.recv();
        try {
            // Reset before parsing so an AUTHORIZE flag from an earlier reply does not survive a
            // parse failure or a different reply type.
            needPassword = false;

            RemoteController.ConnectionReply reply = RemoteController.ConnectionReply.parseFrom(receivedData);
            Log.i(this.getClass().getSimpleName(), "reply handled");

            // A reply without a type, or with any type other than AUTHORIZE or ERROR, counts as
            // success and its endpoint is returned.
            if (reply.hasType()) {
                if (reply.getType().equals(RemoteController.ConnectionReply.Type.AUTHORIZE)) {
                    needPassword = true;
                    return null;
                } else if (reply.getType().equals(RemoteController.ConnectionReply.Type.ERROR)) {
                    return null;
                }
            }

            connected = true;
            return reply.getEndpoint();

        } catch (InvalidProtocolBufferException | NullPointerException e) {
            throw new ConnectException("Can't handle reply");
        }
    }

    public Boolean needPassword() { return needPassword; }

    public RemoteController.ConnectionReply.Endpoint sendPassword(String password) throws ConnectException {
        return tryToAuth(password);
    }

    public void tryToDisconnect() {
        // Sends DISCONNECT without reading a reply; the finally block closes the socket and sets
        // it to null whether the send succeeded, failed or threw.
        RemoteController.ConnectionRequest.Builder request = RemoteController.ConnectionRequest.newBuilder();
        request.setType(RemoteController.ConnectionRequest.Type.DISCONNECT);
        request.setRemoteControllerInfo(rcInfo);

        try {
            if (socket.send(request.build().toByteArray(), 0)) {
                Log.i(this.getClass().getSimpleName(), "ConnectionService disconnected");
            } else {
                Log.i(this.getClass().getSimpleName(), "ConnectionService was not disconnected");
            }
        } catch (ZMQException e) {
            Log.e(this.getClass().getSimpleName(), "ConnectionService was not disconnected", e);
        } finally {
            try {
                socket.close();
            } catch (ZMQException e) {
                Log.e(this.getClass().getSimpleName(), "Can't close socket", e);
            }
            socket = null;
        }
    }

    public Boolean connected() {
        return connected;
    }
}

/*
 * Creates ZeroMQ sockets that share one context and an optional identity. Each socket gets its
 * timeouts, a one-second handshake interval and a linger setting, and is returned already
 * connected. The default values can be changed on the factory and apply to sockets made after the
 * change. close terminates the shared context and nulls it, so any later makeSocket or close
 * throws IllegalStateException.
 */
package org.lorvetra.andy.sdk.session.helpers;

import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Context;
import org.zeromq.ZMQ.Socket;

public class SocketFactory {

    public Context context;
    public byte[] identity;

    /**
     * Values in milliseconds, used by the overloads that take no explicit timeouts.
     */
    protected Integer RECV_TIMEOUT_DEFAULT = 5000;
    protected Integer SEND_TIMEOUT_DEFAULT = 5000;
    protected Integer LINGER_DEFAULT = 1000;

    public SocketFactory(Context context, byte[] identity) {
        this.context = context;
        this.identity = identity;
    }

    public Socket makeReqSocket(Endpoint endpoint) {
        return makeSocket(ZMQ.REQ, endpoint, RECV_TIMEOUT_DEFAULT, SEND_TIMEOUT_DEFAULT);
    }

    public Socket makeReqSocket(Endpoint endpoint, int receiveTimeOut, int sendTimeOut) {
        return makeSocket(ZMQ.REQ, endpoint, receiveTimeOut, sendTimeOut);
    }

    // uses the default timeouts
    public Socket makeSocket(int type, Endpoint endpoint) {
        return makeSocket(type, endpoint, RECV_TIMEOUT_DEFAULT, SEND_TIMEOUT_DEFAULT);
    }

    public Socket makeSocket(int type, Endpoint endpoint, int receiveTimeOut, int sendTimeOut) {
        if (context == null) {
            throw new IllegalStateException("Can't create new socket: factory is closed");
        }

        Socket result = context.socket(type);

        // With a null identity ZeroMQ picks the identity itself.
        if (identity != null) {
            result.setIdentity(identity);
        }

        result.setReceiveTimeOut(receiveTimeOut);
        result.setSendTimeOut(sendTimeOut);
        // jeromq at times never reads from a new connection; a handshake that hasn't finished in
        // a second is dropped and the connection made again.
        result.setHandshakeIvl(1000);

        result.connect(endpoint.toString());
        // Linger is the number of milliseconds that closing the socket waits to flush pending
        // messages, which bounds how long context.term() can wait on it.
        result.setLinger(LINGER_DEFAULT);

        return result;
    }

    public void setDefaultRecvTimeout(Integer timeout) {
        RECV_TIMEOUT_DEFAULT = timeout;
    }

    public void setDefaultSendTimeout(Integer timeout) {
        SEND_TIMEOUT_DEFAULT = timeout;
    }

    public void setLingerDefault(Integer timeout) {
        LINGER_DEFAULT = timeout;
    }

    /**
     * context.term() blocks until every socket made from this context has been closed, so callers
     * close their sockets before calling this.
     */
    public void close() {
        if (context == null) {
            throw new IllegalStateException("Factory was closed early");
        }
        context.term();
        context = null;
        identity = null;
    }
}

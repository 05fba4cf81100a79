/*
 * Base for services that queue protobuf messages from caller threads and send them from the
 * service thread over a PUSH socket. Producers put into a bounded queue; run() takes each message
 * and sends it as two frames, the identity from the socket factory followed by the serialized
 * message.
 */
package org.lorvetra.andy.sdk.session.services;

import android.util.Log;

import com.google.protobuf.GeneratedMessageV3;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public abstract class PushService extends BaseService {

    /**
     * Volatile because producers read it from their own threads to detect shutdown.
     */
    protected volatile ZMQ.Socket socket;
    protected byte[] identity;

    protected BlockingQueue<GeneratedMessageV3> messagesQueue;

    public PushService(SocketFactory socketFactory, Endpoint endpoint, Long hwm) {
        this.identity = socketFactory.identity;
        // Queue capacity and the socket's high-water mark both come from hwm, so producers block
        // in put() once hwm messages are waiting.
        this.messagesQueue = new ArrayBlockingQueue<>(hwm.intValue());
        this.socket = socketFactory.makeSocket(ZMQ.PUSH, endpoint);
        this.socket.setHWM(hwm);
    }

    public void run() {
        try {
            while (true) {
                GeneratedMessageV3 message = messagesQueue.take();
                socket.send(identity, ZMQ.SNDMORE);
                socket.send(message.toByteArray(), 0);
            }
        } catch (InterruptedException e) {
            Log.i(this.getClass().getSimpleName(), "Was stopped by thread interrupted");
        } catch (ZMQException e) {
            Log.e(this.getClass().getSimpleName(), "Was stopped by ZMQException", e);
        } finally {
            try {
                socket.close();
            } catch (ZMQException e) {
                Log.e(this.getClass().getSimpleName(), "Can't close socket", e);
            }
            // Producers check for a null socket to stop queuing after shutdown; clearing the
            // queue wakes a producer that is already waiting in put().
            socket = null;
            messagesQueue.clear();
        }
    }
}

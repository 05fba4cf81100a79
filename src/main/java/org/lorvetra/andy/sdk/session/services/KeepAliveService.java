/*
 * Runs a keep-alive loop on its own thread over a request socket: each round sends a KeepAlive
 * stamped with the local time, answers the reply with a second KeepAlive carrying the measured
 * round-trip time, and hands the second reply to the listener before sleeping delay. An ERROR
 * reply ends the loop without disconnecting; other unexpected exceptions disconnect the session.
 * The socket is closed and cleared whenever the loop ends.
 */
package org.lorvetra.andy.sdk.session.services;

import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;

import org.lorvetra.andy.protobuf.RemoteController.KeepAlive;
import org.lorvetra.andy.sdk.session.Session;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.ProtoHelper;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;
import org.lorvetra.andy.sdk.session.listeners.SessionListener;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class KeepAliveService extends BaseService {

    protected final Session session;
    protected final Long delay;

    protected ZMQ.Socket socket;
    protected SessionListener sessionListener;
    protected Long baseTime;

    public KeepAliveService(
            SocketFactory socketFactory, Endpoint endpoint, Long delay, Long timeout,
            Session session, SessionListener sessionListener) {
        this.delay = delay;
        // The same timeout value is passed for both timeout arguments of the request socket.
        this.socket = socketFactory.makeReqSocket(endpoint, timeout.intValue(), timeout.intValue());
        this.session = session;
        this.sessionListener = sessionListener;
    }

    public void run() {
        try {
            // Each round is send, receive, send, receive, the alternation a request socket
            // requires.
            while (true) {
                sendClear(socket);
                KeepAlive reply1 = getReply(socket);

                sendRoundtrip(reply1, socket);
                KeepAlive reply2 = getReply(socket);

                notifyListener(sessionListener, reply2);
                Thread.sleep(delay);
            }
        } catch (ZMQException | InterruptedException e) {
            Log.i(this.getClass().getSimpleName(), "Stopped by ZMQException or InterruptedException", e);
        } catch (IllegalStateException e) {
            Log.e(this.getClass().getSimpleName(), "KeepAlive have illegal state", e);
        } catch (Exception e) {
            session.disconnect();
            Log.e(this.getClass().getSimpleName(), "Session disconnected from keep alive", e);
        } finally {
            try {
                socket.close();
            } catch (ZMQException e) {
                Log.e(this.getClass().getSimpleName(), "Can't close socket", e);
            }
            socket = null;
            Log.i(this.getClass().getSimpleName(), "KeepAlive was stopped");
        }
    }

    protected static KeepAlive getReply(ZMQ.Socket socket) throws InvalidProtocolBufferException {
        byte[] reply = socket.recv();
        KeepAlive replyParsed = KeepAlive.parseFrom(reply);
        Log.i(KeepAliveService.class.getSimpleName(), "KeepAlive reply:\n" + replyParsed);
        if (replyParsed.hasType() && replyParsed.getType().equals(KeepAlive.Type.ERROR)) {
            Log.i(KeepAliveService.class.getSimpleName(), "KeepAlive catch error from player:\n" + replyParsed);
            throw new IllegalStateException("Player keep alive contain error type");
        }
        return replyParsed;
    }

    protected static void sendClear(ZMQ.Socket socket) {
        // Only rcTime carries a value; the other times are zero because nothing has been measured
        // yet in this round.
        KeepAlive keepAlive = KeepAlive.newBuilder()
                .setPlayerTime(0L)
                .setRcTime(ProtoHelper.getTime())
                .setPlayerRoundtripTime(0L)
                .setRcRoundtripTime(0L)
                .setType(KeepAlive.Type.OK).build();
        socket.send(keepAlive.toByteArray(), 0);
    }

    protected static void sendRoundtrip(KeepAlive keepAlive, ZMQ.Socket socket) {
        // Controller round trip is now minus the rcTime in the reply: a reply with rcTime 1000
        // handled at 1040 gives rcRoundtripTime 40, in ProtoHelper.getTime units; player fields
        // are copied unchanged.
        Long time = ProtoHelper.getTime();
        keepAlive = KeepAlive.newBuilder()
                .setRcTime(time)
                .setPlayerTime(keepAlive.getPlayerTime())
                .setRcRoundtripTime(time - keepAlive.getRcTime())
                .setPlayerRoundtripTime(keepAlive.getPlayerRoundtripTime())
                .setType(KeepAlive.Type.OK).build();
        socket.send(keepAlive.toByteArray(), 0);
    }

    protected static void notifyListener(SessionListener sessionListener, KeepAlive keepAlive) {
        // A null listener is skipped, and listener errors are logged and swallowed so a failing
        // callback cannot end the loop.
        if (sessionListener != null) {
            try {
                sessionListener.onKeepAlive(keepAlive);
            } catch (Exception e) {
                Log.i(KeepAliveService.class.getSimpleName(), "Error when try to send KeepAlive into listener", e);
            }
        }
    }
}

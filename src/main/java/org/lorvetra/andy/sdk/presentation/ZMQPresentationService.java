/*
 * Receives a stream's frames over a ZMQ PULL socket. start builds the socket from the shared
 * factory, sets its high-water mark to one, lets a subclass adjust it, and then calls
 * super.start(). run is the receive loop that hands each frame to onFrame. A ZMQException ends the
 * loop, after which the socket is closed, the service stopped and the field cleared.
 */
package org.lorvetra.andy.sdk.presentation;

import android.util.Log;

import org.lorvetra.andy.sdk.presentation.services.PresentationService;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;
import org.lorvetra.andy.sdk.session.services.BaseService;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public abstract class ZMQPresentationService extends BaseService implements PresentationService {

    protected ZMQ.Socket socket;

    @Override
    public void start(SocketFactory socketFactory, Endpoint endpoint) {
        this.socket = socketFactory.makeSocket(ZMQ.PULL, endpoint);
        // A high-water mark of 1 limits how many messages ZMQ queues for this socket.
        this.socket.setHWM(1L);
        prepareSocket(this.socket);

        super.start();
    }

    /**
     * Hook for subclasses, called before the service starts; by default it does nothing.
     */
    protected void prepareSocket(ZMQ.Socket socket) {}

    @Override
    public void run() {

        try {
            while (true) {
                byte[] data = socket.recv();
                // recv can return null without an error; such frames are skipped
                if (data == null) {
                    continue;
                }

                try {
                    // A failing frame is logged and skipped, and the loop goes on to the next one.
                    onFrame(data);
                } catch (Exception e) {
                    Log.e(this.getClass().getSimpleName(), "Can't handle frame", e);
                }
            }
        } catch (ZMQException e) {
            // A ZMQException from recv is how this loop ends; it is logged at info level, not as
            // an error.
            Log.i(this.getClass().getSimpleName(), "Was stopped by ZMQException", e);
        } finally {
            try {
                socket.close();
                stop();
            } catch (ZMQException e) {
                Log.e(this.getClass().getSimpleName(), "Can't close socket", e);
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Something went wrong when try to stop service", e);
            }
            // Cleared whether or not close and stop succeeded, so the socket is never reused.
            socket = null;
            Log.i(this.getClass().getSimpleName(), "Service has been stopped");
        }
    }

    protected abstract void onFrame(byte[] frame);
}

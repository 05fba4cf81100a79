/*
 * Turns touch events into normalized JoypadTouch pointer messages and queues them for the
 * PushService thread, using the remembered state of each pointer id to tell a first DOWN from a
 * MOVE.
 */
package org.lorvetra.andy.sdk.session.services;

import android.util.Log;
import android.util.SparseBooleanArray;

import org.lorvetra.andy.protobuf.RemoteController.JoypadTouch;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;

public class TouchesService extends PushService {

    protected Integer width;
    protected Integer height;

    /**
     * Last down flag per pointer id; ids never seen read as false.
     */
    protected SparseBooleanArray lastStateDown = new SparseBooleanArray();

    public TouchesService(SocketFactory socketFactory, Endpoint endpoint, Long hwm, Integer width, Integer height) {
        super(socketFactory, endpoint, hwm);

        this.width = width;
        this.height = height;
    }

    public void onTouchEvent(Boolean down, Integer pid, Float x, Float y) {
        if (socket == null) {
            return;
        }

        // translate to coordinates relative to the screen size
        x = x / width;
        // For example x=540 with width 1080 gives 0.5; a zero width or height yields infinite or
        // NaN coordinates.
        y = y / height;

        Log.i(this.getClass().getSimpleName(),
                String.format("---\nTouchEvent: %s\nPointerID: %s\nx: %s\ny: %s\n---", down, pid, x, y));

        JoypadTouch.Pointer.Builder pointer = JoypadTouch.Pointer.newBuilder();
        pointer.setPointerId(pid).setX(x).setY(y);

        JoypadTouch.Builder touch = JoypadTouch.newBuilder();


        // A down event for a pointer already down is a MOVE, the first down is DOWN, and any up is
        // UP and clears the pointer's state below.
        if (down) {
            if (lastStateDown.get(pid)) {
                Log.i(this.getClass().getSimpleName(), "Touch event: move");
                touch.setType(JoypadTouch.Type.MOVE);
            } else {
                Log.i(this.getClass().getSimpleName(), "Touch event: down");
                touch.setType(JoypadTouch.Type.DOWN);
            }
        } else { // if event type is ACTION_UP
            Log.i(this.getClass().getSimpleName(), "Touch event: up");
            touch.setType(JoypadTouch.Type.UP);
        }
        touch.addPointers(pointer);
        // Recorded after choosing the type so the next event for this pointer sees this one.
        lastStateDown.put(pid, down);

        JoypadTouch joypad = touch.build();
        try {
            messagesQueue.put(joypad);
        } catch (InterruptedException e) {
            Log.e(this.getClass().getSimpleName(), "Thread was interrupted when onTouchEvent", e);
        }
    }
}

/*
 * Turns key events into JoypadTouch messages holding a Key with keycode, scancode and meta plus a
 * DOWN or UP type, and queues them for the PushService thread to send. The characters argument is
 * only logged.
 */
package org.lorvetra.andy.sdk.session.services;

import android.util.Log;

import org.lorvetra.andy.protobuf.RemoteController.JoypadTouch;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;

public class KeyboardService extends PushService {

    public KeyboardService(SocketFactory socketFactory, Endpoint endpoint, Long hwm) {
        super(socketFactory, endpoint, hwm);
    }

    public void onKeyboardEvent(Boolean down, String castedKeyCode, Integer scanCode, Integer meta, String characters) {
        // A null socket means the sender thread has shut down, so the event is dropped.
        if (socket == null) {
            return;
        }

        Log.i(this.getClass().getSimpleName(),
                String.format("---\nKeyboardEvent: %s\nkeyCode: %s\nscanCode: %s\nmeta: %s\n" +
                        "characters: %s\n---", down, castedKeyCode, scanCode, meta, characters));

        JoypadTouch.Key.Builder key = JoypadTouch.Key.newBuilder();
        key.setKeycode(castedKeyCode).setScancode(scanCode).setMeta(meta);

        JoypadTouch.Builder touch = JoypadTouch.newBuilder();

        if (down) {
            Log.i(this.getClass().getSimpleName(), "Event: down");
            touch.setType(JoypadTouch.Type.DOWN);
        } else { // if event type is ACTION_UP
            Log.i(this.getClass().getSimpleName(), "Event: up");
            touch.setType(JoypadTouch.Type.UP);
        }
        touch.setKey(key);

        JoypadTouch joypad = touch.build();
        try {
            // Blocks while the queue already holds hwm messages; an interrupt while waiting drops
            // this event after logging.
            messagesQueue.put(joypad);
        } catch (InterruptedException e) {
            Log.e(this.getClass().getSimpleName(), "Thread interrupted", e);
        }
    }
}

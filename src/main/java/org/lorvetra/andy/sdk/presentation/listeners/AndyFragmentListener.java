/*
 * Callbacks for connection lifecycle events, keep-alive messages, connection errors, and auth
 * requests that return a string given a timeout.
 */
package org.lorvetra.andy.sdk.presentation.listeners;

import org.lorvetra.andy.protobuf.RemoteController;

public interface AndyFragmentListener {
    void onConnected();
    void onDisconnected();
    void onKeepAlive(RemoteController.KeepAlive keepAlive);
    void onConnectionError();
    String onAuthRequest(int timeout);
}

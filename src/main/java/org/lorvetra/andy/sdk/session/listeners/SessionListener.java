/*
 * Callbacks a session reports to: connection, disconnection and connection errors, an auth request
 * that gets an int timeout and returns a string, keep-alive replies, and the audio and video
 * endpoints with their formats.
 */
package org.lorvetra.andy.sdk.session.listeners;

import org.lorvetra.andy.protobuf.RemoteController;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;

public interface SessionListener {
    void onConnected();
    void onDisconnected();
    void onConnectionError();

    String onAuthRequest(int timeout);

    void onKeepAlive(RemoteController.KeepAlive keepAlive);

    void onAudioEndpoint(Endpoint audioEndpoint, String format);

    void onVideoEndpoint(Endpoint videoEndpoint, String format);
}

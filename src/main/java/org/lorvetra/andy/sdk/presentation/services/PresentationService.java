/*
 * Contract for a presentation stream that is started against an endpoint with a socket factory and
 * later stopped.
 */
package org.lorvetra.andy.sdk.presentation.services;

import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;

public interface PresentationService {
    void start(SocketFactory socketFactory, Endpoint endpoint);

    void stop();
}

/*
 * Presentation service that also supplies the Android View its stream appears in.
 */
package org.lorvetra.andy.sdk.presentation.services.video;

import android.view.View;

import org.lorvetra.andy.sdk.presentation.services.PresentationService;

public interface VideoService extends PresentationService {
    View getView();
}

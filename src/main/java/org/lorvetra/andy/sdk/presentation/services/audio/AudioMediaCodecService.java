/*
 * Base service that plays each frame received by ZMQPresentationService through an
 * AudioMediaCodecPlayer; subclasses supply only the MIME type.
 */
package org.lorvetra.andy.sdk.presentation.services.audio;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import org.lorvetra.andy.sdk.presentation.ZMQPresentationService;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public abstract class AudioMediaCodecService extends ZMQPresentationService{
    protected AudioMediaCodecPlayer player;
    protected Integer frequency;
    protected Integer channelCount;

    public AudioMediaCodecService(Integer frequency, Integer channelCount) {
        this.frequency = frequency;
        this.channelCount = channelCount;
    }

    @Override
    public void start(SocketFactory socketFactory, Endpoint endpoint) {
        // The player exists before the parent starts delivering frames. If its constructor throws,
        // the parent is never started.
        player = new AudioMediaCodecPlayer(getMime(), frequency, channelCount);
        super.start(socketFactory, endpoint);
    }

    @Override
    protected void onFrame(byte[] data) {
        // Any throwable raised while playing a frame is logged here, so it does not escape
        // onFrame.
        try {
            player.play(data);
            Log.i(getClass().getSimpleName(), "Complete play sample");
        } catch (Throwable e) {
            Log.e(getClass().getSimpleName(), "Can't play sample", e);
        }
    }

    @Override
    public void stop() {
        super.stop();
        player.release();
    }

    protected abstract String getMime();
}

/*
 * Decodes VP8 frames onto a SurfaceView with a VideoMediaCodecPlayer whose life follows the
 * surface: surfaceChanged builds it at the surface size, and surfaceDestroyed calls stop. A start
 * made before the surface is ready is stored and replayed from surfaceChanged. Each frame is
 * decoded on a single background thread. When frames are skipped, a decoded frame is drawn only if
 * it is the newest one received or the frame interval has passed.
 */
package org.lorvetra.andy.sdk.presentation.services.video;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lorvetra.andy.sdk.presentation.ZMQPresentationService;
import org.lorvetra.andy.sdk.presentation.services.video.views.AndyStreamView;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.ProtoHelper;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class VP8VideoService extends ZMQPresentationService implements VideoService {
    protected final Long maxTimeoutMs;
    protected final Long maxTimeoutUs;
    protected final Boolean drawWhenQueueIsNotEmpty;

    /**
     * One worker, so decode and show steps run one at a time in the order frames arrived.
     */
    protected ExecutorService executorService = Executors.newSingleThreadExecutor();

    protected VideoMediaCodecPlayer videoMediaCodecPlayer;
    protected SurfaceView surfaceView;

    /**
     * The newest received frame, compared by identity. It is volatile because the socket thread
     * writes it and the worker reads it. An empty array marks it as drawn.
     */
    protected volatile byte[] drawBytes = new byte[0];
    protected Long lastRenderAt;

    protected Endpoint endpoint;
    protected SocketFactory socketFactory;

    public VP8VideoService(Activity activity, Integer width, Integer height, Integer fps, Boolean skipFrames) {
        // With skipFrames false, every decoded frame is drawn.
        this.drawWhenQueueIsNotEmpty = !skipFrames;

        surfaceView = new AndyStreamView(activity, width, height);
        SurfaceHolder holder = surfaceView.getHolder();

        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) { }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                initMediaCodecPlayer(holder, width, height);
                // start was requested before the surface was ready
                if(socketFactory != null && endpoint != null){
                    VP8VideoService.super.start(socketFactory, endpoint);
                    socketFactory = null;
                    endpoint = null;
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stop();
            }
        });

        // Frame interval: at 30 fps this is (long) 33.3 = 33 ms, or 33000 us.
        maxTimeoutMs = (long) ((1.0/fps.floatValue()) * 1000);
        maxTimeoutUs = ((maxTimeoutMs) * 1000);
        lastRenderAt = ProtoHelper.getTime();
    }

    protected synchronized void initMediaCodecPlayer(SurfaceHolder holder, int width, int height) {
        // A later surfaceChanged replaces the decoder, so the one it had is released first.
        if (videoMediaCodecPlayer != null) {
            videoMediaCodecPlayer.release();
        }
        // Built at the surface size passed to surfaceChanged, not the size given to the
        // constructor.
        videoMediaCodecPlayer = new VideoMediaCodecPlayer(
                holder.getSurface(),
                MediaFormat.MIMETYPE_VIDEO_VP8,
                width,
                height
        );
        Log.i(getClass().getSimpleName(), "MediaCodecPlayer inited");
    }

    @Override
    public void start(SocketFactory socketFactory, Endpoint endpoint) {
        // Without a decoder yet, the arguments wait here until surfaceChanged passes them to the
        // parent.
        if(videoMediaCodecPlayer == null) {
            this.socketFactory = socketFactory;
            this.endpoint = endpoint;
        } else {
            super.start(socketFactory, endpoint);
        }
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void onFrame(final byte[] bytes) {
        // Recorded before queuing, so tasks for older frames that are still waiting see that a
        // newer one exists.
        drawBytes = bytes;
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locks the current decoder object. If stop has nulled it, this throws
                    // NullPointerException, which the catch below logs.
                    synchronized (videoMediaCodecPlayer) {
                        // decode takes the frame interval in microseconds as the presentation
                        // time.
                        videoMediaCodecPlayer.decode(bytes, maxTimeoutUs);

                        Long now = System.currentTimeMillis();
                        // Example with skipping at 30 fps: three frames arrive 5 ms apart, within
                        // 33 ms of the last render. The tasks for the first two find drawBytes
                        // holding the third, so their output is released unrendered, and the third
                        // is drawn.
                        if(drawWhenQueueIsNotEmpty || now - lastRenderAt > maxTimeoutMs) {
                            lastRenderAt = now;
                            // Each show waits up to one second for a single output buffer and
                            // releases it.
                            videoMediaCodecPlayer.show(true);
                            drawBytes = new byte[0];
                        } else {
                            // render only the latest received frame
                            Boolean render = drawBytes == bytes;
                            videoMediaCodecPlayer.show(render);
                            if(render) {
                                drawBytes = new byte[0];
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.e(getClass().getSimpleName(), "Can't decode sample because media codec is null or some another reason", e);
                }
            }
        });
    }

    @Override
    public synchronized void stop() {
        // Also reached from surfaceDestroyed. It shares the object lock with initMediaCodecPlayer,
        // so releasing and building a decoder never interleave.
        super.stop();

        if(videoMediaCodecPlayer != null) {
            videoMediaCodecPlayer.release();
            videoMediaCodecPlayer = null;
        }
    }
}

/*
 * Wraps a MediaCodec video decoder that renders straight onto a Surface. Callers push one
 * compressed sample with decode, then call show to take one output buffer and either draw it or
 * drop it; decodeAndShow does both in one call. The codec is created in the constructor and freed
 * by release.
 */
package org.lorvetra.andy.sdk.presentation.services.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class VideoMediaCodecPlayer {
    /**
     * Input wait of 10 ms, in microseconds. If no input buffer is free by then, the sample is
     * dropped.
     */
    private static final int TIMEOUT_US_DECODE = 1000*10;
    /**
     * Output wait of one second, so show may block up to that long.
     */
    private static final int TIMEOUT_US_SHOW = 1000*1000;

    protected MediaCodec mediaCodec;

    public VideoMediaCodecPlayer(Surface surface, String mime, int width, int height) {
        // createDecoder returns null on IOException, in which case every later call except release
        // throws NullPointerException.
        mediaCodec = createDecoder(surface, mime, width, height);
    }

    /**
     * @param presentationTimeUs the frame is rendered only if presentationTimeUs value > 0
     */
    public void decodeAndShow(byte[] sample, Long presentationTimeUs) {
        decodeSample(sample, 0, sample.length, presentationTimeUs, 0, mediaCodec);
        show(mediaCodec, presentationTimeUs > 0);
    }

    public void decode(byte[] sample, Long presentationTimeUs) {
        decodeSample(sample, 0, sample.length, presentationTimeUs, 0, mediaCodec);
    }

    /**
     * You must don't call this method if you use decodeAndShow method
     */
    public void show(Boolean render) {
        show(mediaCodec, render);
    }

    /**
     * A second call finds null and does nothing.
     */
    public void release() {
        if(mediaCodec != null) {
            release(mediaCodec);
            mediaCodec = null;
        }
    }

    public static MediaCodec createDecoder(Surface surface, String mime, int width, int height) {
        MediaCodec codec = null;
        try {
            // Configured with the surface, so releaseOutputBuffer with render true draws onto it.
            // Only IOException, such as when no decoder exists for the MIME type, becomes null;
            // other failures from configure or start propagate.
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);

            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (IOException e) {
            codec = null;
        }

        return codec;
    }

    public static void decodeSample(byte[] data, int offset, int size, long presentationTimeUs, int flags, MediaCodec decoder) {
        Log.i(VP8VideoService.class.getSimpleName(), "decode sample, try to get index");
        int index = decoder.dequeueInputBuffer(TIMEOUT_US_DECODE);

        if (index >= 0) {
            Log.i(VP8VideoService.class.getSimpleName(), String.format("decode sample, index = %s, start decode", index));
            ByteBuffer buffer;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buffer = decoder.getInputBuffer(index);
            } else {
                //noinspection deprecation
                buffer = decoder.getInputBuffers()[index];
            }

            ((Buffer) buffer).clear();
            // The data lands at position 0 and is queued as size bytes. A size larger than the
            // buffer's capacity makes put throw BufferOverflowException.
            buffer.put(data, offset, size);
            decoder.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
        }
    }

    /**
     * @param render pass false if you want skip frame
     * @return return false if MediaCodec.BUFFER_FLAG_END_OF_STREAM is set
     */
    public static Boolean show(MediaCodec decoder, Boolean render) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        Boolean continueShow = true;
        Log.i(VP8VideoService.class.getSimpleName(), "show, try to get index");
        // A negative index, from a timeout or a format or buffer change, releases nothing and
        // returns true.
        int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US_SHOW);

        if (index >= 0) {
            Log.i(VP8VideoService.class.getSimpleName(), String.format("show, index = %s, start show", index));
            // render true sends the frame to the surface; false discards it.
            decoder.releaseOutputBuffer(index, render);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                continueShow = false;
            }
        }

        return continueShow;
    }

    public static void release(MediaCodec mediaCodec) {
        try {
            // An IllegalStateException from stop is logged, and release runs regardless.
            mediaCodec.stop();
        } catch (IllegalStateException e) {
            Log.i(VideoMediaCodecPlayer.class.getSimpleName(), "MediaCodec was stopped early", e);
        } finally {
            mediaCodec.release();
        }
    }
}

/*
 * Decodes compressed audio samples with a MediaCodec and plays the PCM output through a streaming
 * AudioTrack. The constructor builds a format with a two-byte codec config, then starts the
 * decoder and the track. Each play call feeds one sample in and drains at most one decoded buffer
 * out, so output can trail input by some frames. The codec and track belong to this object and are
 * freed by release, after which play only logs.
 */
package org.lorvetra.andy.sdk.presentation.services.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class AudioMediaCodecPlayer {
    /**
     * Wait for a codec buffer, in microseconds, so 1000 is one millisecond. When the wait runs
     * out, the sample or the output is skipped for this call.
     */
    protected static final int TIMEOUT_US = 1000;
    /**
     * A rate's position in this list is the sampling frequency index written into the codec
     * config, so 44100 gives 4 and 8000 gives 11.
     */
    public static final List<Integer> samplingArray = Arrays.asList(
            96000, 88200, 64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025, 8000
    );

    protected MediaCodec mediaCodec;
    protected AudioTrack audioTrack;
    protected MediaCodec.BufferInfo info;

    /**
     * Throws IllegalArgumentException, carrying the original cause, when the decoder or the track
     * can't be created.
     */
    public AudioMediaCodecPlayer(String mime, Integer frequency, Integer channelCount) throws IllegalArgumentException {
        this.info = new MediaCodec.BufferInfo();

        MediaFormat mediaFormat = makeMediaFormat(mime, frequency, channelCount);
        try {
            mediaCodec =  createDecoder(mediaFormat);
            audioTrack =  createAudioStreamTrack(frequency, channelCount);
        } catch (Exception e) {
            // A track that can't be made leaves a started codec behind.
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            throw new IllegalArgumentException(String.format(
                    "Can't create helper with current params(%s, %s, %s)",
                    mime, frequency.toString(), channelCount.toString()
            ), e);
        }
    }

    public void play(byte[] sample) {
        // Once release has nulled the codec and track, these calls throw NullPointerException,
        // which is logged instead of propagated.
        try {
            decodeSample(mediaCodec, sample);
            play(mediaCodec, info, audioTrack);
        } catch (NullPointerException e) {
            Log.e(getClass().getSimpleName(), "Media codec was released, but try to play enough", e);
        }
    }

    /**
     * Synchronized and guarded by the null check, so a second call does nothing.
     */
    public synchronized void release() {
        if(mediaCodec != null) {
            release(mediaCodec, audioTrack);
            mediaCodec = null;
            audioTrack = null;
        }
    }

    /**
     * The decoder is configured without a surface, so decoded PCM comes back in output buffers for
     * play to copy. configure must come before start.
     */
    public static MediaCodec createDecoder(MediaFormat mediaFormat) throws IOException {
        MediaCodec decoder = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(mediaFormat, null, null, 0);
        decoder.start();

        return decoder;
    }

    public static AudioTrack createAudioStreamTrack(Integer frequency, Integer channelCount) {
        // One channel selects mono; any other count, such as 2 or 6, selects stereo.
        int channelConfig = channelCount == 1 ?
                AudioFormat.CHANNEL_OUT_MONO :
                AudioFormat.CHANNEL_OUT_STEREO
        ;
        // Uses the smallest buffer the platform accepts for this rate and layout at 16-bit PCM.
        int buffSize = AudioTrack.getMinBufferSize(frequency, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                frequency,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                buffSize,
                AudioTrack.MODE_STREAM
        );
        // Started at once so that bytes written later in stream mode play as they arrive.
        audioTrack.play();

        return audioTrack;
    }

    public static void decodeSample(MediaCodec decoder, byte[] sample) {
        if (sample != null) {
            // A null sample is ignored. If no input buffer frees up within TIMEOUT_US, the index
            // is negative and the sample is dropped.
            int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
            Log.i(AudioMediaCodecPlayer.class.getSimpleName(), "AUDIO: In index: " + inIndex);

            if (inIndex >= 0) {
                ByteBuffer buffer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    buffer = decoder.getInputBuffer(inIndex);
                } else {
                    buffer = decoder.getInputBuffers()[inIndex];
                }

                ((Buffer) buffer).clear();
                // Clearing through the Buffer type binds to the method every runtime has, not the
                // ByteBuffer override added in Java 9. A sample larger than the buffer's capacity
                // makes put throw BufferOverflowException.
                buffer.put(sample);
                // Queued with presentation time 0 and no flags.
                decoder.queueInputBuffer(inIndex, 0, sample.length, 0, 0);
            }
        }
    }

    public static void play(MediaCodec decoder, MediaCodec.BufferInfo info, AudioTrack audioTrack) {
        // Negative results, such as a timeout or a format change, write nothing on this call.
        int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
        Log.i(AudioMediaCodecPlayer.class.getSimpleName(), "AUDIO: BufferInfo size: " + info.size + "; index: " + outIndex);

        if (outIndex >= 0) {
            ByteBuffer outBuffer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                outBuffer = decoder.getOutputBuffer(outIndex);
            } else {
                //noinspection deprecation
                outBuffer = decoder.getOutputBuffers()[outIndex];
            }

            // Copies info.size decoded bytes and writes them to the track, which blocks in stream
            // mode until they are accepted. The buffer is then handed back unrendered, since there
            // is no surface.
            byte[] chunk = new byte[info.size];
            outBuffer.get(chunk);
            ((Buffer) outBuffer).clear();
            audioTrack.write(chunk, 0, chunk.length);
            decoder.releaseOutputBuffer(outIndex, false);
        }
    }

    public static MediaFormat makeMediaFormat(String mime, Integer frequency, Integer channelCount) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, frequency);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        // Marks the input as carrying ADTS headers.
        format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        // Example: 44100 Hz stereo gives index 4, so the first byte is 0x10 | (4 >> 1) = 0x12 and
        // the second is (0x80 & 512) | (2 << 3) = 0x10. A rate outside the list gives -1, and -1
        // >> 1 stays -1, so the first byte comes out all ones.
        int sampleIndex = samplingArray.indexOf(frequency);

        // AAC AudioSpecificConfig: object type, sampling frequency index, channel configuration
        ByteBuffer csd = ByteBuffer.allocate(2);
        csd.put((byte) (0x10 | (sampleIndex >> 1 )));
        ((Buffer) csd).position(1);
        csd.put(
                (byte) ((0x80 & (sampleIndex << 7)) | (channelCount << 3))
        );
        ((Buffer) csd).flip();
        // The flip left position 0 and limit 2, so the codec sees both bytes.
        format.setByteBuffer("csd-0", csd);

        return format;
    }

    /**
     * A stop that throws IllegalStateException is logged. The finally block still releases both
     * objects, even when the track's stop was skipped because the codec's stop threw.
     */
    public static void release(MediaCodec mediaCodec, AudioTrack audioTrack) {
        try {
            mediaCodec.stop();
            audioTrack.stop();
        } catch (IllegalStateException e) {
            Log.i(AudioMediaCodecPlayer.class.getSimpleName(), "MediaCodec or AudioTrack was stopped early", e);
        } finally {
            mediaCodec.release();
            audioTrack.release();
        }
    }
}

/*
 * Robolectric tests that start ControllerActivity against a StandIn peer and check which view
 * fills the stream container and what it does with the frames it is sent. connect writes the video
 * and audio preferences, creates the StandIn with the frame lists, launches the activity from its
 * intent and waits until an endpoint is saved and a stream view exists. tearDown closes that
 * StandIn after each test. The fake Codec decoders and the ShadowAudioTrack listener record what
 * reaches the decoder, the Surface and the audio track. The field and services helpers read
 * private fields by reflection to follow players and services across a surface change.
 */
package org.lorvetra.andy.sdk.presentation.services.video.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lorvetra.andy.StandIn.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.StandIn;
import org.lorvetra.andy.joypad.R;
import org.lorvetra.andy.joypad.activities.ControllerActivity;
import org.lorvetra.andy.joypad.utils.ConfigHelper;
import org.lorvetra.andy.sdk.presentation.services.audio.AudioMediaCodecPlayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The streams Andy sends, shown and played by AndyFragment as ControllerActivity hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    /**
     * Two frames of different lengths, passed as both the VP8 and the AAC frames. The decode and
     * playback checks accept either one as the first received, so they do not depend on which
     * frame the sender had reached when the stream began.
     */
    private static final List<byte[]> FRAMES = Arrays.asList(new byte[]{1, 2, 3}, new byte[]{4, 5, 6, 7});

    /**
     * Robolectric's application, used for the default preferences and for opening the bundled
     * assets.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Set by connect and closed in tearDown; it stays null in tests that never call connect.
     */
    private StandIn andy;

    /** Frames a fake codec was given, copied to its output. */
    private static class Codec implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Synchronized because the test's await checks read it while process adds to it.
         */
        final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
        /**
         * The Surface handed over in onConfigured; null until the codec is configured.
         */
        Surface surface;

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Copies the remaining input bytes and writes them unchanged to the output, so
            // whatever the decoder puts out equals what it was fed. The 1024-byte buffers set in
            // the tests hold the 3- and 4-byte frames.
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            frames.add(frame);
            out.put(frame);
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            this.surface = surface;
        }
    }

    private ControllerActivity connect(String videoFormat, boolean audio, List<byte[]> vp8, List<byte[]> aac) throws Exception {
        // A null videoFormat turns video off. The custom 640x360 resolution is the stream size the
        // tests check for. commit writes synchronously, so the activity sees these values when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean("videoEnabled", videoFormat != null).putString("videoFormat", videoFormat)
                .putBoolean("audioEnabled", audio).putBoolean("audioStereoEnabled", false)
                .putBoolean("videoCustomResolutionEnabled", true).putString("videoWidth", "640").putString("videoHeight", "360")
                .commit();
        andy = new StandIn(null, vp8, aac);
        // setup takes the activity through create, start and resume before the wait begins.
        ControllerActivity activity = Robolectric.buildActivity(ControllerActivity.class, andy.controllerIntent()).setup().get();
        // Connected means an endpoint has been stored and the fragment has put a stream view into
        // the container.
        await("connected", () -> ConfigHelper.getLastEndpoint(activity) != null && stream(activity) != null);
        return activity;
    }

    private static View stream(ControllerActivity activity) {
        // Returns null until a stream view has been added to the container.
        return ((ViewGroup) activity.findViewById(R.id.videoStreamContainer)).getChildAt(0);
    }

    @After
    public void tearDown() throws Exception {
        // Null when connect was never reached or failed before it assigned the StandIn.
        if (andy != null) {
            andy.close();
        }
    }

    @Test
    public void jpegFramesAreDrawnAtTheStreamSize() throws Exception {
        // The "jpeg" format puts a JpegStreamView in the container.
        JpegStreamView view = (JpegStreamView) stream(connect("jpeg", false, FRAMES, FRAMES));
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        // Draws repeatedly until a received frame has been decoded into currentBitmap.
        await("a frame", () -> {
            view.draw(canvas);
            return view.currentBitmap != null;
        });
        // The bitmap has the 640x360 size requested in the preferences, not the 400x400 size of
        // the canvas.
        assertEquals(640, view.currentBitmap.getWidth());
        assertEquals(360, view.currentBitmap.getHeight());
        // The CONNECT request must have carried the JPEG format chosen in the preferences.
        andy.awaitPrinted("control: type: CONNECT .*video_stream_format: JPEG");

        float[] values = new float[9];
        // In a landscape 400x200 layout the skew entry stays 0, so the frame is not turned.
        view.layout(0, 0, 400, 200);
        view.draw(canvas);
        view.matrix.getValues(values);
        assertEquals(0f, values[Matrix.MSKEW_X], 0f);
        // In a portrait 200x400 layout the skew entry is non-zero. A rotation writes the sine of
        // its angle there, so the landscape frame is drawn turned.
        view.layout(0, 0, 200, 400);
        view.draw(canvas);
        view.matrix.getValues(values);
        assertNotEquals(0f, values[Matrix.MSKEW_X], 0f);
    }

    @Test
    public void vp8FramesAreDecodedOntoTheSurface() throws Exception {
        Codec codec = new Codec();
        // Registers the recording codec as the VP8 decoder, with 1024-byte input and output
        // buffers.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_VP8, new ShadowMediaCodec.CodecConfig(1024, 1024, codec));
        ControllerActivity activity = connect("media_codec", false, FRAMES, FRAMES);
        SurfaceView view = (SurfaceView) stream(activity);
        // Reports a 640x360 surface, which the decoder is then configured with.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 360);

        await("decoded frames", () -> codec.frames.size() >= 2);
        assertTrue(Arrays.equals(FRAMES.get(0), codec.frames.get(0)) || Arrays.equals(FRAMES.get(1), codec.frames.get(0)));
        // The decoder renders onto the SurfaceView's own Surface.
        assertEquals(view.getHolder().getSurface(), codec.surface);

        // A new size gets a new decoder, and the old one is released.
        Object service = services(activity).get(0);
        Object player = field(service, "videoMediaCodecPlayer");
        // Turning the surface to 360x640 must replace the player held in videoMediaCodecPlayer.
        // The old player's mediaCodec must then be null.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 360, 640);
        assertNotSame(player, field(service, "videoMediaCodecPlayer"));
        assertNull(field(player, "mediaCodec"));
    }

    private static List<?> services(ControllerActivity activity) throws Exception {
        // Reads the additionalServices field of the fragment in andyFragmentContainer.
        return (List<?>) field(activity.getFragmentManager().findFragmentById(R.id.andyFragmentContainer), "additionalServices");
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up from the runtime class, because a field declared in a superclass is not found
        // by getDeclaredField on the subclass. If no class declares the name, type becomes null
        // after Object and the loop ends in a NullPointerException.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
    }

    @Test
    public void mpegLoadsThePlayerPageWithTheWebSocketEndpoint() throws Exception {
        WebView view = (WebView) stream(connect("mpeg", false, FRAMES, FRAMES));
        // The page is loaded with loadDataWithBaseURL, so the shadow's last call holds the HTML.
        await("the page", () -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("new JSMpeg.Player('ws://127.0.0.1:"));
        assertTrue(page, page.contains("width=\"640\" height=\"360\""));
        // The script is referenced by a relative name, so the asset with that name must exist and
        // contain the player.
        assertTrue(page, page.contains("<script src=\"jsmpeg-player.min.js\">"));
        try (InputStream player = application.getAssets().open("jsmpeg-player.min.js")) {
            assertTrue(new String(player.readAllBytes(), StandardCharsets.UTF_8).contains("JSMpeg"));
        }
    }

    @Test
    public void aacFramesArePlayed() throws Exception {
        Codec codec = new Codec();
        // Registers the recording codec as the AAC decoder. It passes the frames through
        // unchanged, so the played data equals the frames sent.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1024, 1024, codec));
        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        List<AudioTrack> tracks = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.add(data);
            tracks.add(track);
        });
        // Video off and audio on, so only the audio path runs.
        connect(null, true, FRAMES, FRAMES);

        await("played samples", () -> played.size() >= 2);
        assertTrue(Arrays.equals(FRAMES.get(0), played.get(0)) || Arrays.equals(FRAMES.get(1), played.get(0)));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
        // audioStereoEnabled is false, so the CONNECT request asks for one channel.
        andy.awaitPrinted("control: type: CONNECT .*audio_stream_format: AAC_ADTS .*audio_channels: 1");
    }

    @Test
    public void aacCodecConfigNamesRateAndChannels() {
        // csd-0 is the AAC AudioSpecificConfig: 5 bits object type, 4 bits frequency index, 4 bits
        // channel count. 0x12 0x10 is 00010 0100 0010 000, that is type 2 (AAC LC), index 4 (44100
        // Hz) and 2 channels. 48000 Hz is index 3 and 8000 Hz is index 11.
        assertCodecConfig(44100, 2, 0x12, 0x10);
        assertCodecConfig(48000, 2, 0x11, 0x90);
        assertCodecConfig(8000, 1, 0x15, 0x88);
    }

    private static void assertCodecConfig(int rate, int channels, int first, int second) {
        ByteBuffer csd = AudioMediaCodecPlayer.makeMediaFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels).getByteBuffer("csd-0");
        // Reads by absolute index, so the buffer's position does not affect the check.
        assertArrayEquals(new byte[]{(byte) first, (byte) second}, new byte[]{csd.get(0), csd.get(1)});
    }

    @Test
    public void videoOffShowsTheDisabledText() throws Exception {
        ControllerActivity activity = connect(null, false, FRAMES, FRAMES);
        NoStreamView view = (NoStreamView) stream(activity);
        // With video off the container holds a NoStreamView showing videoDisabledText.
        assertEquals(activity.getString(R.string.videoDisabledText), view.getText().toString());
        // With audio also off, the fragment starts no additional services.
        assertEquals(Collections.emptyList(), services(activity));
    }
}

/*
 * Turns session settings into the protobuf controller-info message sent with a connection request.
 * Format names arrive as strings and are looked up in two static maps, filled once when the class
 * loads; a name missing from a map becomes UNKNOWN instead of failing. getMockDeviceInfo fills the
 * same message with fixed placeholder values and the class-wide uuid.
 */
package org.lorvetra.andy.sdk.session.helpers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.lorvetra.andy.protobuf.RemoteController;

public class ProtoHelper {
    /**
     * Used by getMockDeviceInfo as the mock description.
     */
    public final static String description = "It's test";

    /**
     * Keys are the same strings as the format constants in SessionProfileBuilder, so "media_codec"
     * maps to VP8_ZMQ and "aac_adts" to AAC_ADTS.
     */
    public final static Map<String, RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat> videoFormats = new HashMap<>();
    public final static Map<String, RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat> audioFormats = new HashMap<>();

    static {
        videoFormats.put("mpeg", RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat.MPEG1TS);
        videoFormats.put("jpeg", RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat.JPEG);
        videoFormats.put("media_codec", RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat.VP8_ZMQ);

        audioFormats.put("aac_raw", RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat.AAC_RAW);
        audioFormats.put("aac_adts", RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat.AAC_ADTS);
        audioFormats.put("pcm", RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat.PCM);
    }
    /**
     * Drawn once per class load, so each run of the process gets a different mock uuid.
     */
    public final static String uuid = UUID.randomUUID().toString();
    /**
     * SessionProfileBuilder copies this as its default version.
     */
    public final static Integer version = 14;

    public static RemoteController.ConnectionRequest.RemoteControllerInfo getMockDeviceInfo() {
        return getDeviceDescription(
                0,
                0,
                "unknown",
                30,
                0,
                "unknown",
                0,
                44100,
                2,
                version,
                uuid,
                description,
                "Mock name"
        );
    }

    /**
     * Every boxed number is unboxed by the generated int setters, so a null width, fps, bitrate
     * and so on throws NullPointerException. The generated string setters also reject null.
     * SessionProfileBuilder.build checks width, height and name, and fills in uuid, but does not
     * check the rest.
     */
    public static RemoteController.ConnectionRequest.RemoteControllerInfo getDeviceDescription(Integer width, Integer height, String videoStreamFormat, Integer videoFps, Integer videoBitrate, String audioFormat, Integer audioBitrate, Integer audioRate, Integer audioChannels, Integer version, String uuid, String description, String name) {
        RemoteController.ConnectionRequest.RemoteControllerInfo.Builder joypadBuilder = RemoteController.ConnectionRequest.RemoteControllerInfo.newBuilder();
        joypadBuilder.setUuid(uuid);
        joypadBuilder.setDescription(description);
        joypadBuilder.setName(name);
        joypadBuilder.setWidth(width);
        joypadBuilder.setHeight(height);
        joypadBuilder.setVersion(version);
        joypadBuilder.setPlatform(version);

        joypadBuilder.setVideoFps(videoFps);
        // An unmapped name, such as the "unknown" used by getMockDeviceInfo, is sent as UNKNOWN.
        joypadBuilder.setVideoStreamFormat(getVideoStreamingFormat(videoStreamFormat));
        joypadBuilder.setVideoBitrate(videoBitrate);

        joypadBuilder.setAudioRate(audioRate);
        joypadBuilder.setAudioStreamFormat(getAudioStreamingFormat(audioFormat));
        joypadBuilder.setAudioBitrate(audioBitrate);
        joypadBuilder.setAudioChannels(audioChannels);

        return joypadBuilder.build();
    }

    /**
     * HashMap.get accepts a null key and returns null here, so a null format name also ends up as
     * UNKNOWN.
     */
    protected static RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat getVideoStreamingFormat(String fmt) {
        RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat result = videoFormats.get(fmt);
        if (result == null) {
            result = RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat.UNKNOWN;
        }

        return result;
    }

    protected static RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat getAudioStreamingFormat(String fmt) {
        RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat result = audioFormats.get(fmt);
        if (result == null) {
            result = RemoteController.ConnectionRequest.RemoteControllerInfo.StreamFormat.UNKNOWN;
        }

        return result;
    }

    /**
     * nanoTime has no fixed origin, so its values only mean something when subtracted from each
     * other to measure intervals.
     */
    static public long getTime() {
        return System.nanoTime();
    }
}

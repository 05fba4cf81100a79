package org.lorvetra.andy.sdk.session;

import android.graphics.Rect;

import java.util.UUID;

import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.ProtoHelper;
import org.zeromq.ZMQ;

/**
 * Collects session settings, most with defaults, and turns them into a Session in build(). Fields
 * are boxed so that null can mean "not set". build() rejects a null url, port, name, width or
 * height.
 */
public class SessionProfileBuilder {
    /**
     * Format names for the stream setters. ProtoHelper maps these exact strings to protobuf stream
     * formats, and any other string is sent as UNKNOWN.
     */
    public final static String mediaCodecVideoFormat = "media_codec";
    public final static String mpegVideoFormat = "mpeg";
    public final static String jpegVideoFormat = "jpeg";
    public final static String rawAudioFormat = "aac_raw";
    public final static String adtsAudioFormat = "aac_adts";
    public final static String pcmAudioFormat = "pcm";

    protected String description;

    protected Integer width;
    protected Integer height;
    protected Integer version;

    protected String videoStreamFormat;
    protected Integer videoFps;
    protected Integer videoBitrate;
    protected Boolean videoSkipFrames;

    protected String audioStreamFormat;
    protected Integer audioBitrate;
    protected Integer audioChannels;
    protected Integer audioFrequency;
    protected Boolean audioWaitBuffer;
    protected Integer audioBufferSize;
    protected Integer audioThreadPriority;

    protected String uuid;
    protected byte[] socketIdentity;

    protected String name;
    protected String url;
    protected Integer port;

    protected Long keepAliveDelay;
    protected Long keepAliveTimeout;
    protected Integer sensorsRefreshDelay;

    protected Long touchesServiceHWM;
    protected Long keyboardServiceHWM;
    protected Long sensorsServiceHWM;
    protected Long locationServiceHWM;
    protected Integer zmqContextIOThreadsCount;

    protected Boolean videoEnabled;
    protected Boolean audioEnabled;
    protected Boolean touchesEnabled;
    protected Boolean sensorsEnabled;
    protected Boolean locationsEnabled;

    /**
     * Defaults. url, name, width and height stay null and must be set before build(). uuid and
     * socketIdentity stay null and are filled in by build().
     */
    protected SessionProfileBuilder() {
        // some default values
        url = null;
        port = 22789;
        name = null;
        description = "desktop joypad description";
        uuid = null;
        height = null;
        width = null;
        version = ProtoHelper.version;
        videoStreamFormat = mediaCodecVideoFormat;
        videoFps = 15;
        videoBitrate = 0;
        videoSkipFrames = false;
        audioStreamFormat = adtsAudioFormat;
        audioBitrate = 0;
        audioChannels = 2;
        audioFrequency = 44100;
        audioWaitBuffer = false;
        audioBufferSize = 1;
        audioThreadPriority = 5;
        socketIdentity = null;

        // Milliseconds: a keep-alive goes out every 1000 ms when idle, and the connection counts
        // as lost after 5000 ms without data.
        keepAliveDelay = 1000L;
        keepAliveTimeout = 5000L;
        sensorsRefreshDelay = 3;
        // Passed unchanged to SessionProfile by build().
        touchesServiceHWM = 20L;
        keyboardServiceHWM = 20L;
        sensorsServiceHWM = 20L;
        locationServiceHWM = 20L;
        zmqContextIOThreadsCount = 1;

        // These flags are passed to SessionProfile by build() and all default to true.
        videoEnabled = true;
        audioEnabled = true;
        touchesEnabled = true;
        sensorsEnabled = true;
        locationsEnabled = true;
    }

    /**
     * Build the SessionProfile with specified parameters
     * @return newly created SessionProfile or throw IllegalStateException
     * @throws IllegalStateException when some of required parameters not set
     */
    public Session build() throws IllegalStateException {
        // port has a default, so it fails this check only after setPort(null).
        if (url == null || port == null || width == null || height == null || name == null) {
            throw new IllegalStateException("Some of required parameters (url, port, name, width or height) not set");
        }
        // The generated uuid is stored back into the builder, so later build() calls reuse it and
        // the identity derived from it.
        if (uuid == null) {
            uuid = generateUUID();
        }
        if (socketIdentity == null) {
            // String.getBytes() uses the platform default charset. A generated UUID string is
            // ASCII, which gives 36 bytes.
            socketIdentity = uuid.getBytes();
        }
        // Each build() creates a new ZMQ context with zmqContextIOThreadsCount I/O threads, so two
        // Sessions from one builder never share a context.
        return new Session(
                new SessionProfile(
                        ProtoHelper.getDeviceDescription(
                            width, height, videoStreamFormat, videoFps, videoBitrate, audioStreamFormat, audioBitrate, audioFrequency, audioChannels, version, uuid, description, name),
                        new Endpoint(url, port),
                        ZMQ.context(zmqContextIOThreadsCount),
                        socketIdentity,
                        keepAliveDelay, keepAliveTimeout, touchesServiceHWM, keyboardServiceHWM, sensorsServiceHWM, locationServiceHWM,
                        videoEnabled, audioEnabled, touchesEnabled, sensorsEnabled, locationsEnabled
                )
        );
    }

    public SessionProfileBuilder setName(final String name) {
        this.name = name;
        return this;
    }

    /**
     * Set desired REMOTE DEVICE height for stream
     * @param height Pixel size (integer)
     * @return Current builder instance (to allow chaining)
     * @deprecated - setSize() methods should be used instead
     */
    @Deprecated
    public SessionProfileBuilder setHeight(final Integer height) {
        this.height = height;
        return this;
    }

    /**
     * Set desired REMOTE DEVICE width for stream
     * @param width Pixel size (integer)
     * @return Current builder instance (to allow chaining)
     * @deprecated - setSize() methods should be used instead
     */
    @Deprecated
    public SessionProfileBuilder setWidth(final Integer width) {
        this.width = width;
        return this;
    }

    /**
     * Set desired REMOTE DEVICE size for stream
     * @param maxWidth Max pixel width
     * @param maxHeight Max pixel heiht
     * @param aspectRatio Required aspect ratio, should be > 0
     * @return Current builder instance (to allow chaining)
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public SessionProfileBuilder setSize(final Integer maxWidth, final Integer maxHeight, final Float aspectRatio) {
        // aspectRatio is unboxed here, so null throws NullPointerException. Values of 1 or more
        // take the else branch, which keeps maxWidth whenever the derived height fits.
        if (aspectRatio < 1) {
            Integer proposedWidth = Math.round(maxHeight * aspectRatio);

            if (proposedWidth > maxWidth) {
                this.width = maxWidth;
                this.height = Math.round(maxWidth / aspectRatio);
            } else {
                this.width = proposedWidth;
                this.height = maxHeight;
            }
        } else {
            Integer proposedHeight = Math.round(maxWidth / aspectRatio);

            if (proposedHeight > maxHeight) {
                this.height = maxHeight;
                this.width = Math.round(maxHeight * aspectRatio);
            } else {
                this.height = proposedHeight;
                this.width = maxWidth;
            }
        }

        // ensuring that both dimensions are multiples of 2
        if (height % 2 == 1) {
            this.height--;
        }
        if (width % 2 == 1) {
            this.width--;
        }

        return this;
    }

    /**
     * Set desired REMOTE DEVICE size for stream
     * @param maxWidth Max pixel width
     * @param maxHeight Max pixel heiht
     * @return Current builder instance (to allow chaining)
     */
    public SessionProfileBuilder setSize(final Integer maxWidth, final Integer maxHeight) {
        // Uses the box's own ratio, so the box comes back as itself rounded down to even: 1281x721
        // gives 1280x720. A maxHeight of 0 makes the float ratio infinite
        // or NaN.
        return this.setSize(maxWidth, maxHeight, (float)(maxWidth) / (float)(maxHeight));
    }

    /**
     * Set desired REMOTE DEVICE size for stream
     * @param windowRect Rectangle to fit (size extracted, position ignored)
     * @param aspectRatio Required aspect ratio, should be > 0
     * @return Current builder instance (to allow chaining)
     */
    public SessionProfileBuilder setSize(final Rect windowRect, final Float aspectRatio) {
        // Rect.width() and height() are right - left and bottom - top, so the rectangle's position
        // has no effect.
        return this.setSize(windowRect.width(), windowRect.height(), aspectRatio);
    }

    /**
     * Set desired REMOTE DEVICE size for stream
     * @param windowRect Rectangle to fit (size extracted, position ignored)
     * @return Current builder instance (to allow chaining)
     */
    public SessionProfileBuilder setSize(final Rect windowRect) {
        return this.setSize(windowRect.width(), windowRect.height());
    }

    /**
     * Set session description
     * @param description string description
     * @return Current builder instance (to allow chaining)
     */
    public SessionProfileBuilder setDescription(final String description) {
        this.description = description;
        // TODO add validator
        return this;
    }

    public SessionProfileBuilder setVersion(final Integer version) {
        this.version = version;
        // TODO add validator
        return this;
    }

    public SessionProfileBuilder setVideoStreamFormat(final String format) {
        this.videoStreamFormat = format;
        // TODO add validator
        return this;
    }

    public SessionProfileBuilder setVideoFps(final Integer fps) {
        this.videoFps = fps;
        // TODO add validator
        return this;
    }

    public SessionProfileBuilder setVideoBitrate(final Integer bitrate) {
        this.videoBitrate = bitrate;
        // TODO add validator
        return this;
    }

    public SessionProfileBuilder setAudioStreamFormat(final String format) {
        this.audioStreamFormat = format;
        // TODO add validator
        return this;
    }

    public SessionProfileBuilder setAudioBitrate(final Integer bitrate) {
        this.audioBitrate = bitrate;
        // TODO add validator
        return this;
    }

    public SessionProfileBuilder setAudioChannels(final Integer channels) {
        this.audioChannels = channels;
        // TODO add validator
        return this;
    }

    public SessionProfileBuilder setAudioFrequency(final Integer frequency) {
        this.audioFrequency = frequency;
        // TODO add validator
        return this;
    }

    public SessionProfileBuilder setAudioWaitBuffer(final Boolean waitBuffer) {
        this.audioWaitBuffer = waitBuffer;
        // TODO add validator
        return this;
    }

    public SessionProfileBuilder setAudioBufferSize(final Integer bufferSize) {
        this.audioBufferSize = bufferSize;
        // TODO add validator
        return this;
    }

    public SessionProfileBuilder setAudioThreadPriority(final Integer threadPriority) {
        this.audioThreadPriority = threadPriority;
        // TODO add validator
        return this;
    }

    /**
     * Set remote device URL (to connect to)
     * @param url DNS-resolvable URL string
     * @return Current builder instance (to allow chaining)
     */
    public SessionProfileBuilder setUrl(final String url) {
        this.url = url;
        // TODO add validator
        return this;
    }

    /**
     * Set remote device port (to connect to)
     * @param port port number (integer)
     * @return Current builder instance (to allow chaining)
     */
    public SessionProfileBuilder setPort(final Integer port) {
        this.port = port;
        // TODO add validator
        return this;
    }

    /**
     * Set desired session uuid
     * @param uuid UUID string
     * @return Current builder instance (to allow chaining)
     */
    public SessionProfileBuilder setUuid(final String uuid) {
        // Unless setSocketIdentity() was called, build() also uses this string's bytes as the
        // socket identity.
        this.uuid = uuid;
        return this;
    }

    /**
     * Set desired keep-alive delay (durations between sending packets when no other activity)
     * @param keepAliveDelay delay value (in milliseconds)
     * @return Current builder instance (to allow chaining)
     */
    public SessionProfileBuilder setKeepAliveDelay(Long keepAliveDelay) {
        this.keepAliveDelay = keepAliveDelay;

        return this;
    }

    /**
     * Set desired keep-alive timeout (if no data was received within that period - connection assumed to be losted)
     * @param keepAliveTimeout timeout value (in milliseconds)
     * @return Current builder instance (to allow chaining)
     */
    public SessionProfileBuilder setKeepAliveTimeout(Long keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
        return this;
    }

    public SessionProfileBuilder setSensorsRefreshDelay(final Integer delay) {
        this.sensorsRefreshDelay = delay;
        return this;
    }

    public SessionProfileBuilder setTouchesServiceHWM(final Long HWM) {
        this.touchesServiceHWM = HWM;
        return this;
    }

    public SessionProfileBuilder setKeyboardServiceHWM(final Long HWM) {
        this.keyboardServiceHWM = HWM;
        return this;
    }

    public SessionProfileBuilder setSensorsServiceHWM(final Long HWM) {
        this.sensorsServiceHWM = HWM;
        return this;
    }

    public SessionProfileBuilder setLocationServiceHWM(final Long HWM) {
        this.locationServiceHWM = HWM;
        return this;
    }

    public SessionProfileBuilder setVideoEnabled(final Boolean enabled) {
        this.videoEnabled = enabled;
        return this;
    }

    public SessionProfileBuilder setAudioEnabled(final Boolean enabled) {
        this.audioEnabled = enabled;
        return this;
    }

    public SessionProfileBuilder setTouchesEnabled(final Boolean enabled) {
        this.touchesEnabled = enabled;
        return this;
    }

    public SessionProfileBuilder setSensorsEnabled(final Boolean enabled) {
        this.sensorsEnabled = enabled;
        return this;
    }

    public SessionProfileBuilder setLocationsEnabled(final Boolean enabled) {
        this.locationsEnabled = enabled;
        return this;
    }

    /**
     * Used as the ZMQ socket identity. If left null, build() substitutes the uuid's bytes.
     */
    public SessionProfileBuilder setSocketIdentity(final byte[] socketIdentity) {
        this.socketIdentity = socketIdentity;
        return this;
    }

    public SessionProfileBuilder setVideoSkipFrames(final Boolean skipFrames) {
        this.videoSkipFrames = skipFrames;
        return this;
    }

    // Getters
    public Integer getHeight() {
        // Until build() runs, getHeight(), getWidth() and getUuid() can return null. After
        // build(), getUuid() returns the generated value.
        return height;
    }

    public Integer getWidth() {
        return width;
    }

    public String getVideoStreamFormat() {
        return videoStreamFormat;
    }

    public Integer getVideoFPS() {
        return videoFps;
    }

    public Integer getVideoBitrate() {
        return videoBitrate;
    }

    public String getAudioStreamFormat() {
        return audioStreamFormat;
    }

    public Integer getAudioBitrate() {
        return audioBitrate;
    }

    public Integer getAudioChannels() {
        return audioChannels;
    }

    public Integer getAudioFrequency() {
        return audioFrequency;
    }

    public Boolean getAudioWaitBuffer() {
        return audioWaitBuffer;
    }

    public Integer getAudioBufferSize() {
        return audioBufferSize;
    }

    public Integer getAudioThreadPriority() {
        return audioThreadPriority;
    }

    public String getUuid() {
        return uuid;
    }

    public Long getKeepAliveDelay() {
        return keepAliveDelay;
    }

    public Long getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public Integer getSensorsRefreshDelay() {
        return sensorsRefreshDelay;
    }

    public Long getTouchesServiceHWM() {
        return touchesServiceHWM;
    }

    public Long getKeyboardServiceHWM() {
        return keyboardServiceHWM;
    }

    public Long getSensorsServiceHWM() {
        return sensorsServiceHWM;
    }

    public Long getLocationServiceHWM() {
        return locationServiceHWM;
    }

    public Boolean isVideoEnabled() {
        return videoEnabled;
    }

    public Boolean isAudioEnabled() {
        return audioEnabled;
    }

    public Boolean isTouchesEnabled() {
        return touchesEnabled;
    }

    public Boolean isSensorsEnabled() {
        return sensorsEnabled;
    }

    public Boolean isLocationsEnabled() {
        return locationsEnabled;
    }

    public Boolean videoSkipFrames() {
        return videoSkipFrames;
    }

    public static String generateUUID() {
        // Random version-4 UUID in its 36-character hyphenated text form.
        return UUID.randomUUID().toString();
    }
}

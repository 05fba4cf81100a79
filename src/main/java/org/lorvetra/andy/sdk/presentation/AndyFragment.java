/*
 * Hosts a remote session inside a fragment: it shows the stream's video in a container, plays
 * audio and forwards key input. init builds a Session from the profile and picks video and audio
 * services from static tables keyed by stream format. It then installs a BaseSessionListener whose
 * endpoint callbacks start those services on one shared ZMQ socket factory and add the video view
 * to the container. If init runs before the view exists, its arguments are kept and onCreateView
 * replays them; both methods are synchronized so this handoff cannot interleave. disconnect, also
 * run from onDestroy, stops the services, closes the socket factory and ends the session.
 */
package org.lorvetra.andy.sdk.presentation;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lorvetra.andy.sdk.R;
import org.lorvetra.andy.sdk.presentation.listeners.AndyFragmentListener;
import org.lorvetra.andy.sdk.presentation.services.PresentationService;
import org.lorvetra.andy.sdk.presentation.services.audio.AACAdtsAudioService;
import org.lorvetra.andy.sdk.presentation.services.video.JSMPEGVideoService;
import org.lorvetra.andy.sdk.presentation.services.video.JpegVideoService;
import org.lorvetra.andy.sdk.presentation.services.video.VP8VideoService;
import org.lorvetra.andy.sdk.presentation.services.video.VideoService;
import org.lorvetra.andy.sdk.presentation.services.video.views.NoStreamView;
import org.lorvetra.andy.sdk.session.Session;
import org.lorvetra.andy.sdk.session.SessionProfileBuilder;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;
import org.lorvetra.andy.sdk.utils.OrientationUtils;
import org.zeromq.ZMQ;

@SuppressWarnings("ResourceType")
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class AndyFragment extends Fragment {

    /**
     * Keyed by the profile's video stream format; init looks the format up here, so the profile
     * must name one of these keys or createInstance is called on null.
     */
    protected static final Map<String, VideoServiceFactory> videoServicesCreators = new HashMap<>();
    protected static final Map<String, AudioServiceFactory> audioServiceCreators = new HashMap<>();

    static {
        // One factory serves both AAC keys, so "aac_adts" and "aac_raw" both produce an
        // AACAdtsAudioService.
        AudioServiceFactory aacFactory = new AudioServiceFactory() {

            @Override
            public PresentationService createInstance(Integer audioFrequency, Integer audioChannels) {
                return new AACAdtsAudioService(audioFrequency, audioChannels);
            }
        };
        audioServiceCreators.put("aac_adts", aacFactory);
        audioServiceCreators.put("aac_raw", aacFactory);

        videoServicesCreators.put("media_codec", new VideoServiceFactory() {

            @Override
            public VideoService createInstance(
                    Activity mainActivity,
                    Integer srcWidth,
                    Integer srcHeight,
                    Integer fps,
                    Boolean skipFrames
            ) {
                // This is the only factory that passes fps and skipFrames on; the "jpeg" and
                // "mpeg" ones take only the size.
                return new VP8VideoService(mainActivity, srcWidth, srcHeight, fps, skipFrames);
            }
        });
        videoServicesCreators.put("jpeg", new VideoServiceFactory() {

            @Override
            public VideoService createInstance(
                    Activity mainActivity,
                    Integer srcWidth,
                    Integer srcHeight,
                    Integer fps,
                    Boolean skipFrames
            ) {
                return new JpegVideoService(mainActivity, srcWidth, srcHeight);
            }
        });
        videoServicesCreators.put("mpeg", new VideoServiceFactory() {

            @Override
            public VideoService createInstance(
                    Activity mainActivity,
                    Integer srcWidth,
                    Integer srcHeight,
                    Integer fps,
                    Boolean skipFrames
            ) {
                return new JSMPEGVideoService(mainActivity, srcWidth, srcHeight);
            }
        });
    }

    /**
     * Collects the services this fragment started, so disconnect can stop each one and then clear
     * the list.
     */
    protected final List<PresentationService> additionalServices = new ArrayList<>();
    protected Session session;
    protected SessionProfileBuilder sessionProfileBuilder;
    protected AndyFragmentListener andyFragmentListener;
    protected ViewGroup viewContainer;
    protected SocketFactory socketFactory;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrientationUtils.init(getContext());
    }

    @Override
    @Nullable
    public synchronized View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View self = inflater.inflate(R.layout.fragment_andy, container, false);
        // The video view, or the placeholder when video is off, is added to this container, and
        // disconnect empties it.
        viewContainer = (ViewGroup) self.findViewById(R.id.videoStreamContainer);

        // init was called before the container existed, so it is replayed now.
        if(sessionProfileBuilder != null && andyFragmentListener != null) {
            init(sessionProfileBuilder, andyFragmentListener);
        }

        return self;
    }

    /**
     * Without an activity or a container, the arguments are only stored for onCreateView to
     * replay. Otherwise this builds the session, creates the services for the enabled streams,
     * wires the listener and connects.
     */
    public synchronized void init(
            SessionProfileBuilder sessionProfileBuilder,
            AndyFragmentListener listener
    ) {
        if (getActivity() == null || viewContainer == null) {
            this.sessionProfileBuilder = sessionProfileBuilder;
            this.andyFragmentListener = listener;
        } else {
            // The session is built first because the listener constructed below needs it.
            session = sessionProfileBuilder.build();

            VideoService videoService = null;
            View videoView;

            if(sessionProfileBuilder.isVideoEnabled()) {
                videoService = videoServicesCreators
                        .get(sessionProfileBuilder.getVideoStreamFormat())
                        .createInstance(
                                getActivity(),
                                sessionProfileBuilder.getWidth(),
                                sessionProfileBuilder.getHeight(),
                                sessionProfileBuilder.getVideoFPS(),
                                sessionProfileBuilder.videoSkipFrames()
                        );
                // The video view is not added to the container yet; onVideoEndpoint adds it once
                // the stream's endpoint is known.
                additionalServices.add(videoService);
                videoView = videoService.getView();
            } else {
                videoView = new NoStreamView(getActivity(),
                        sessionProfileBuilder.getWidth(),
                        sessionProfileBuilder.getHeight());
                ((AppCompatTextView) videoView).setText(R.string.videoDisabledText);
                // No video endpoint comes to add it, so the placeholder is shown at once.
                viewContainer.addView(videoView);
            }

            PresentationService audioService = null;
            if (sessionProfileBuilder.isAudioEnabled()) {
                audioService = audioServiceCreators.get(sessionProfileBuilder.getAudioStreamFormat())
                        .createInstance(
                            sessionProfileBuilder.getAudioFrequency(),
                            sessionProfileBuilder.getAudioChannels()
                        );
                additionalServices.add(audioService);
            }
            // Every socket the services open through this factory shares this one ZMQ context,
            // created with one I/O thread. The profile's UUID bytes go to the factory along with
            // it.
            socketFactory = new SocketFactory(ZMQ.context(1), sessionProfileBuilder.getUuid().getBytes());

            // Copied into final locals so the anonymous listener can capture them; either is null
            // when its stream is disabled.
            final PresentationService audio = audioService;
            final VideoService video = videoService;
            session.setSessionListener(new BaseSessionListener(getActivity(), sessionProfileBuilder, videoView, session, listener) {

                @Override
                public void onAudioEndpoint(Endpoint endpoint, String format) {
                    if (audio != null) {
                        audio.start(socketFactory, endpoint);
                    } else {
                        Log.w(AndyFragment.this.getClass().getSimpleName(), "Audio was disabled, but tried to launch");
                    }
                }

                @Override
                public void onVideoEndpoint(Endpoint endpoint, String format) {
                    if (video != null) {
                        video.start(socketFactory, endpoint);
                    } else {
                        Log.w(AndyFragment.this.getClass().getSimpleName(), "Video was disabled, but tried to launch");
                    }

                    // addView must run on the UI thread, while this callback may arrive on
                    // another, so the change is posted.
                    AndyFragment.this.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AndyFragment.this.viewContainer.addView(videoView);
                        }
                    });
                }
            });
            if (viewContainer != null) {
                session.connect();
            }

            // Clearing the stored arguments stops a later onCreateView from replaying init and
            // building a second session.
            this.sessionProfileBuilder = null;
            this.andyFragmentListener = null;
        }
    }

    /**
     * Stops services first, then closes the socket factory, and ends the session in finally so it
     * is torn down even when stopping throws. If init never completed, socketFactory is null; that
     * exception is caught and logged, and a null session skips the rest.
     */
    public void disconnect() {
        try {
            for (PresentationService service : additionalServices) {
                service.stop();
            }
            // Emptied so a repeated disconnect does not stop the same services again.
            additionalServices.clear();

            socketFactory.close();
        } catch (Throwable e) {
            Log.e(getClass().getSimpleName(), "Something went wrong", e);
        } finally {
            if (session != null) {
                session.disconnect();
                // With session null, a second disconnect skips this block and does not disconnect
                // twice.
                session = null;
                // views must be detached on the UI thread
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AndyFragment.this.viewContainer.removeAllViews();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy so the fragment is still attached when disconnect uses
        // getActivity() to post the view removal.
        disconnect();
        super.onDestroy();
    }

    public void addKeyboardEvent(Boolean down, String keyCode, Integer scanCode, Integer meta, String characters) {
        // Works only between a completed init and disconnect; outside that window session is null.
        session.addKeyboardEvent(down, keyCode, scanCode, meta, characters);
    }

    /**
     * Video factories all take the same arguments, so the table can hold decoders that ignore some
     * of them.
     */
    protected interface VideoServiceFactory {
        VideoService createInstance(
                Activity mainActivity,
                Integer srcWidth,
                Integer srcHeight,
                Integer fps,
                Boolean skipFrames);
    }

    protected interface AudioServiceFactory {
        PresentationService createInstance(Integer audioFrequency, Integer audioChannels);
    }
}

/*
 * Audio service for AAC input. It only names the AAC MIME type, which AudioMediaCodecService
 * passes to its player along with the rate and channel count given here.
 */
package org.lorvetra.andy.sdk.presentation.services.audio;

import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class AACAdtsAudioService extends AudioMediaCodecService {
    public AACAdtsAudioService(Integer frequency, Integer channelCount) {
        super(frequency, channelCount);
    }

    @Override
    protected String getMime() {
        return MediaFormat.MIMETYPE_AUDIO_AAC;
    }
}

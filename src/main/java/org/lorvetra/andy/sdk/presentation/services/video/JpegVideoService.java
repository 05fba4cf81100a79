/*
 * Decodes each JPEG frame into reused mutable bitmaps and shows them in a JpegStreamView through
 * three rotating option sets. decodeOptions is written by onFrame, nextOptions holds the newest
 * finished frame, and currentOptions holds the one on screen. onFrame swaps decode and next under
 * the object lock and sets nextOptionsReady. The view's runnable calls updateBitmap, which swaps
 * next and current under the same lock.
 */
package org.lorvetra.andy.sdk.presentation.services.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import org.lorvetra.andy.sdk.presentation.ZMQPresentationService;
import org.lorvetra.andy.sdk.presentation.services.video.views.JpegStreamView;
import org.zeromq.ZMQ;

public class JpegVideoService extends ZMQPresentationService implements VideoService{
    protected JpegStreamView streamView;

    protected BitmapFactory.Options currentOptions = null;
    protected BitmapFactory.Options nextOptions = null;
    protected BitmapFactory.Options decodeOptions = null;
    protected Boolean nextOptionsReady = false;

    public JpegVideoService(Activity activity, Integer width, Integer height) {
        streamView = new JpegStreamView(new Runnable() {
            @Override
            public void run() {
                updateBitmap();
            }
        }, activity, width, height);
    }

    @Override
    protected void prepareSocket(ZMQ.Socket socket) {
        super.prepareSocket(socket);
        // With conflation the socket keeps only the newest message, so a slow decoder skips frames
        // instead of falling behind.
        socket.setConflate(true);
    }

    @Override
    public View getView() {
        return streamView;
    }

    @Override
    protected void onFrame(byte[] data) {
        // Decodes straight into the bitmap held by decodeOptions; the first frame, or a null slot,
        // gets a fresh bitmap instead. Swaps only move sets between three slots, so at most three
        // are ever created.
        if(decodeOptions != null) {
            BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            createReuseBitmap(data, options);
            decodeOptions = options;
        }

        synchronized (this) {
            Log.i(getClass().getSimpleName(), "Try to replace decode bitmap");
            BitmapFactory.Options tmp = nextOptions;
            nextOptions = decodeOptions;
            decodeOptions = tmp;
            nextOptionsReady = true;
        }

        // postInvalidate may be called from this non-UI thread.
        streamView.postInvalidate();
    }

    protected Bitmap createReuseBitmap(byte[] data, BitmapFactory.Options targetOptions) {
        BitmapFactory.Options newOptions = new BitmapFactory.Options();
        // This first decode allocates a mutable ARGB_8888 bitmap sized to the frame. It already
        // holds that frame and becomes inBitmap, so later decodes write into it at full size.
        newOptions.inMutable = true;
        newOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap reuseBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, newOptions);

        targetOptions.inBitmap = reuseBitmap;

        targetOptions.inMutable = true;
        targetOptions.inSampleSize = 1;
        targetOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return reuseBitmap;
    }

    public synchronized void updateBitmap() {
        Log.i(getClass().getSimpleName(), "start redraw");
        // Does nothing unless onFrame has finished a frame since the last swap, so repeated
        // redraws keep the same bitmap.
        if(nextOptionsReady) {
            BitmapFactory.Options tmp = currentOptions;
            currentOptions = nextOptions;
            nextOptions = tmp;

            streamView.setBitmap(currentOptions.inBitmap);

            nextOptionsReady = false;
            Log.i(getClass().getSimpleName(), "redraw");
        }
    }

    @Override
    public void stop() {
        super.stop();
        streamView = null;
    }
}

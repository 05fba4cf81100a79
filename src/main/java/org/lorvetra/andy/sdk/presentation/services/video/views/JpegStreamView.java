/*
 * Paints whatever bitmap was last handed to setBitmap, stretched to fill the view, and turns it 90
 * degrees when the view is taller than it is wide. setBitmap only stores the reference. At each
 * onDraw the onWillDraw callback runs first and only then is the field read, so the callback can
 * supply the frame for this draw. The view's aspect-fitted size comes from the AndyStreamView
 * measurement.
 */
package org.lorvetra.andy.sdk.presentation.services.video.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

public class JpegStreamView extends AndyStreamView {

    protected Runnable onWillDraw;
    protected Bitmap currentBitmap = null;
    protected Paint paint;
    protected Matrix matrix;

    public JpegStreamView(Runnable onWillDraw, Context context, Integer width, Integer height) {
        super(context, width, height);

        this.onWillDraw = onWillDraw;

        // SurfaceView skips onDraw by default, so without this the bitmap would never be painted.
        setWillNotDraw(false);

        this.paint = new Paint();
        // With anti-aliasing and bitmap filtering off, scaling is nearest-neighbour.
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);

        this.matrix = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.onWillDraw.run();

        // Read into a local once so that a concurrent setBitmap cannot swap the bitmap partway
        // through this draw.
        Bitmap bmap = currentBitmap;

        if (bmap != null) {
            Log.i(this.getClass().getSimpleName(), "Read from Bitmap");

            // The matrix is reused across draws, so it must be reset or the transforms would pile
            // up.
            matrix.reset();

            float winWidth = getWidth();
            float winHeight = getHeight();
            float bmWidth = bmap.getWidth();
            float bmHeight = bmap.getHeight();

            float scaleX;
            float scaleY;

            // Portrait view: rotate the bitmap by 90 degrees around its center.
            if (winWidth < winHeight) {
                // The first translate moves the bitmap's centre to the origin. The second moves
                // the rotated image, now bmHeight wide and bmWidth tall, back to the top-left.
                float halfHeight = bmHeight / 2.0f;
                float halfWidth = bmWidth / 2.0f;
                matrix.postTranslate(-halfWidth, -halfHeight);
                matrix.postRotate(90);
                matrix.postTranslate(halfHeight, halfWidth);
                // The rotated image is bmHeight wide, so the scales swap. Example: a 640x480
                // bitmap in a 1080x1920 view gives scaleX = 1080/480 = 2.25 and scaleY = 1920/640
                // = 3.
                scaleX = winWidth / bmHeight;
                scaleY = winHeight / bmWidth;
            } else {
                scaleX = winWidth / bmWidth;
                scaleY = winHeight / bmHeight;

            }
            // The scale is applied after the rotation, so it acts along the view's axes. Because X
            // and Y scale independently, the bitmap's own aspect ratio is not kept.
            matrix.postScale(scaleX, scaleY);

            canvas.drawBitmap(bmap, matrix, paint);

        } else {
            // No frame has arrived yet, so the view falls back to the default SurfaceView drawing.
            super.onDraw(canvas);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.currentBitmap = bitmap;
    }
}

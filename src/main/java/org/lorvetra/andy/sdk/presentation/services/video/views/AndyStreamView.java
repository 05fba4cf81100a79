/*
 * A SurfaceView that sizes itself to the largest box fitting the space offered by its parent while
 * keeping the widthRatio:heightRatio shape. It first fills the offered width and derives the
 * height; if that height is too tall, it fills the height and derives the width instead.
 */
package org.lorvetra.andy.sdk.presentation.services.video.views;

import android.content.Context;
import android.view.SurfaceView;

public class AndyStreamView extends SurfaceView {
    protected final Integer widthRatio;
    protected final Integer heightRatio;

    public AndyStreamView(Context context, Integer widthRatio, Integer heightRatio) {
        super(context);

        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int calculatedWidth = originalWidth;
        // Integer division truncates, and widthRatio and heightRatio must be non-null and
        // non-zero. Example with 16:9 and an offered 1080x1920: height = 9*1080/16 = 607, which
        // fits, so the result is 1080x607.
        int calculatedHeight = heightRatio * originalWidth / widthRatio;

        if (calculatedHeight > originalHeight) {
            calculatedHeight = originalHeight;
            // Example with 16:9 and an offered 1920x1000: the derived height of 1080 exceeds 1000,
            // so the height becomes 1000 and the width becomes 16*1000/9 = 1777.
            calculatedWidth = widthRatio * originalHeight / heightRatio;
        }

        // Both sizes are passed as EXACTLY, so the parent's original measure modes are discarded.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY)
        );
    }
}

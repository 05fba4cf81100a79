/*
 * A centred, coloured text view shown where no stream is available. It sizes itself with the same
 * aspect-fit rule as AndyStreamView, using width and height as the ratio.
 */
package org.lorvetra.andy.sdk.presentation.services.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

import org.lorvetra.andy.sdk.R;

public class NoStreamView extends AppCompatTextView {
    protected final Integer width;
    protected final Integer height;

    public NoStreamView(Context context, Integer width, Integer height) {
        super(context);

        this.width = width;
        this.height = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Gravity and both resource colours are applied at every draw rather than once in the
        // constructor.
        this.setGravity(Gravity.CENTER);
        this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.noStreamBackgroundColor));
        this.setTextColor(ContextCompat.getColor(getContext(), R.color.noStreamTextColor));

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int calculatedWidth = originalWidth;
        // width and height act only as a ratio and must be non-zero. Example with 4 and 3 and an
        // offered 800x400: the derived height of 600 exceeds 400, so the size becomes 533x400
        // (4*400/3 truncated).
        int calculatedHeight = height * originalWidth / width;

        if (calculatedHeight > originalHeight) {
            calculatedHeight = originalHeight;
            calculatedWidth = width * originalHeight / height;
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY)
        );
    }
}

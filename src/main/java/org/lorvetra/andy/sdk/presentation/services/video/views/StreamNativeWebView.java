/*
 * A WebView set up to show stream HTML. It has JavaScript on, a wide viewport, 100% initial scale,
 * no scrollbars and no clicks, and it keeps the same aspect-fit measuring as the other stream
 * views. load renders an HTML string with the app's assets folder as its base. close blanks the
 * page and drops the navigation history.
 */
package org.lorvetra.andy.sdk.presentation.services.video.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class StreamNativeWebView extends WebView {
    protected final Integer width;
    protected final Integer height;

    @SuppressLint("SetJavaScriptEnabled")
    public StreamNativeWebView(Context context, Integer width, Integer height) {
        super(context);

        this.width = width;
        this.height = height;

        // Here width and height are used as layout sizes, whereas onMeasure treats them only as a
        // ratio against whatever space the parent offers.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);

        this.setLayoutParams(params);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        setInitialScale(100);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        setClickable(false);

        // With a WebViewClient set, page navigations stay inside this view instead of being handed
        // to another app.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());

        // A hardware layer is used on KitKat and above; older API levels fall back to a software
        // layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int calculatedWidth = originalWidth;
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


    public void load(String data) {
        loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", "");
    }

    public void close() {
        // Loading an empty document stops the current page. Clearing the history afterwards leaves
        // no earlier page to navigate back to.
        loadData("", "text/html", "utf-8");
        clearHistory();
    }
}

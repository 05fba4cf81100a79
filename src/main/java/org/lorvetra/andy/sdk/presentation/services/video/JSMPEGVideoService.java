/*
 * Shows a stream in a web view by loading an HTML page from the app assets, with placeholders for
 * the endpoint, size and rotation filled in. start posts the page load to the UI thread using the
 * view's layout size, and stop closes the web view. The page receives the endpoint address with
 * tcp turned into ws.
 */
package org.lorvetra.andy.sdk.presentation.services.video;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.lorvetra.andy.sdk.presentation.services.video.views.StreamNativeWebView;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;
import org.lorvetra.andy.sdk.utils.RunOnUIThread;

public class JSMPEGVideoService implements VideoService {
    protected RunOnUIThread runOnUIThread;
    protected AssetManager assetManager;

    protected StreamNativeWebView webView;

    public JSMPEGVideoService(Activity activity, Integer width, Integer height) {
        assetManager = activity.getAssets();
        webView = new StreamNativeWebView(activity, width, height);
        runOnUIThread = new RunOnUIThread(activity);
    }

    /**
     * Reads the asset line by line, ending each line with a newline. On an IOException the trace
     * is printed and whatever was read so far is returned, possibly nothing.
     */
    private String readHtmlFromAssets(String streamingPage) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream inputStream;

            inputStream = assetManager.open(streamingPage);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;

            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
                stringBuilder.append("\n");
            }

            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    protected void loadPage(Integer width, Integer height, Endpoint endpoint) {
        String html = readHtmlFromAssets("streaming.html");
        html = html.replaceFirst("ENDPOINT", endpoint.toString().replace("tcp", "ws"));
        html = html.replaceFirst("WIDTH", width.toString());
        // The ROTATION placeholder is removed from the page.
        html = html.replaceFirst("HEIGHT", height.toString())
                .replaceFirst("ROTATION", "");
        webView.load(html);
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void start(final SocketFactory socketFactory, final Endpoint endpoint) {
        // The page loads on the UI thread with the size the view was made for, as it may not be
        // laid out yet.
        runOnUIThread.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                loadPage(webView.getLayoutParams().width, webView.getLayoutParams().height, endpoint);
            }
        });
    }

    @Override
    public void stop() {
        webView.close();
    }
}

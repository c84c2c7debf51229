package br.com.solrevan.solrevan.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps web links inside the WebView; other schemes (mailto:, tel:, ...) go to the app that
 * handles them.
 */
public class MyWebViewClient extends WebViewClient {

    private final Activity activity;

    public MyWebViewClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returning true means this method dealt with the URL. Web pages are loaded into the same
     * view; any other scheme is handed to an outside app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            view.loadUrl(url);
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // nothing handles it: stay on the page
            }
        }
        // Always true, so the WebView never tries to load a non-web scheme by itself.
        return true;
    }
}

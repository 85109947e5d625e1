package taltanor.ru.lite.analytics;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every page that the web player opens inside its own WebView.
 */
public class PlayerWebViewClient extends WebViewClient {

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}

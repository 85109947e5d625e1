package taltanor.ru.lite.analytics;

/**
 * Keeps the privacy policy's links inside its WebView, as the web player does.
 */
public class PolicyWebViewClient extends PlayerWebViewClient {
}

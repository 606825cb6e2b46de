package evnedor.android.utils;

import android.app.Activity;
import android.webkit.WebView;

import timber.log.Timber;

/**
 * Runs the page's JavaScript from the app.
 */
public class WebViewUtils {

    /**
     * Must run on the UI thread; the result is discarded.
     */
    public static void evaluateJavascript(WebView web, String script) {
        Timber.tag("WebViewUtils").d(script);
        web.evaluateJavascript(script, null);
    }

    public static void evaluateJavascriptOnThread(Activity activity, WebView web, String script) {
        activity.runOnUiThread(() -> evaluateJavascript(web, script));
    }
}

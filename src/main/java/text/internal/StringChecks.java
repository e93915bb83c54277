package text.internal;

import androidx.webkit.WebViewFeature;

/**
 * Tells whether the WebView supports the named feature.
 */
public class StringChecks {
    public static boolean isValid(String feature) {
        return WebViewFeature.isFeatureSupported(feature);
    }
}

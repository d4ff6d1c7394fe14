/*
 * Holds the address of a web page feature, read from a nested webview object.
 */
package com.brivivel.android.app.model.features.guide;

import com.brivivel.android.app.model.features.base.Feature;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A web page. JSON type "webview".
 */
public class WebViewFeature extends Feature {
    public WebView webview;

    /**
     * Extra keys in that object are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WebView {
        public String url;
    }
}

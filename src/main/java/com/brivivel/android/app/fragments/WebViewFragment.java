/*
 * Shows web content in a WebView. newInstance stores a title, a string and whether that string is
 * a URL. onViewCreated then either loads the URL or renders the string as HTML. Subclasses
 * override onOpenWebLink to learn the URL of each page that finishes loading.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

/**
 * Shows a URL, or HTML text, under a title.
 */
public class WebViewFragment extends BaseAppFragment {

    protected static final String PARAM_TITLE = "WebViewFragment.PARAM_TITLE";
    protected static final String PARAM_URL_CONTENT = "WebViewFragment.PARAM_URL_CONTENT";
    protected static final String PARAM_IS_URL = "WebViewFragment.PARAM_IS_URL";

    @InjectView(R.id.web_view)
    protected WebView mWebView;

    public static WebViewFragment newInstance(String title, String urlOrContent, boolean isUrl) {
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_URL_CONTENT, urlOrContent);
        args.putBoolean(PARAM_IS_URL, isUrl);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_web_view;
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_TITLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning false from shouldOverrideUrlLoading keeps tapped links loading inside this
        // view instead of handing them to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, the first load and each followed link alike.
                onOpenWebLink(url);
            }
        });
        String content = getArguments().getString(PARAM_URL_CONTENT);
        if (getArguments().getBoolean(PARAM_IS_URL)) {
            mWebView.loadUrl(content);
        } else {
            // HTML text resolves relative links and resources against the app's assets folder. No
            // history URL is given.
            mWebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
        }
    }

    /**
     * Called when a page has loaded in the view.
     */
    protected void onOpenWebLink(String url) {
    }
}

/*
 * Shows a web page through the WebViewFragment base class, with a navigation bar of back, forward,
 * open-externally and reload buttons. newInstance stores the title and URL in the arguments.
 * onViewCreated colors the bar from the saved app color and turns on zoom. On each onOpenWebLink
 * callback, the back and forward buttons are updated to match the WebView history.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import javax.inject.Inject;

public class WebViewFeatureFragment extends WebViewFragment implements Injectable {

    @ForApplication @Inject SharedPreferences mAppSharedPreferences;

    @InjectView(R.id.navigation_bar) View mNavigationBarContainer;
    @InjectView(R.id.go_back) ImageButton mGoBack;
    @InjectView(R.id.go_forward) ImageButton mGoForward;

    /**
     * Both getTitle and the base class read these arguments, so the fragment should be built here.
     */
    public static WebViewFeatureFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        // PARAM_IS_URL true marks the content as a URL to load.
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_URL_CONTENT, url);
        args.putBoolean(PARAM_IS_URL, true);

        WebViewFeatureFragment fragment = new WebViewFeatureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_web_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to the given ARGB color when no app color has been saved.
        int appColor = mAppSharedPreferences.getInt(BaseAppActivity.APP_COLOR, 0xff249cdd);
        mNavigationBarContainer.setBackgroundColor(appColor);
        mNavigationBarContainer.setVisibility(View.VISIBLE);

        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    @Override
    public String getTitle(Context context) {
        // Comes straight from the arguments, so it is null if no title was passed.
        return getArguments().getString(PARAM_TITLE);
    }

    /**
     * Each button shows its enabled or disabled icon and is enabled only when the WebView history
     * allows that move.
     */
    @Override
    protected void onOpenWebLink(String url) {
        if (mWebView.canGoBack()) {
            mGoBack.setImageResource(R.drawable.ic_web_view_back);
        } else {
            mGoBack.setImageResource(R.drawable.ic_web_view_back_disabled);
        }

        mGoBack.setEnabled(mWebView.canGoBack());

        if (mWebView.canGoForward()) {
            mGoForward.setImageResource(R.drawable.ic_web_view_forward);
        } else {
            mGoForward.setImageResource(R.drawable.ic_web_view_forward_disabled);
        }

        mGoForward.setEnabled(mWebView.canGoForward());
    }

    @OnClick(R.id.go_back)
    public void onBackClick() {
        mWebView.goBack();
    }

    @OnClick(R.id.go_forward)
    public void onForwardClick() {
        mWebView.goForward();
    }

    @OnClick(R.id.share)
    public void onShareClick() {
        // Does nothing until a page has a URL.
        if (mWebView.getUrl() != null) {
            // Opens the current URL in whichever app handles ACTION_VIEW. Starting it throws when
            // no app can handle it, and an alert is shown instead.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse((mWebView.getUrl())));

            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showAlert(getActivity(), "Can't find app to open link");
            }
        }
    }

    @OnClick(R.id.refresh)
    public void onRefreshClick() {
        // Reloads the current page in place.
        mWebView.reload();
    }

}

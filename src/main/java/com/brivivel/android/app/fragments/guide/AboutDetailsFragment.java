/*
 * Reuses the web view screen for about pages: the factory builds WebViewFragment arguments and
 * moves them onto this subclass.
 */
package com.brivivel.android.app.fragments.guide;

import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;

/**
 * An about page or a news entry: its HTML content, titled with its title.
 */
public class AboutDetailsFragment extends WebViewFragment {

    public static BaseFragment newInstance(String title, String content) {
        AboutDetailsFragment fragment = new AboutDetailsFragment();
        // A throwaway WebViewFragment is built only for its argument Bundle, so the keys and the
        // false flag stay in the format WebViewFragment reads.
        fragment.setArguments(WebViewFragment.newInstance(title, content, false).getArguments());
        return fragment;
    }
}

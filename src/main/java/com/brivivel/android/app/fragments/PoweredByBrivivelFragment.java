/*
 * Static screen built from its layout. Its request-a-demo button switches the activity's content
 * to the demo request form; nothing else is bound.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;

import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

/**
 * "Powered by" screen; its button leads to the request-a-demo form.
 */
public class PoweredByBrivivelFragment extends BaseAppFragment {

    public static PoweredByBrivivelFragment newInstance() {
        return new PoweredByBrivivelFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_powered_by_brivivel;
    }

    @Override
    public String getTitle(Context context) {
        return "Powered by Brivivel";
    }

    @OnClick(R.id.request_demo_button)
    public void onRequestDemoClick() {
        getBaseActivity().switchContent(RequestADemoFragment.newInstance());
    }
}

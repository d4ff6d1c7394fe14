/*
 * Common base of the app's screens. onAttach injects Injectable subclasses, and onCreateView
 * inflates the subclass's layout and binds its InjectView fields. Three subscription groups are
 * ended at onPause, onDestroyView and onDestroy, and each group is replaced after it is ended.
 */
package com.brivivel.android.app.fragments.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.utils.Injectable;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * A screen of the app: inflates getLayoutResource() and binds its views, gets its fields from the
 * activity's graph when it is Injectable, and drops the subscriptions it was given at pause, at
 * view destruction or at destruction.
 */
public class BaseAppFragment extends BaseFragment {

    /**
     * Argument key. isLaunchedFromGuide reads it and treats a missing key or missing arguments as
     * false.
     */
    public static final String PARAM_IS_LAUNCHED_FROM_GUIDE = "BaseAppFragment.PARAM_IS_LAUNCHED_FROM_GUIDE";

    private CompositeSubscription mDestroySubscriptions = new CompositeSubscription();
    private CompositeSubscription mDestroyViewSubscriptions = new CompositeSubscription();
    private CompositeSubscription mPauseSubscriptions = new CompositeSubscription();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Injected before onCreate, so subclasses can use their fields there.
        if (this instanceof Injectable) {
            ((BaseAppActivity) activity).inject(this);
        }
    }

    /**
     * The layout onCreateView inflates; 0 means the subclass builds its own view.
     */
    protected int getLayoutResource() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getLayoutResource();
        // A layout of 0 falls back to the base fragment's own view, and no ButterKnife injection
        // is done.
        if (layout == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View view = inflater.inflate(layout, container, false);
        // Injecting right after inflation lets subclasses use their view fields in onViewCreated.
        ButterKnife.inject(this, view);
        return view;
    }

    public BaseAppActivity getBaseActivity() {
        return (BaseAppActivity) getActivity();
    }

    public boolean isLaunchedFromGuide() {
        return getArguments() != null && getArguments().getBoolean(PARAM_IS_LAUNCHED_FROM_GUIDE, false);
    }

    /**
     * A section title row for lists.
     */
    protected View generateTitle(String title) {
        // Inflated without a parent, so the layout's root parameters are not applied until the
        // caller adds the view somewhere.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_item_feature_header, null);
        ((TextView) view.findViewById(R.id.text)).setText(title);
        return view;
    }

    /**
     * Leaves this screen the way Back does.
     */
    protected void closeFragment() {
        getBaseActivity().onBackPressed();
    }

    protected void unsubscrubeOnPause(Subscription subscription) {
        mPauseSubscriptions.add(subscription);
    }

    protected void unsubscrubeOnDestroyView(Subscription subscription) {
        mDestroyViewSubscriptions.add(subscription);
    }

    protected void unsubscrubeOnDestroy(Subscription subscription) {
        mDestroySubscriptions.add(subscription);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPauseSubscriptions.unsubscribe();
        // A fresh group is needed because an unsubscribed CompositeSubscription unsubscribes
        // anything added to it later straight away. Without it, subscriptions made after the next
        // resume would end at once.
        mPauseSubscriptions = new CompositeSubscription();
    }

    @Override
    public void onDestroyView() {
        // Unsubscribed before super, so nothing bound to the old views keeps running while they
        // are torn down.
        mDestroyViewSubscriptions.unsubscribe();
        mDestroyViewSubscriptions = new CompositeSubscription();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Ends long-lived work such as the update AttendeeFragment starts in onCreate, and resets
        // the group.
        mDestroySubscriptions.unsubscribe();
        mDestroySubscriptions = new CompositeSubscription();
        super.onDestroy();
    }
}

/*
 * Base fragment that shows one feature from the app config inside a pull-to-refresh list. `create`
 * stores the feature's id and name as arguments. `onCreate` reads the id back and logs provider
 * errors, so `mHoustonProvider` must already be injected by then. `onCreateView` puts the list
 * layout inside the swipe layout before binding views. `onViewCreated` wires pull-to-refresh and,
 * on each config emission, either hands the found feature to the subclass's `bindView` or switches
 * to the timeline when it is gone.
 */
package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.Injectable;

import javax.inject.Inject;

import rx.android.observables.AndroidObservable;

public abstract class AbstractFeatureFragment<T extends Feature>
        extends SearchableFragment
        implements Injectable {

    /**
     * Set from the arguments in `onCreate` and used to look the feature up again on every config
     * emission.
     */
    protected String featureId;

    protected View mContentView;

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Null until `ButterKnife.inject` runs in `onCreateView`.
     */
    @InjectView(R.id.list)
    protected ListView mListView;
    @InjectView(R.id.empty_text)
    protected TextView mEmptyTextView;

    @Inject
    protected HoustonProvider mHoustonProvider;
    @Inject
    @AppStageId
    protected String mAppStageId;
    @Inject
    protected HelperRepository mHelperRepository;

    public AbstractFeatureFragment() {}

    /**
     * The "featureId" and "title" keys must match those read in `onCreate` and `getTitle`. The
     * cast to F is unchecked and relies on `clazz` naming the class to instantiate.
     */
    public static <T extends Feature, F extends AbstractFeatureFragment<T>> F create(T feature, Class<F> clazz, Context context) {
        Bundle args = new Bundle();
        args.putString("featureId", feature.id);
        args.putString("title", feature.name);
        return (F) Fragment.instantiate(context, clazz.getName(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was built through `create`, so the arguments Bundle exists.
        featureId = getArguments().getString("featureId");

        // Provider errors are only logged here, and the subscription is released when the fragment
        // is destroyed.
        unsubscrubeOnDestroy(mHoustonProvider.errors().subscribe(error -> {
            Log.e("feature fragment", "checking error handling", error);
        }));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_abstract_feature, container, false);

        // Inflated without a parent because it is added to the swipe layout just below.
        mContentView = inflater.inflate(R.layout.list, null);
        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_layout);

        mSwipeRefreshLayout.addView(mContentView);

        // Runs after `mContentView` is added, so ids inside that content can be found from
        // `rootView`.
        ButterKnife.inject(this, rootView);

        return rootView;
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString("title");
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each pull starts a new refresh subscription, released when the view is destroyed. Every
        // emitted boolean turns the spinner on or off.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            Log.d("feature_fragment", "refreshing app");
            unsubscrubeOnDestroyView(mHoustonProvider.refresh().subscribe(
                    loading -> mSwipeRefreshLayout.setRefreshing(loading)));
        });

        mSwipeRefreshLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);

        // The lookup repeats for each config the provider emits, so `bindView` can run several
        // times with a newer feature object.
        unsubscrubeOnDestroyView(AndroidObservable.bindFragment(this, mHoustonProvider.getApplicationConfig())
                .subscribe((AppStageConfig config) -> {
                    T feature = (T)config.data.getFeatureById(featureId);
                    // Feature no longer present in the config: fall back to the timeline
                    if (feature == null) {
                        getBaseActivity().switchContent(new TimeLineFragment(), Source.FRAGMENT, true, false);
                    } else {
                        getBaseActivity().getSupportActionBar().setTitle(feature.name);
                        // Clears any subtitle left by earlier content.
                        getBaseActivity().getSupportActionBar().setSubtitle(null);
                        bindView(feature);
                    }
                }));
    }

    /**
     * Subclasses fill their views from the feature and must handle being called again after each
     * config update.
     */
    abstract protected void bindView(T feature);

}

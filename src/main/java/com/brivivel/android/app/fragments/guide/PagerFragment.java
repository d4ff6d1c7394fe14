/*
 * Shows one ViewPager page per item of a paged feature, looked up by id in the application config.
 * The factory stores the feature id, name and tab flag in the arguments. After the view exists,
 * bindView subscribes to the config stream, and each emitted config rebuilds the adapter. getTitle
 * reads the stored name back.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.InjectView;
import butterknife.Optional;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.pager.PagerAdapter;
import com.brivivel.android.app.fragments.base.SearchableFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.Injectable;

import javax.inject.Inject;

/**
 * A paged feature (news feeds, Twitter queries, exhibition plans; schedule days in the subclass):
 * one page per item, with the search of the action bar in searchObs for the pages to filter by.
 */
public class PagerFragment<T, F extends Feature & PagenableFeature<T>> extends SearchableFragment implements Injectable {

    /**
     * Protected keys, so subclasses can reach them; bindView, showPages and getTitle read the
     * values back.
     */
    protected static final String PARAM_FEATURE_ID = "PagerFragment.PARAM_FEATURE_ID";
    protected static final String PARAM_FEATURE_TITLE = "PagerFragment.PARAM_FEATURE_TITLE";
    private static final String PARAM_SHOW_TABS = "PagerFragment.PARAM_SHOW_TABS";

    @Inject
    protected HoustonProvider mHoustonProvider;

    @InjectView(R.id.pager)
    protected ViewPager mViewPager;

    @Optional
    @InjectView(R.id.pager_tab_strip)
    View mTabStrip;

    /**
     * Tabs are hidden by default.
     */
    public static PagerFragment newInstance(Feature feature) {
        return newInstance(feature, false);
    }

    /**
     * @param showTabs whether the page titles are shown above the pages
     */
    public static PagerFragment newInstance(Feature feature, boolean showTabs) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, feature.id);
        args.putString(PARAM_FEATURE_TITLE, feature.name);
        args.putBoolean(PARAM_SHOW_TABS, showTabs);
        // Always a plain PagerFragment. The raw type leaves T and F unchecked until showPages
        // casts.
        PagerFragment fragment = new PagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView();
    }

    /**
     * Fills the pages from the feature of the current config, again on each config change.
     */
    protected void bindView() {
        // mTabStrip is @Optional, so a layout without the strip skips this. A missing flag reads
        // as false and hides the strip.
        if (mTabStrip != null) {
            mTabStrip.setVisibility(getArguments().getBoolean(PARAM_SHOW_TABS) ? View.VISIBLE : View.GONE);
        }
        // Registered with unsubscrubeOnDestroyView, which ties the config subscription to this
        // view.
        unsubscrubeOnDestroyView(mHoustonProvider.getApplicationConfig().subscribe(this::showPages));
    }

    @SuppressWarnings("unchecked")
    private void showPages(AppStageConfig config) {
        // The cast is unchecked: at run time it only checks Feature, the first bound of F, so a
        // mismatched feature type fails only where the pager uses it.
        F feature = (F) config.data.getFeatureById(getArguments().getString(PARAM_FEATURE_ID));
        // An id missing from this config leaves the previous adapter, or none, in place.
        if (feature != null) {
            // Uses the child fragment manager because the pages are fragments nested inside this
            // one.
            mViewPager.setAdapter(new PagerAdapter<T>(getActivity(), getChildFragmentManager(), feature));
        }
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_FEATURE_TITLE);
    }
}

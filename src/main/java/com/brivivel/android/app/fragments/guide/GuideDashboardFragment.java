/*
 * Shows the app's features as pages of a ViewPager, ordered by DataUtils.PriorityComparator, under
 * a header styled from the config's appearance. onViewCreated makes two separate subscriptions to
 * the same application config. One styles the header; the other copies and sorts the feature list
 * and hands it to a PagerDashboardAdapter. The dot indicator is shown and styled unless there is
 * exactly one page.
 */
package com.brivivel.android.app.fragments.guide;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.pager.PagerDashboardAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.widget.HeaderView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class GuideDashboardFragment extends BaseAppFragment implements Injectable {

    @Inject
    HoustonProvider mHoustonProvider;

    @InjectView(R.id.view_pager)
    ViewPager mViewPager;

    @InjectView(R.id.pager_indicator)
    CirclePageIndicator mCirclePageIndicator;

    @InjectView(R.id.header_view)
    HeaderView mHeaderView;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_guide_dashboard;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscrubeOnDestroyView(mHoustonProvider.getApplicationConfig()
                .subscribe(this::updateHeader));

        // Sorting happens in map, before subscribe, so showPagerAdapter always receives an already
        // ordered copy.
        unsubscrubeOnDestroyView(mHoustonProvider.getApplicationConfig()
                .map(GuideDashboardFragment::buildSortedFeatures)
                .subscribe(this::showPagerAdapter));
    }

    private void updateHeader(AppStageConfig appStageConfig) {
        // Any exception here, such as data not being an AppConfigDetails, hides the header instead
        // of failing the subscription.
        try {
            AppConfigDetails appConfigDetails = (AppConfigDetails) appStageConfig.data;
            mHeaderView.setApperence(appConfigDetails.appearance);
            mHeaderView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            mHeaderView.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the features before sorting so the config's own list keeps its order. A null feature
     * list gives an empty list, so neither the sort nor the adapter sees null.
     */
    private static List buildSortedFeatures(AppStageConfig appStageConfig) {
        List<Feature> features = null;
        if (appStageConfig.data.features != null) {
            features = new ArrayList<>(appStageConfig.data.features);
        }else {
            features = new ArrayList<>();
        }
        Collections.sort(features, new DataUtils.PriorityComparator());
        return features;
    }

    private void showPagerAdapter(List featureList) {
        PagerDashboardAdapter adapter = new PagerDashboardAdapter(getChildFragmentManager(), featureList);
        mViewPager.setAdapter(adapter);

        // Exactly one page hides the indicator; zero pages or several pages show it.
        if (mViewPager.getAdapter().getCount() == 1) {
            mCirclePageIndicator.setVisibility(View.GONE);
        } else {
            mCirclePageIndicator.setVisibility(View.VISIBLE);
            mCirclePageIndicator.setViewPager(mViewPager);

            // The radius is given in dp and scaled to pixels; at density 2.0 it is 10 px.
            final float density = getResources().getDisplayMetrics().density;
            //Style the page indicator
            mCirclePageIndicator.setBackgroundColor(Color.TRANSPARENT);
            mCirclePageIndicator.setRadius(5 * density);
            mCirclePageIndicator.setFillColor(0xFF8C8C8C);
            mCirclePageIndicator.setPageColor(0xFFCCCCCC);
            // A stroke width of zero draws no outline around the dots.
            mCirclePageIndicator.setStrokeWidth(0);
        }
    }
}

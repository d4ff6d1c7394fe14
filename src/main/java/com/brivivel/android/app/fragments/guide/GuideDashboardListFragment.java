/*
 * Shows the app's features as a tappable list ordered by DataUtils.PriorityComparator, under a
 * header styled from the config's appearance. Two subscriptions to the application config run
 * independently: one for the header, and one that copies, sorts and shows the features. Tapping a
 * row asks LeftMenuFragment for that feature's fragment and switches the activity's content to it.
 * Any failure is reported in an alert.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.FeaturesGuideListAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.HeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class GuideDashboardListFragment extends BaseAppFragment implements Injectable {

    @Inject
    HoustonProvider mHoustonProvider;
    @Inject
    KeenHelper mKeenHelper;

    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.header_view)
    HeaderView mHeaderView;

    public static GuideDashboardListFragment newInstance() {
        return new GuideDashboardListFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_guide_dashboard_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscrubeOnDestroyView(mHoustonProvider.getApplicationConfig()
                .subscribe(this::updateHeader));

        unsubscrubeOnDestroyView(mHoustonProvider.getApplicationConfig()
                .map(GuideDashboardListFragment::buildSortedFeatures)
                .subscribe(this::showFeatures));
    }

    private void updateHeader(AppStageConfig appStageConfig) {
        // A failed cast or any other exception while styling hides the header rather than ending
        // the subscription with an error.
        try {
            AppConfigDetails appConfigDetails = (AppConfigDetails) appStageConfig.data;
            mHeaderView.setApperence(appConfigDetails.appearance);
            mHeaderView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            mHeaderView.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts a copy, so the config's feature list keeps its original order; a null list yields an
     * empty one.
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

    private void showFeatures(List features) {
        // A new adapter is built for every config emission and is filled through swap before it is
        // attached.
        FeaturesGuideListAdapter adapter = new FeaturesGuideListAdapter(getBaseActivity());
        adapter.swap(features);
        mListView.setAdapter(adapter);
    }

    @OnItemClick(R.id.list)
    protected void featureClick(int position) {
        // The row item is read back from the adapter, so positions match the sorted list that was
        // passed to swap.
        Feature feature = (Feature) mListView.getAdapter().getItem(position);
        try {
            // Exceptions from building or switching to the fragment are caught. The alert shows
            // the localized message, and the "" + prefix turns a null message into the text "null"
            // rather than throwing.
            BaseFragment featureFragment = LeftMenuFragment.getFeatureFragment(mKeenHelper, feature,
                    getBaseActivity());
            getBaseActivity().switchContent(featureFragment);
        }catch (Exception e) {
            e.printStackTrace();
            Utils.showAlert(getActivity(), ""+e.getLocalizedMessage());
        }
    }
}

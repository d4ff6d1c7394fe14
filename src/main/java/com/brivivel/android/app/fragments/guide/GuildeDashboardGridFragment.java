/*
 * Shows one page of at most nine app features as a grid and opens the tapped feature's screen.
 * newInstance stores a start offset. onViewCreated subscribes to the application config, and
 * applyFeatures sorts a copy of the features by priority and cuts out the nine-item window that
 * begins at that offset. A click builds the feature's fragment through LeftMenuFragment, marks it
 * as launched from the guide and switches the activity to it.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.FeaturesGridAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class GuildeDashboardGridFragment extends BaseAppFragment implements Injectable {

    private static final String PARAM_START_FROM = "GuildeDashboardGridFragment.PARAM_START_FROM";

    /**
     * startFrom is an index into the priority-sorted feature list, so page two would pass 9.
     */
    public static GuildeDashboardGridFragment newInstance(int startFrom) {
        Bundle args = new Bundle();
        args.putInt(PARAM_START_FROM, startFrom);

        GuildeDashboardGridFragment fragment = new GuildeDashboardGridFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Filled by dependency injection, since the class declares Injectable.
     */
    @Inject
    HoustonProvider mHoustonProvider;

    @Inject
    KeenHelper mKeenHelper;

    @InjectView(R.id.grid_view)
    GridView mGridView;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_guide_dashboard_grid;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unsubscrubeOnDestroyView(
                mHoustonProvider.getApplicationConfig().subscribe(this::applyFeatures)
        );
    }

    private void applyFeatures(AppStageConfig d) {
        int startFrom = getArguments().getInt(PARAM_START_FROM);
        // The features are copied so sorting does not reorder the list held by the config.
        List<Feature> features = new ArrayList<Feature>(d.data.features);

        Collections.sort(features, new DataUtils.PriorityComparator());
        // Takes at most nine features: with 20 features and startFrom 18 the window is 18 to 20,
        // two items. startFrom must lie between 0 and the feature count, or subList throws.
        features = features.subList(startFrom,
                Math.min(features.size(), startFrom + 9));

        FeaturesGridAdapter adapter = new FeaturesGridAdapter(getBaseActivity());
        adapter.swap(features);
        mGridView.setAdapter(adapter);
    }

    @OnItemClick(R.id.grid_view)
    public void onItemClick(int position) {
        // The clicked feature is read from the adapter that applyFeatures installed.
        Feature feature = (Feature) mGridView.getAdapter().getItem(position);
        try {
            BaseFragment featureFragmemt = LeftMenuFragment.getFeatureFragment(mKeenHelper, feature, getBaseActivity());
            // The flag is added to the fragment's existing arguments, so getFeatureFragment must
            // return a fragment that already has an arguments Bundle.
            Bundle bundle = featureFragmemt.getArguments();
            bundle.putBoolean(BaseAppFragment.PARAM_IS_LAUNCHED_FROM_GUIDE, true);
            featureFragmemt.setArguments(bundle);
            getBaseActivity().switchContent(featureFragmemt);
        } catch (Exception e) {
            // Any failure while building or switching is printed and shown to the user with its
            // message.
            e.printStackTrace();
            Utils.showAlert(getActivity(), "" + e.getLocalizedMessage());
        }
    }

}

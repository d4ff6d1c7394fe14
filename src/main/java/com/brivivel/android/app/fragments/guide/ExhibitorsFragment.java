/*
 * Lists the exhibitors of one feature, either as one flat list or as titled groups, and opens the
 * detail page for a tapped exhibitor after reporting the tap through the Keen helper. bindList
 * picks the adapter shape from the groups that DataUtils.sortExhibitors returns. All three click
 * listeners end in onItemClick.
 */
package com.brivivel.android.app.fragments.guide;

import android.widget.BaseAdapter;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExhibitorsFragment extends SearchableFeatureFragment<Exhibitor, ExhibitorsFeature> {

    @InjectView(R.id.list)
    protected ListView mListView;

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void bindList(List<Exhibitor> exhibitors, ExhibitorsFeature feature) {
        // The empty view is set before any branch, so a null or empty list shows mEmptyTextView
        // behind an adapter with no rows.
        mListView.setEmptyView(mEmptyTextView);
        if (exhibitors == null || exhibitors.isEmpty()) {
            ExhibitorsAdapter exhibitorsAdapter = new ExhibitorsAdapter(getActivity(), new ArrayList<Exhibitor>(),
                    mHelperRepository, mAppStageId);
            exhibitorsAdapter.setOnItemClickListener(this::onEmptyItemClick);
            mListView.setAdapter(exhibitorsAdapter);
            return;
        }
        DataUtils.SortedData<Exhibitor> data = DataUtils.sortExhibitors(exhibitors, feature);
        BaseAdapter adapter;
        // A single group named "MANUAL" gets one plain adapter with no title row. Any other
        // result, including a single group with another name, gets a title view plus one adapter
        // per group, in the order of data.groups.
        if (data.groups.size() == 1 && data.groups.get(0).equals("MANUAL")) {
            adapter = new ExhibitorsAdapter(getActivity(), data.data.get(data.groups.get(0)), mHelperRepository, mAppStageId);
            ((ExhibitorsAdapter) adapter).setOnItemClickListener(this::onManualItemClick);
        } else {
            MergeAdapter mergeAdapter = new MergeAdapter();
            for (String category : data.groups) {
                // Title rows are added with enabled false, so they are not clickable; only
                // exhibitor rows reach onGroupItemClick.
                mergeAdapter.addView(generateTitle(category), false);
                ExhibitorsAdapter groupAdapter = new ExhibitorsAdapter(getActivity(), data.data.get(category), mHelperRepository, mAppStageId);
                groupAdapter.setOnItemClickListener(this::onGroupItemClick);
                mergeAdapter.addAdapter(groupAdapter);
            }
            adapter = mergeAdapter;
        }
        mListView.setAdapter(adapter);
    }

    private void onManualItemClick(Exhibitor exhibitor) {
        onItemClick(exhibitor);
    }

    private void onGroupItemClick(Exhibitor exhibitor) {
        onItemClick(exhibitor);
    }

    private void onEmptyItemClick(Exhibitor exhibitor) {
        onItemClick(exhibitor);
    }

    private void onItemClick(Exhibitor exhibitor) {
        // The tap is reported before switching, with the feature id and the exhibitor's type and
        // id. The details fragment receives only the id and looks the exhibitor up again.
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, exhibitor.type, exhibitor.id);
        getBaseActivity().switchContent(ExhibitorDetailsFragment.newInstance(exhibitor.id));
    }

}

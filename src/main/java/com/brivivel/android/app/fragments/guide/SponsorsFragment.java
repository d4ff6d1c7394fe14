/*
 * Binds the searchable sponsor list for a SponsorsFeature. bindList groups the items with
 * DataUtils.sortSponsors. A single group named "MANUAL" is shown as one flat adapter, and any
 * other grouping becomes a MergeAdapter with a title view before each group's adapter. Every click
 * route ends in onSponsorClick, which reports the view and opens SponsorDetailsFragment for the
 * sponsor's id.
 */
package com.brivivel.android.app.fragments.guide;

import android.view.View;
import android.widget.BaseAdapter;

import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

public class SponsorsFragment extends SearchableFeatureFragment<Sponsor, SponsorsFeature> {

    @Override
    public void bindList(List<Sponsor> items, SponsorsFeature sponsorsFeature) {
        // The empty text view appears whenever the adapter set below has no rows, including the
        // empty case at the end.
        mListView.setEmptyView(mEmptyTextView);

        if (items != null && !items.isEmpty()) {

            DataUtils.SortedData<Sponsor> sortedData = DataUtils.sortSponsors(items, sponsorsFeature);

            BaseAdapter adapter;

            // Only the lone "MANUAL" group drops the headers. Groups ["MANUAL"] give a flat list,
            // ["Gold", "Silver"] give two titled sections, and a single group ["Gold"] still gets
            // its title.
            if (sortedData.groups.size() == 1 && sortedData.groups.get(0).equals("MANUAL")) {
                SponsorsAdapter sponsorsAdapter = new SponsorsAdapter(getActivity(),
                        sortedData.data.get(sortedData.groups.get(0)),
                        mHelperRepository, mAppStageId);
                sponsorsAdapter.setOnItemClickListener(this::onSingleListSponsorClick);
                adapter = sponsorsAdapter;
            } else {
                MergeAdapter mergeAdapter = new MergeAdapter();
                for (String group : sortedData.groups) {
                    View titleView = generateTitle(group);
                    // The false flag adds the title as a disabled row, so tapping a section header
                    // does nothing.
                    mergeAdapter.addView(titleView, false);

                    SponsorsAdapter sponsorsAdapter = new SponsorsAdapter(getActivity(), sortedData.data.get(group),
                            mHelperRepository, mAppStageId);
                    sponsorsAdapter.setOnItemClickListener(this::onGroupedSponsorClick);
                    mergeAdapter.addAdapter(sponsorsAdapter);
                }
                adapter = mergeAdapter;
            }

            mListView.setAdapter(adapter);

        } else {
            // no sponsors in features
            SponsorsAdapter adapter = new SponsorsAdapter(getActivity(), new ArrayList<>(), mHelperRepository, mAppStageId);
            // An empty adapter still replaces any earlier one, so stale rows disappear and the
            // empty view shows.
            adapter.setOnItemClickListener(this::onEmptyListSponsorClick);

            mListView.setAdapter(adapter);
        }
    }


    private void onEmptyListSponsorClick(Sponsor item) {
        onSponsorClick(item);
    }

    private void onSingleListSponsorClick(Sponsor item) {
        onSponsorClick(item);
    }

    private void onGroupedSponsorClick(Sponsor item) {
        onSponsorClick(item);
    }

    private void onSponsorClick(Sponsor item) {
        // The report uses the feature id and the item's type and id before the details fragment
        // replaces this one.
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, item.type, item.id);
        getBaseActivity().switchContent(SponsorDetailsFragment.newInstance(item.id));
    }
}

/*
 * Lists the about pages that the searchable feature base hands over through bindList. A tap on a
 * row swaps the activity content to a web page built from that item's title and HTML.
 */
package com.brivivel.android.app.fragments.guide;

import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.AboutAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.items.AboutItem;

import java.util.List;

/**
 * The pages of an about feature, narrowed by the search; a tap opens the page.
 */
public class AboutListFragment extends SearchableFeatureFragment<AboutItem, AboutFeature> {

    @InjectView(R.id.list)
    protected ListView mListView;

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void bindList(List<AboutItem> items, AboutFeature feature) {
        // mEmptyTextView comes from the base class; as the empty view, its text shows in place of
        // an empty or fully filtered list.
        mListView.setEmptyView(mEmptyTextView);
        AboutAdapter adapter = new AboutAdapter(getActivity(), items);
        adapter.setOnItemClickListener(this::onPageClick);
        mListView.setAdapter(adapter);
    }

    private void onPageClick(AboutItem page) {
        // Title and content are passed by value rather than by id, so the details screen needs no
        // feature lookup.
        getBaseActivity().switchContent(AboutDetailsFragment.newInstance(page.title, page.content));
    }
}

/*
 * Builds one fragment per item of a PagenableFeature and gives its tab a title. getItem and
 * getPageTitle both read the feature's current item list and choose by the item's runtime type.
 * Day, news Feed and Twitter Query items become query fragments whose arguments carry the feature
 * id and one value from the item; an exhibit Plan becomes a WebViewFragment. As a
 * FragmentStatePagerAdapter, it creates a page only when the pager needs one that was not restored
 * from saved state.
 */
package com.brivivel.android.app.adapters.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.fragments.guide.NewsQueryFragment;
import com.brivivel.android.app.fragments.guide.ScheduleDayFragment;
import com.brivivel.android.app.fragments.guide.TwitterQueryFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.brivivel.android.app.model.features.items.Day;

/**
 * One page per item of a paged feature: a schedule day, a news feed, a Twitter query, or an
 * exhibition plan (shown as a zoomable web page of its picture).
 */
public class PagerAdapter<T> extends FragmentStatePagerAdapter {

    private final Context mContext;
    private final PagenableFeature<T> mPagenableFeature;

    public PagerAdapter(Context context, FragmentManager fm, PagenableFeature<T> pagenableFeature) {
        super(fm);
        mContext = context;
        mPagenableFeature = pagenableFeature;
    }

    @Override
    public Fragment getItem(int position) {
        // The list is read at call time, so the position must be valid for the items the feature
        // holds now; getCount reports the size of the same list.
        T item = mPagenableFeature.getItems().get(position);
        if (item instanceof Day) {
            return queryPage(new ScheduleDayFragment(), ((Day) item).id);
        } else if (item instanceof NewsFeature.Feed) {
            return queryPage(new NewsQueryFragment(), ((NewsFeature.Feed) item).url);
        } else if (item instanceof TwitterFeature.Query) {
            return queryPage(new TwitterQueryFragment(), ((TwitterFeature.Query) item).query);
        } else if (item instanceof ExhibitMapFeature.Plan) {
            ExhibitMapFeature.Plan plan = (ExhibitMapFeature.Plan) item;
            return WebViewFragment.newInstance(plan.title, plan.url, true);
        }
        // An item of any other type has no page, so the pager fails here instead of showing an
        // empty page.
        throw new IllegalArgumentException("No page for " + item);
    }

    /**
     * The query pages read the feature id and their own argument from these keys.
     */
    private Fragment queryPage(Fragment fragment, String arg) {
        Bundle args = new Bundle();
        // The feature must also be a Feature, since its id is read through this cast. Every query
        // fragment gets the same feature id, plus its own day id, feed url or query.
        args.putString(BaseQueryFragment.PARAM_FEATURE_ID, ((Feature) mPagenableFeature).id);
        args.putString(BaseQueryFragment.PARAM_ARG, arg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // A null item list counts as no pages.
        return mPagenableFeature.getItems() == null ? 0 : mPagenableFeature.getItems().size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        T item = mPagenableFeature.getItems().get(position);
        if (item instanceof Day) {
            // A day's title needs the Context to be built; the other types carry a stored title.
            return ((Day) item).getPageTitle(mContext);
        } else if (item instanceof NewsFeature.Feed) {
            return ((NewsFeature.Feed) item).title;
        } else if (item instanceof TwitterFeature.Query) {
            return ((TwitterFeature.Query) item).title;
        } else if (item instanceof ExhibitMapFeature.Plan) {
            return ((ExhibitMapFeature.Plan) item).title;
        }
        // An unknown type gets no title, while getItem throws for the same item.
        return null;
    }
}

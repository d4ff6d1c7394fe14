/*
 * Timeline row that shows a horizontal pager of recent items followed by one trailing "more" page.
 * inflateView creates the pager and its RecentPagerAdapter once, and bindView must come after it.
 * bindView hands the adapter the new RecentItem, forwards page events to the PagerContainer, saves
 * the selected page in the parent adapter's custom store and restores it on the next bind.
 * Subclasses supply the item views, title, button text, more layout and the show-all action.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.PagerContainer;

public abstract class BaseRecentItemViewHolder<T> extends TimelineViewHolder {

    @InjectView(R.id.pager_container)
    PagerContainer mPagerContainer;

    @InjectView(R.id.show_all_button)
    TextView mShowAllView;

    @InjectView(R.id.pager)
    ViewPager mViewPager;

    @InjectView(R.id.title)
    TextView mTitleTextView;

    @InjectView(R.id.time_text_view)
    TextView mTimeTextView;

    /**
     * The key holds the concrete subclass name, so each kind of recent row keeps its own saved
     * page. For example a subclass FooHolder uses "recent-FooHolder". The store belongs to the
     * parent adapter, so the value survives view recycling.
     */
    private final String CUSTOM_STORE_KEY = "recent-" + getClass().getSimpleName();
    private RecentPagerAdapter mAdapter;

    public BaseRecentItemViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void bindView(TimeLineItem entry, Context context) {
        // Unchecked cast: the entry must be a RecentItem whose items are of type T.
        final RecentItem<T> recentItem = (RecentItem<T>) entry;
        mAdapter.setRecentItem(recentItem);
        // setOnPageChangeListener keeps a single listener, so each bind replaces the one set by
        // the previous bind.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mPagerContainer.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                mPagerContainer.onPageSelected(position);
                getBaseSocialContentAdapter().getCustomStore().put(CUSTOM_STORE_KEY, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mPagerContainer.onPageScrollStateChanged(state);
                // Pull-to-refresh is disabled while the pager is dragging or settling,
                // so a horizontal swipe is not taken as a refresh.
                getBaseSocialContentAdapter().getSocialAdapterContainer().disableSwipeToRefresh(state != ViewPager.SCROLL_STATE_IDLE);
            }
        });
        mTitleTextView.setText(getTitle(recentItem));
        mShowAllView.setText(getBottomButtonText());
        mShowAllView.setOnClickListener(v -> handleMoreItemsClick());

        mTimeTextView.setText(Utils.getRelativeTimeSpanString(recentItem.getTimeStamp().getTime()));

        // The saved page is used only if it is an Integer below the page count. For example a
        // saved 5 with a new item of 3 entries (count 4) falls back to 0.
        int initPosition = 0;
        final Object stored = getBaseSocialContentAdapter().getCustomStore().get(CUSTOM_STORE_KEY);
        if(stored != null && stored instanceof Integer && ((Integer)stored) < mViewPager.getAdapter().getCount()) {
            initPosition = (Integer)stored;
        }
        // false jumps straight to the page without a scroll animation.
        mViewPager.setCurrentItem(initPosition, false);
    }

    public abstract View createItemView(ViewGroup parent, int position, T data);

    public abstract void handleMoreItemsClick();

    public abstract String getTitle(RecentItem<T> recentItem);

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        View inflated = inflater.inflate(R.layout.adapter_item_recent, parent, false);
        ViewPager pager = (ViewPager) inflated.findViewById(R.id.pager);
        // Sets a 10-pixel gap between pages and keeps up to two pages on each side of the current
        // one instantiated.
        pager.setPageMargin(10);
        pager.setOffscreenPageLimit(2);
        mAdapter = new RecentPagerAdapter();
        pager.setAdapter(mAdapter);
        return inflated;
    }

    public abstract int getMoreLayoutResource();

    public abstract String getBottomButtonText();

    protected class RecentPagerAdapter extends PagerAdapter {

        private RecentItem<T> recentItem;

        @Override
        public int getItemPosition(Object object) {
            // Looks the page object up in the item list and returns its index. A miss or a missing
            // list gives POSITION_NONE, which makes ViewPager destroy and re-create that page on
            // notifyDataSetChanged.
            int position = recentItem.getItems() != null ? recentItem.getItems().indexOf(object) : POSITION_NONE;
            return position == -1 ? POSITION_NONE : position;
        }

        @Override
        public int getCount() {
            // Adds one page for the trailing "more" page. For example 4 items give 5 pages, with
            // the more page at index 4.
            return recentItem != null ? recentItem.getItems().size() + 1 : 0;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v.equals(o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // The last index is the "more" page. Every lower index maps directly to an item in the
            // list.
            if (position == getCount() - 1) {
                View moreLayout = LayoutInflater.from(container.getContext())
                        .inflate(getMoreLayoutResource(), container, false);
                moreLayout.setOnClickListener(v -> handleMoreItemsClick());
                view = moreLayout;
            } else {
                final T item = recentItem.getItems().get(position);
                view = createItemView(container, position, item);
            }
            // The view is inserted at child index 0 of the container.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public void setRecentItem(RecentItem<T> recentItems) {
            this.recentItem = recentItems;
            // Makes the pager query the count and page positions again for the new item.
            notifyDataSetChanged();
        }
    }

}

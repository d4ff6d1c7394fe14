/*
 * Shows a group of timeline photos in a ViewPager, with the inherited content header bound to
 * whichever photo is selected. Each page selection calls switchPhoto, which rebinds the
 * ContentViewHolder part to that photo via super.bindView and stores the page index in the
 * adapter's custom store under the group id, so a later bind of the same group reopens that page.
 * The nested pager adapter holds the photo list, loads each image with Picasso and shows an
 * overlay for photos marked hidden. Image taps and onClick open PhotoDetailsFragment for the group
 * at the tapped or current index.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhoto;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.PagerContainer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PhotosViewHolder extends ContentViewHolder {
    @InjectView(R.id.pager_container)
    PagerContainer mPagerContainer;
    @InjectView(R.id.pager)
    ViewPager mViewPager;
    @InjectView(R.id.text)
    TextView mMessageTextView;
    /**
     * Created in inflateView, which must run before bindView calls setContent on it.
     */
    private PhotosPagerAdapter mAdapter;
    /**
     * Set by switchPhoto; getCurrentItemId returns its id, so hide and report act on the visible
     * photo.
     */
    private TimeLinePhoto mCurrentPhoto;
    private TimeLineDisplayGroup mDisplayGroup;

    public PhotosViewHolder(final TimeLineAdapter timeLineAdapter) {
        super(timeLineAdapter);
    }

    @Override
    public void bindView(final TimeLineItem entry, final Context context) {
        mDisplayGroup = (TimeLineDisplayGroup) entry;
        final List<TimeLinePhoto> content = mDisplayGroup.entry;
        // setContent notifies the pager, so getCount below already reflects this group's list.
        mAdapter.setContent(content);
        // A new listener is installed on every bind, capturing this group's photo list.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mPagerContainer.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                mPagerContainer.onPageSelected(position);
                TimeLinePhoto photoEntry = content.get(position);
                switchPhoto(position, photoEntry);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mPagerContainer.onPageScrollStateChanged(state);
                // swipe to refresh stays off while the pager is not idle
                boolean disableSwipeToRefresh = state != ViewPager.SCROLL_STATE_IDLE;
                getBaseSocialContentAdapter().getSocialAdapterContainer().disableSwipeToRefresh(disableSwipeToRefresh);
            }
        });
        // Up to two pages on each side stay instantiated, pages sit 10 pixels apart, and children
        // are not clipped to the pager's bounds.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setPageMargin(10);
        mViewPager.setClipChildren(false);
        int initPosition = 0;
        // The saved page is used only if it is an Integer below the page count: a stored 3 with
        // two photos falls back to 0.
        Object stored = getBaseSocialContentAdapter().getCustomStore().get(mDisplayGroup.id);
        if (stored != null && stored instanceof Integer) {
            if ((Integer) stored < mViewPager.getAdapter().getCount()) {
                initPosition = (Integer) stored;
            }
        }
        // switchPhoto is called directly because setCurrentItem does not report a selection when
        // the page is already current, as when restoring page 0. content.get needs at least one
        // photo; an empty list throws here.
        mViewPager.setCurrentItem(initPosition);
        switchPhoto(initPosition, content.get(initPosition));

        // The caption is hidden only for a single photo with an empty title; with two or more
        // photos it stays visible even when empty.
        if (mViewPager.getAdapter().getCount() == 1 && TextUtils.isEmpty(content.get(initPosition).entry.attrs.title)) {
            mMessageTextView.setVisibility(View.GONE);
        } else {
            mMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * super.bindView replaces post with this photo and rewires the header buttons, then the index
     * is saved for the next bind of the group.
     */
    private void switchPhoto(final int position, final TimeLinePhoto photoEntry) {
        mCurrentPhoto = photoEntry;
        mMessageTextView.setText(photoEntry.entry.attrs.title);
        super.bindView(photoEntry, getBaseSocialContentAdapter().getContext());
        getBaseSocialContentAdapter().getCustomStore().put(mDisplayGroup.id, position);
    }

    @Override
    protected View inflateView(final LayoutInflater inflater, final ViewGroup parent) {
        // The base timeline_content layout is inflated first, and the photo layout is attached
        // inside its content_frame.
        View root = super.inflateView(inflater, parent);
        ViewGroup place = (ViewGroup) root.findViewById(R.id.content_frame);
        inflater.inflate(R.layout.timeline_photos, place, true);
        ViewPager viewPager = (ViewPager) place.findViewById(R.id.pager);
        mAdapter = new PhotosPagerAdapter();
        viewPager.setAdapter(mAdapter);
        return root;
    }

    @Override
    protected String getCurrentItemId() {
        return mCurrentPhoto.id;
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_photo;
    }

    @Override
    public void onClick(View v) {
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                .switchContent(PhotoDetailsFragment.newInstance(mDisplayGroup, mViewPager.getCurrentItem()));
    }

    /**
     * Each page's object is the inflated view itself, which isViewFromObject and destroyItem rely
     * on.
     */
    class PhotosPagerAdapter extends PagerAdapter {
        private List<TimeLinePhoto> content;

        private PhotosPagerAdapter() {
        }

        @Override
        public int getItemPosition(Object object) {
            // Gives the object's index in content, or POSITION_NONE when content is null or the
            // object is not found; POSITION_NONE makes ViewPager discard that page on
            // notifyDataSetChanged.
            int index = content != null ? content.indexOf(object) : POSITION_NONE;
            if (index == -1) {
                return POSITION_NONE;
            } else {
                return index;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Inflated without a parent and added to the pager by hand below.
            RelativeLayout holder = (RelativeLayout) LayoutInflater
                    .from(collection.getContext())
                    .inflate(R.layout.timeline_photo_item, null);
            final View progress = holder.findViewById(R.id.progress);
            final ImageView imageView = (ImageView) holder.findViewById(R.id.image_view);
            final View hiddenView = holder.findViewById(R.id.hidden_layout);
            TimeLinePhoto photo = content.get(position);
            Picasso.with(collection.getContext())
                    .load(photo.entry.attrs.url)
                    .noFade()
                    .fit()
                    .centerCrop()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            imageView.setImageResource(R.drawable.timeline_photo_error);
                            progress.setVisibility(View.GONE);
                        }
                    });
            // Utils.nullSafe is given false as the result for the chained lookup in getHidden.
            boolean hidden = Utils.nullSafe(() -> getHidden(photo), false);
            if (hidden) {
                hiddenView.setVisibility(View.VISIBLE);
            } else {
                hiddenView.setVisibility(View.GONE);
            }
            collection.addView(holder, 0);
            // Each page captures its own position, so a tap opens details at that page.
            imageView.setOnClickListener(v -> onImageClicked(position, v));
            return holder;
        }

        private Boolean getHidden(TimeLinePhoto photo) {
            return photo.entry.hidden.status;
        }

        private void onImageClicked(int position, View v) {
            getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                    .switchContent(PhotoDetailsFragment.newInstance(mDisplayGroup, position));
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return content == null ? 0 : content.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Keeps the list reference and notifies, so the pager recounts and asks getItemPosition
         * about existing pages.
         */
        public void setContent(List<TimeLinePhoto> content) {
            this.content = content;
            notifyDataSetChanged();
        }
    }
}

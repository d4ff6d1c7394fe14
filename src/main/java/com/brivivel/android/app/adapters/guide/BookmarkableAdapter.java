/*
 * Base for guide adapters whose items can be bookmarked. Subclasses call bindBookmark from
 * bindView, passing the row and the TextView that shows the name. It draws a bookmark icon at the
 * start of that text when the briefcase helper reports the item as bookmarked. It also ties a
 * fresh GeneralBookmarkController to the row. When that controller asks for invalidation, the
 * adapter binds all rows again so the icons match the stored bookmarks.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

import java.util.List;

/**
 * Guide item rows that a long press bookmarks, with the bookmark mark left of the name as on the
 * details screens.
 */
public abstract class BookmarkableAdapter<T extends Bookmarkable, VH> extends ImmutableListCustomViewAdapter<T, VH>
        implements BaseBookmarkController.OnBookmarksNeedInvalidateListener {

    private final HelperRepository mHelperRepository;
    private final String mAppStageId;

    protected BookmarkableAdapter(Context context, int layoutRes, List<T> items, Class<VH> viewHolderClass,
                                  HelperRepository helperRepository, String appStageId) {
        super(context, layoutRes, items, viewHolderClass);
        mHelperRepository = helperRepository;
        mAppStageId = appStageId;
    }

    protected void bindBookmark(T item, TextView name, View convertView) {
        if (mHelperRepository.briefcaseHelper.isBookmarked(item)) {
            name.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            name.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            // Recycled rows keep their old drawable, so it is cleared explicitly.
            name.setCompoundDrawables(null, null, null, null);
        }

        // A new controller is built on every bind with the app stage id, the current item and the
        // row view. It gets this adapter as its listener, so its requests come back as
        // onBookmarksNeedInvalidate.
        new GeneralBookmarkController(mHelperRepository.briefcaseHelper, mAppStageId, item, convertView)
                .setOnBookmarksNeedInvalidateListener(this);
    }

    @Override
    public void onBookmarksNeedInvalidate() {
        // Binds all visible rows again, which reruns bindBookmark and refreshes every row's
        // bookmark icon.
        notifyDataSetChanged();
    }
}

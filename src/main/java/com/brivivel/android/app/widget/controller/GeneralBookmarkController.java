/*
 * Wraps a caller's layout in a shared bookmark container and adds a long-press bookmark toggle to
 * it. initializeRootView inflates the container, puts the given layout inside its main frame and
 * makes it the only child of the supplied FrameLayout. The constructor's long-click handler reads
 * the item's current bookmark state and crossfades the main frame to the matching overlay. When
 * that fade ends, it waits one second on the inherited handler, saves the opposite state, asks for
 * bookmarks to be refreshed and fades back. Front and back view references are inherited fields
 * shared across presses.
 */
package com.brivivel.android.app.widget.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivivel.android.app.R;
import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

import timber.log.Timber;

public class GeneralBookmarkController extends BaseBookmarkController {

    /**
     * The caller's layout is inflated into the container's R.id.main frame, so the constructor can
     * later find both that frame and the overlays under one view. The FrameLayout passed in is
     * returned, not the inflated container, and any earlier children are removed first.
     */
    public static View initializeRootView(Context context,
                                          FrameLayout container,
                                          int layout) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        Timber.d("add view");
        final View rootView = layoutInflater.inflate(R.layout
                        .adapter_item_bookmarkable_container,
                container, false);
        final ViewGroup contentFrame = (ViewGroup) rootView.findViewById(R.id.main);
        final View view = layoutInflater.inflate(layout, contentFrame, false);
        contentFrame.addView(view);
        container.removeAllViews();
        container.addView(rootView);
        return container;
    }

    public GeneralBookmarkController(BriefcaseHelper briefcaseHelper,
                                     String eventId,
                                     Bookmarkable item,
                                     View view) {
        super(briefcaseHelper, eventId);
        view.setOnLongClickListener(v -> {
            // If some other view is already visible, unhide it.
            if (mBackView != null) {
                Utils.crossfade(mFrontView, mBackView);
            }

            // Crossfade between the main view and hidden view
            mFrontView = view.findViewById(R.id.main);
            // Visibility and alpha are reset so the fade always starts from a fully shown main
            // frame.
            mFrontView.setVisibility(View.VISIBLE);
            mFrontView.setAlpha(1f);

            boolean active;

            // The overlay shown depends on the bookmark state at press time. active is true
            // only when the item was not bookmarked.
            if (mBriefcaseHelper.isBookmarked(item)) {
                mBackView = view.findViewById(R.id.removed_from_bookmarks);
                active = false;
            } else {
                mBackView = view.findViewById(R.id.added_to_bookmarks);
                active = true;
            }

            Utils.crossfade(mBackView, mFrontView, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hold the hidden view for 1 second, and then crossfade back.
                    mHandler.postDelayed(() -> {
                        // Saves the toggled state: an item that was bookmarked is stored with
                        // active false, otherwise with active true.
                        mBriefcaseHelper.saveLocal(new FollowBriefcase(mEventID, item.getId(),
                                item.getBookmarkType(), active));
                        Utils.nullSafe(() -> mOnBookmarksNeedInvalidateListener
                                .onBookmarksNeedInvalidate());
                        Utils.crossfade(mFrontView, mBackView);
                    }, 1000);
                }
            });
            // Returning false leaves the long click unconsumed.
            return false;
        });
    }
}

/*
 * Holds what the bookmark overlays share: the bookmark store and event id given at construction, a
 * Handler for posting work, the two views and the listener told when bookmarks change. All of
 * these are protected, for subclasses to fill and use.
 */
package com.brivivel.android.app.widget.controller.base;

import android.os.Handler;
import android.view.View;

import com.brivivel.android.app.persistance.BriefcaseHelper;

import rx.functions.Action0;

/**
 * Shared state of the long-press bookmark overlays: the view shown over the row (back) and the
 * row's main view (front), and who to tell when bookmarks changed.
 */
public class BaseBookmarkController {

    /**
     * Also an Action0, so a listener, an Action0 or a method reference can be set alike.
     */
    public interface OnBookmarksNeedInvalidateListener extends Action0 {
        void onBookmarksNeedInvalidate();

        @Override
        default void call() {
            onBookmarksNeedInvalidate();
        }
    }

    protected final BriefcaseHelper mBriefcaseHelper;
    protected final String mEventID;
    /**
     * A no-argument Handler binds to the constructing thread's looper, so the controller must be
     * built on a thread that has one.
     */
    protected final Handler mHandler = new Handler();
    protected View mBackView;
    protected View mFrontView;
    protected OnBookmarksNeedInvalidateListener mOnBookmarksNeedInvalidateListener;

    public BaseBookmarkController(BriefcaseHelper briefcaseHelper, String eventId) {
        mBriefcaseHelper = briefcaseHelper;
        mEventID = eventId;
    }

    public void setOnBookmarksNeedInvalidateListener(Action0 listener) {
        // The bound reference becomes onBookmarksNeedInvalidate of a new listener that calls
        // listener.call(); a null argument throws NullPointerException here.
        mOnBookmarksNeedInvalidateListener = listener::call;
    }
}

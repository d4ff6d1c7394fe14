/*
 * A frame that swaps its own content for a spinner or an error text. The constructor builds both
 * extra views hidden, onFinishInflate appends them after the children from XML, and switchState
 * then makes exactly one of the three kinds visible. The two extra views are added only in
 * onFinishInflate, so the layout must be inflated from XML.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows either its own children (CONTENT, the starting state), a spinner (PROGRESS) or an error
 * message (ERROR) in their place.
 */
public class ProgressLayout extends FrameLayout {

    public enum State {
        PROGRESS,
        CONTENT,
        ERROR
    }

    private final ProgressBar mProgressView;
    private final TextView mErrorView;

    public ProgressLayout(Context context) {
        this(context, null);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressView = new ProgressBar(context);
        mProgressView.setVisibility(GONE);
        mErrorView = new TextView(context);
        mErrorView.setGravity(Gravity.CENTER);
        mErrorView.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added last, so in this FrameLayout they sit above the content children.
        addView(mProgressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(mErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void switchState(State state) {
        switchState(state, null);
    }

    /**
     * message is the text shown in the ERROR state.
     */
    public void switchState(State state, String message) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child from the layout is shown or hidden together; only the two views added
            // here are skipped.
            if (child != mProgressView && child != mErrorView) {
                child.setVisibility(state == State.CONTENT ? VISIBLE : GONE);
            }
        }
        mProgressView.setVisibility(state == State.PROGRESS ? VISIBLE : GONE);
        mErrorView.setVisibility(state == State.ERROR ? VISIBLE : GONE);
        // The message is dropped outside ERROR, so a later error with no message shows blank text
        // rather than the old one.
        mErrorView.setText(state == State.ERROR ? message : null);
    }
}

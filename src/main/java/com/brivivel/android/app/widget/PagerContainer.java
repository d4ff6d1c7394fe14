/*
 * Hosts a narrower ViewPager, its first child, so the neighbouring pages show at the sides.
 * Touches anywhere in the frame are shifted into the pager's middle and handed to it. While a
 * scroll is under way, every scroll step invalidates the frame so the side pages redraw.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager narrower than itself so the neighbouring pages show at the sides. Touches on
 * those sides are passed to the pager, and the container redraws while the pager scrolls (the
 * holder forwards the pager's page-change callbacks here).
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private final Point mCenter = new Point();
    private final Point mInitialTouch = new Point();
    private boolean mNeedsRedraw;

    public PagerContainer(Context context) {
        this(context, null);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the pager's neighbouring pages draw outside the pager's own bounds.
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child must be the ViewPager; anything else fails this cast.
        mPager = (ViewPager) getChildAt(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenter.x = w / 2;
        mCenter.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches outside the pager are moved into it, as if they started at its centre.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialTouch.x = (int) ev.getX();
                mInitialTouch.y = (int) ev.getY();
                // fall through
            default:
                // ACTION_DOWN falls through, so every event of a gesture is moved by the same
                // offset. Example: a frame 400 wide has its centre at x 200, so a down at x 50
                // gives an offset of +150 and the pager sees 200; a later move to x 80 arrives as
                // 230, which keeps the 30 px drag.
                ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
                break;
        }
        return mPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mNeedsRedraw) {
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Any state but idle turns redraws on, so onPageScrolled invalidates only while dragging
        // or settling.
        mNeedsRedraw = state != ViewPager.SCROLL_STATE_IDLE;
    }
}

/*
 * Contract between a timeline adapter and the screen that hosts it. TimeLineAdapter reaches the
 * activity through getBaseActivity to open feature pages.
 */
package com.brivivel.android.app.adapters.timeline;

import com.brivivel.android.app.activities.base.BaseAppActivity;

/**
 * A screen that hosts a timeline adapter: it gives the activity to switch content in, and lets
 * horizontal pagers inside rows turn pull-to-refresh off while they are dragged.
 */
public interface SocialAdapterContainer {

    BaseAppActivity getBaseActivity();

    void disableSwipeToRefresh(boolean disable);
}

/*
 * Base for the recent rows. It holds a fixed id, a list of items kept by reference and never
 * copied, and a timestamp taken when the object is created.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.Date;
import java.util.List;

/**
 * A carousel row of recent things, stamped with the time it was built.
 */
public abstract class RecentItem<T> implements TimeLineItem {
    private final String mId;
    private final List<T> mItems;
    /**
     * Set once at construction, so each newly built row gets a new time, and the same Date object
     * is returned on every call.
     */
    private final Date mTimeStamp = new Date();

    protected RecentItem(String id, List<T> items) {
        mId = id;
        mItems = items;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public List<T> getItems() {
        return mItems;
    }
}

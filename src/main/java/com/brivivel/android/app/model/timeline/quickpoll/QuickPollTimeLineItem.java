/*
 * Presents a poll as a timeline content item whose time is the poll's creation date and which
 * offers no content entry.
 */
package com.brivivel.android.app.model.timeline.quickpoll;

import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;

import java.util.Date;

/**
 * A poll in the timeline. JSON type "quickPoll".
 */
public class QuickPollTimeLineItem extends AbstractTimeLineContentItem {
    public QuickPollEntry entry;

    /**
     * A poll has no likeable content.
     */
    @Override
    public AbstractTimeLineContentEntry getContent() {
        return null;
    }

    @Override
    public Date getTimeStamp() {
        // Throws NullPointerException if entry was never set, and returns null when the poll has
        // no createdAt.
        return entry.createdAt;
    }
}

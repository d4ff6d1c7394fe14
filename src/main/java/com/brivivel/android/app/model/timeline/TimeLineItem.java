/*
 * Declares what every timeline row supplies: an id and the time it is ordered by.
 */
package com.brivivel.android.app.model.timeline;

import java.util.Date;

/**
 * A row of the timeline; rows are sorted by time stamp, newest first.
 */
public interface TimeLineItem {
    String getId();

    Date getTimeStamp();
}

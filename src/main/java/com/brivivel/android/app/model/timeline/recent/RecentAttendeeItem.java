/*
 * Carousel row of attendees under the fixed id "recent:attendees", holding the passed list by
 * reference.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.attendee.Attendee;

import java.util.List;

/**
 * The attendees who joined lately.
 */
public class RecentAttendeeItem extends RecentItem<Attendee> {
    public RecentAttendeeItem(List<Attendee> attendees) {
        super("recent:attendees", attendees);
    }
}

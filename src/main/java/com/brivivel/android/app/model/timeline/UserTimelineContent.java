package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;

import rx.functions.Func1;

/**
 * Content written by attendees, whose badges can be swapped for newer ones.
 */
public interface UserTimelineContent {
    /**
     * Sets the badge of every owner to the one badgeFunc gives for that owner.
     */
    void replaceBadge(Func1<Attendee, Badge> badgeFunc);
}

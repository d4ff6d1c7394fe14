/*
 * Wraps several timeline photos as one row and answers for the row by delegating to them; badge
 * swaps reach each photo.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;

import java.util.Date;
import java.util.List;

import rx.functions.Func1;

/**
 * Photos shown together in one timeline row. JSON type "photoGroup"; entry holds the photos.
 */
public class TimeLineDisplayGroup extends AbstractTimeLineContentItem implements UserTimelineContent {
    public List<TimeLinePhoto> entry;

    /**
     * The content of the first photo.
     */
    @Override
    public AbstractTimeLineContentEntry getContent() {
        // An empty group has no content, so null is returned.
        return entry.isEmpty() ? null : entry.get(0).getContent();
    }

    /**
     * The time of the newest photo.
     */
    @Override
    public Date getTimeStamp() {
        Date newest = null;
        for (TimeLinePhoto photo : entry) {
            final Date d = photo.getTimeStamp();
            // Takes the first photo's stamp even if null, then any later one strictly after it; a
            // null never replaces a set stamp. Example: [null, T1, T2] with T1 before T2 gives T2;
            // an empty list gives null.
            if (newest == null || (d != null && d.after(newest))) {
                newest = d;
            }
        }
        return newest;
    }

    @Override
    public void replaceBadge(Func1<Attendee, Badge> badgeFunc) {
        for (TimeLinePhoto photo : entry) {
            photo.replaceBadge(badgeFunc);
        }
    }
}

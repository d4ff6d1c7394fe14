/*
 * Maps a photo timeline entry, reading its time stamp and owner from the nested photo content.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;

import java.util.Date;

import rx.functions.Func1;

/**
 * A photo of the timeline. JSON type "photo".
 */
public class TimeLinePhoto extends AbstractTimeLineContentItem implements UserTimelineContent {
    public TimeLinePhotoContentEntry entry;

    @Override
    public AbstractTimeLineContentEntry getContent() {
        return entry;
    }

    @Override
    public Date getTimeStamp() {
        return entry.createdAt;
    }

    @Override
    public void replaceBadge(Func1<Attendee, Badge> badgeFunc) {
        // Overwrites the owner's badge in place with what badgeFunc returns for that owner; entry
        // and its owner must be present.
        entry.owner.badge = badgeFunc.call(entry.owner);
    }
}

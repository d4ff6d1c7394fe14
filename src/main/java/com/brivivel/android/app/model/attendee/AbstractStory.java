/*
 * Models a like or a reply that shows up both in the target owner's notifications and in the
 * actor's activity, with the action held in entry.
 */
package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * "actor liked / replied to target": a notification for the target's owner and an entry of the
 * actor's activity. JSON type "story".
 */
public class AbstractStory extends Notification implements AttendeeActivityItem {
    public Entry entry;

    /**
     * Describes who did what to which timeline entry; unknown JSON properties are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entry {
        public Attendee actor;
        /** "like" or "reply". */
        public String verb;
        public AbstractTimeLineContentEntry target;
        /** The like or the reply itself. */
        public Ref object;
    }

    /**
     * Only the id of the like or reply is read, and the object's other properties are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Ref {
        public String id;
    }
}

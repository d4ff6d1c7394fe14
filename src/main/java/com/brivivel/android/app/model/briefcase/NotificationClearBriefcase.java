/*
 * Records how far the notifications of an event are cleared. The id holds only the event, so each
 * event keeps one such record and a newer one replaces the older.
 */
package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The notifications of an event cleared up to one. JSON type "notificationClear";
 * id "nc:clear:&lt;event&gt;".
 */
public class NotificationClearBriefcase extends Briefcase {
    public Attrs attrs;

    public NotificationClearBriefcase() {
    }

    /**
     * For ("e1", "n42") the id is "nc:clear:e1" with version "n42".
     */
    public NotificationClearBriefcase(String eventId, String notificationId) {
        super("notificationClear", "nc:clear:" + eventId, true);
        attrs = new Attrs();
        attrs.version = notificationId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        /** Notifications up to this id are cleared. */
        public String version;
    }
}

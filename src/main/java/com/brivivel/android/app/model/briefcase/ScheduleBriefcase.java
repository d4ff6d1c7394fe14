/*
 * Stores a session in the user's schedule together with its reminder. The id is built from the
 * event and the session, so saving or removing the same session again replaces the earlier
 * briefcase.
 */
package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A session in "my schedule", with a reminder. JSON type "schedule"; id "sc:&lt;event&gt;:&lt;session&gt;".
 */
public class ScheduleBriefcase extends BookmarkableBriefcase {
    public Attrs attrs;

    public ScheduleBriefcase() {
    }

    /**
     * minutes: the reminder before the start, 0 for none; isActive false removes the session.
     */
    public ScheduleBriefcase(String eventId, String sessionId, int minutes, boolean isActive) {
        // For ("e1", "s3", 10, true) the id is "sc:e1:s3" with a ten-minute reminder; reminder
        // stays 0 when the JSON omits it.
        super("schedule", "sc:" + eventId + ":" + sessionId, isActive);
        attrs = new Attrs();
        attrs.event = eventId;
        attrs.session = sessionId;
        attrs.reminder = minutes;
    }

    /**
     * Returns the same value as getEventId, just as getItemId returns the same as getId; all four
     * need attrs to be set.
     */
    public String getEvent() {
        return attrs.event;
    }

    public String getItemId() {
        return attrs.session;
    }

    @Override
    public String getEventId() {
        return attrs.event;
    }

    @Override
    public String getId() {
        return attrs.session;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String event;
        public String session;
        public int reminder;
    }
}

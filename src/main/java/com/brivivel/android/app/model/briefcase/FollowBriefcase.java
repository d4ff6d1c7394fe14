/*
 * Marks an item of an event as followed. Following and unfollowing the same item produce the same
 * id, so one replaces the other.
 */
package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A bookmark of a speaker, exhibitor, sponsor, place or attendee. JSON type "follow";
 * id "fl:&lt;event&gt;:&lt;item&gt;".
 */
public class FollowBriefcase extends BookmarkableBriefcase {
    public Attrs attrs;

    public FollowBriefcase() {
    }

    /**
     * active false removes the bookmark.
     */
    public FollowBriefcase(String eventId, String itemId, String bookmarkType, boolean active) {
        // For ("e1", "s7", "speaker", false) the id is "fl:e1:s7" and the briefcase is hidden.
        super("follow", "fl:" + eventId + ":" + itemId, active);
        attrs = new Attrs();
        attrs.event = eventId;
        attrs.item = itemId;
        attrs.kind = bookmarkType;
    }

    /**
     * Both getters read attrs, so attrs must be set; one read from JSON without attrs throws
     * NullPointerException.
     */
    @Override
    public String getEventId() {
        return attrs.event;
    }

    @Override
    public String getId() {
        return attrs.item;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String event;
        public String item;
        /** The item's Bookmarkable.getBookmarkType(). */
        public String kind;
    }
}

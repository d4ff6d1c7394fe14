/*
 * Adds to Briefcase the two lookups that tie a bookmark to an item: the event it belongs to and
 * the id of the marked item.
 */
package com.brivivel.android.app.model.briefcase;

/**
 * A briefcase that marks an item of an event.
 */
public abstract class BookmarkableBriefcase extends Briefcase {

    protected BookmarkableBriefcase() {
    }

    protected BookmarkableBriefcase(String type, String id, boolean active) {
        super(type, id, active);
    }

    public abstract String getEventId();

    /**
     * The id of the marked item (not the briefcase id).
     */
    public abstract String getId();
}

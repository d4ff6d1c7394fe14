/*
 * Implemented by items that a follow briefcase can store, keyed by both the id and the bookmark
 * type.
 */
package com.brivivel.android.app.data;

/**
 * An item that can be bookmarked with a FollowBriefcase.
 */
public interface Bookmarkable {
    String getId();

    /**
     * The kind of the item, stored in the follow briefcase ("speaker", "exhibitor", ...).
     */
    String getBookmarkType();
}

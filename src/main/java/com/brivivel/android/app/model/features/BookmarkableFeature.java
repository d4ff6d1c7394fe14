/*
 * Lets bookmark code list the items of a feature that can be bookmarked, each one identified by
 * its id.
 */
package com.brivivel.android.app.model.features;

import com.brivivel.android.app.data.Identifiable;

import java.util.List;

/**
 * A feature whose items can be bookmarked.
 */
public interface BookmarkableFeature<T extends Identifiable> {
    List<T> getBookmarkableItems();
}

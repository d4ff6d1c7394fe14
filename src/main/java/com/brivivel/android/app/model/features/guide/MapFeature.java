/*
 * A map feature whose places serve both as its listed items and as its bookmarkable items.
 */
package com.brivivel.android.app.model.features.guide;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;

import java.util.List;

/**
 * Places on a map, in groups. JSON type "map".
 */
public class MapFeature extends Feature implements HasItems<Place>, BookmarkableFeature<Place> {
    public List<Place> places;
    public Group[] groups;

    /**
     * Both getters return the same places list, which is null when the JSON omits it; groups is
     * part of neither.
     */
    @Override
    public List<Place> getItems() {
        return places;
    }

    @Override
    public List<Place> getBookmarkableItems() {
        return places;
    }
}

/*
 * Maps the speakers feature, offering one speaker list both as its items and as the items that can
 * be bookmarked.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Speaker;

import java.util.List;

/**
 * The speakers. JSON type "speakers". sorting "manual" keeps the items in priority order; otherwise they are
 * grouped.
 */
public class SpeakersFeature extends Feature implements HasItems<Speaker>, BookmarkableFeature<Speaker> {
    public List<Speaker> speakers;
    public String sorting;

    @Override
    public List<Speaker> getItems() {
        return speakers;
    }

    @Override
    public List<Speaker> getBookmarkableItems() {
        // Returns the same list object as getItems; both are null when the JSON has no speakers.
        return speakers;
    }
}

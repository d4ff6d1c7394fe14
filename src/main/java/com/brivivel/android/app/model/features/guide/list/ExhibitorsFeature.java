/*
 * Maps the exhibitors feature and hands the same exhibitor list out both as its items and as its
 * bookmarkable items.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Exhibitor;

import java.util.List;

/**
 * The exhibitors. JSON type "exhibitors". sorting "manual" keeps the items in priority order; otherwise they are
 * grouped.
 */
public class ExhibitorsFeature extends Feature implements HasItems<Exhibitor>, BookmarkableFeature<Exhibitor> {
    public List<Exhibitor> exhibitors;
    public String sorting;

    @Override
    public List<Exhibitor> getItems() {
        return exhibitors;
    }

    @Override
    public List<Exhibitor> getBookmarkableItems() {
        // The very list getItems returns, so a change made through either is seen by both; null
        // when the JSON lacks exhibitors.
        return exhibitors;
    }
}

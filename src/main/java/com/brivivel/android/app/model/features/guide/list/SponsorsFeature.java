/*
 * Maps the sponsors feature, offering one sponsor list both as its items and as the items that can
 * be bookmarked.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Sponsor;

import java.util.List;

/**
 * The sponsors. JSON type "sponsors". sorting "manual" keeps the items in priority order; otherwise they are
 * grouped.
 */
public class SponsorsFeature extends Feature implements HasItems<Sponsor>, BookmarkableFeature<Sponsor> {
    public List<Sponsor> sponsors;
    public String sorting;

    @Override
    public List<Sponsor> getItems() {
        return sponsors;
    }

    @Override
    public List<Sponsor> getBookmarkableItems() {
        // Returns the same list object as getItems; both are null when the JSON has no sponsors.
        return sponsors;
    }
}

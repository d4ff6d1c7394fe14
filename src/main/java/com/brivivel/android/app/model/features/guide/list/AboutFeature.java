/*
 * Maps an about feature onto its information pages and hands that list out through getItems.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.AboutItem;

import java.util.List;

/**
 * Information pages. JSON type "about".
 */
public class AboutFeature extends Feature implements HasItems<AboutItem> {
    public List<AboutItem> items;

    @Override
    public List<AboutItem> getItems() {
        // The field itself, so null when the JSON has no items.
        return items;
    }
}

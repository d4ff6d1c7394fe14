/*
 * Gives uniform access to a feature's items, whatever the item type.
 */
package com.brivivel.android.app.model.features;

import java.util.List;

/**
 * A feature made of a list of items.
 */
public interface HasItems<Z> {
    List<Z> getItems();
}

/*
 * Implemented by every item model here so one search can handle them all alike.
 */
package com.brivivel.android.app.model.features.items;

import java.util.List;

/**
 * An item found by the search; searchBy gives the texts that are matched (entries may be null).
 */
public interface SearchableItem {
    List<String> searchBy();
}

/*
 * Supplies the items a paged view shows, one page per item.
 */
package com.brivivel.android.app.model.features.base;

import java.util.List;

/**
 * A feature shown as pages, one per item.
 */
public interface PagenableFeature<T> {
    List<T> getItems();
}

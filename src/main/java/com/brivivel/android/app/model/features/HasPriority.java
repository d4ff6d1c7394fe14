/*
 * Exposes an integer that is used to sort features into menu order.
 */
package com.brivivel.android.app.model.features;

/**
 * Something placed in a manual order: lower priority first.
 */
public interface HasPriority {
    int getPriority();
}

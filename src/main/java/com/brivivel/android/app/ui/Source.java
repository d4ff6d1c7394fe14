/*
 * The two origins of a content switch: the left menu or a fragment.
 */
package com.brivivel.android.app.ui;

/**
 * Where a content switch comes from. A switch from the left menu waits for the drawer to close.
 */
public enum Source {
    LEFT_MENU,
    FRAGMENT
}

/*
 * Menu entry for the user's badges.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The user's badges. JSON type "badges".
 */
public class BadgesFeature extends Feature {
    /**
     * A name in the JSON replaces the default "Badges".
     */
    public BadgesFeature() {
        super("badges", "Badges");
    }
}

/*
 * Menu entry for the list of events.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The list of events; added to the menu of an app. JSON type "events".
 */
public class EventFeature extends Feature {
    /**
     * A name in the JSON replaces the default "Events".
     */
    public EventFeature() {
        super("events", "Events");
    }
}

/*
 * Menu entry for the event's people.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The people of the event. JSON type "people".
 */
public class PeopleFeature extends Feature {
    /**
     * Uses the same default name as AttendeeFeature, and a name in the JSON replaces it.
     */
    public PeopleFeature() {
        super("people", "People");
    }
}

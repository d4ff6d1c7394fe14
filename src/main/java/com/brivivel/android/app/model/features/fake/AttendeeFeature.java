/*
 * Menu entry for the event's attendee list.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The attendees of the event; added to the menu of an event. JSON type "attendee".
 */
public class AttendeeFeature extends Feature {
    /**
     * A name in the JSON replaces the default "People".
     */
    public AttendeeFeature() {
        super("attendee", "People");
    }
}

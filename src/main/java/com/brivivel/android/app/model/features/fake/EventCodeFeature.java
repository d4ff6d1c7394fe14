/*
 * Menu entry for looking up an event by its code.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * Finding an event by its code; added to the menu of an app. JSON type "eventCode".
 */
public class EventCodeFeature extends Feature {
    /**
     * A name in the JSON replaces the default "Event Code".
     */
    public EventCodeFeature() {
        super("eventCode", "Event Code");
    }
}

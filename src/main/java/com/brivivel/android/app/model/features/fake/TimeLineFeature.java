/*
 * Menu entry for the event timeline.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The event timeline; added to the menu of an event. JSON type "timeline".
 */
public class TimeLineFeature extends Feature {
    /**
     * A name in the JSON replaces the default "Timeline".
     */
    public TimeLineFeature() {
        super("timeline", "Timeline");
    }
}

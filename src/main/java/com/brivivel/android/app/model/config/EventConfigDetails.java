/*
 * Adds the event's public card to the shared config fields for type "event".
 */
package com.brivivel.android.app.model.config;

import com.brivivel.android.app.model.events.EventCard;

/**
 * The configuration of an event. JSON type "event".
 */
public class EventConfigDetails extends ConfigDetails {
    public EventCard card;
}

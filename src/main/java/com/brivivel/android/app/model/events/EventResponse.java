/*
 * Binds the event list answer; items is null when the JSON has none.
 */
package com.brivivel.android.app.model.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Answer of eventList.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventResponse {
    public List<Event> items;
}

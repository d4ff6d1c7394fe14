/*
 * Lets callers tell a fresh event card from an unchanged one by its status code.
 */
package com.brivivel.android.app.model.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One event card of hub.snapshot.eventCard: code 200 with data, or 304 when unchanged.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventCardResponse {
    public int code;
    public EventCard data;
}

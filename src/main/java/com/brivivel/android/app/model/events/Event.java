/*
 * Binds one entry of the event list from JSON; unknown properties are ignored, and missing ones
 * stay null or false.
 */
package com.brivivel.android.app.model.events;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An event of the app's list: whether the user has joined it (attended), the user's attendee
 * there (null before joining) and its hidden flag.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {
    public String id;
    public Attendee attendee;
    public boolean attended;
    public Hidden hidden;
}

/*
 * A one-method callback that lets a screen receive the attendee once another part of the app has
 * checked an Eventbrite ticket.
 */
package com.brivivel.android.app.fragments.eventbrite;

import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;

/**
 * Gets the attendee of a verified Eventbrite ticket.
 */
public interface EventbriteAttendeeReceiver {
    void onEventbriteResponse(EventbriteAttendee attendee);
}

/*
 * Keeps one verified Eventbrite attendee as JSON under a single preferences key. saveToPrefs
 * overwrites any earlier attendee, and readFromPrefs reads it back with an ObjectMapper.
 */
package com.brivivel.android.app.model.eventbrite;

import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A verified Eventbrite ticket holder, kept in the preferences until the check-in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventbriteAttendee {
    private static final String PREFS_KEY = "eventbrite_attendee";

    public String name;
    public String email;
    public String orderId;
    public String barcode;

    public void saveToPrefs(SharedPreferences preferences, ObjectMapper mapper) {
        try {
            // apply() updates the preferences in memory at once and writes to disk in the
            // background; a serialization failure is rethrown as an unchecked exception.
            preferences.edit().putString(PREFS_KEY, mapper.writeValueAsString(this)).apply();
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The saved attendee, or null when none is saved or it cannot be read.
     */
    public static EventbriteAttendee readFromPrefs(SharedPreferences preferences, ObjectMapper mapper) {
        final String json = preferences.getString(PREFS_KEY, null);
        if (json == null) {
            return null;
        }
        try {
            // Any parse failure is swallowed and treated the same as having no saved attendee.
            return mapper.readValue(json, EventbriteAttendee.class);
        } catch (Exception e) {
            return null;
        }
    }
}

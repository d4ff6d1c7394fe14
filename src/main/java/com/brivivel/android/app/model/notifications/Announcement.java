/*
 * Adds the nested entry object to a notification, holding the announcement's text; unknown keys
 * inside it are ignored.
 */
package com.brivivel.android.app.model.notifications;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A message from the organisers. JSON type "announcement".
 */
public class Announcement extends Notification {
    public Entry entry;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entry {
        public String text;
    }
}

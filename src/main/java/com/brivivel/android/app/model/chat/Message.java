/*
 * Models a chat message, either read from JSON or created locally right after sending, and orders
 * messages by id through compareTo.
 */
package com.brivivel.android.app.model.chat;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.profile.Badge;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A chat message between two badges. Ids grow with time, so they order the messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Message implements Identifiable, Comparable<Message> {
    public String id;
    public Entry entry;

    public Message() {
    }

    /**
     * A message just sent by the badge fromBadgeId.
     */
    public Message(String id, String text, String fromBadgeId) {
        // Only the sender is known here: toBadge stays null and fromBadge carries nothing but its
        // id.
        this.id = id;
        entry = new Entry();
        entry.text = text;
        entry.fromBadge = new Badge();
        entry.fromBadge.id = fromBadgeId;
        // The time is taken from the device clock when the object is built, not from the server.
        entry.createdAt = new Date();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int compareTo(Message another) {
        // Compares the id strings character by character; a null id on either side throws
        // NullPointerException, so only messages that have ids can be sorted.
        return id.compareTo(another.id);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entry {
        public Badge fromBadge;
        public Badge toBadge;
        public String text;
        public Date createdAt;
    }
}

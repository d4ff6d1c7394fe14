/*
 * Maps notification centre entries, picking the concrete class from the JSON type value and
 * keeping that value in the type field too. getTimeStamp exposes createdAt.
 */
package com.brivivel.android.app.model.notifications;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;

/**
 * An entry of the notification centre, chosen by "type": "story" or "announcement".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        // A type value not listed here has no class to map to.
        @JsonSubTypes.Type(value = AbstractStory.class, name = "story"),
        @JsonSubTypes.Type(value = Announcement.class, name = "announcement")
})
public abstract class Notification implements Identifiable {
    public String id;
    // Filled only because visible = true; otherwise Jackson would consume the type value and leave
    // this null.
    public String type;
    /** The event the notification belongs to. */
    public String event;
    public Date createdAt;

    // Getter detection is off, so getId, getEvent and getTimeStamp are not written out as extra
    // properties.
    @Override
    public String getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    public Date getTimeStamp() {
        return createdAt;
    }
}

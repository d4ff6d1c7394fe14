/*
 * Base of all stored user choices. Jackson reads "type" to pick the subclass, and because the
 * property is visible it also copies the string into the type field. Subclass constructors build a
 * fixed id from their keys, so saving a choice again for the same keys yields the same id.
 */
package com.brivivel.android.app.model.briefcase;

import com.brivivel.android.app.model.Hidden;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A stored user choice (bookmark, reminder, read or cleared marker), chosen by "type": "follow",
 * "schedule", "chatRead", "chatClear" or "notificationClear". A briefcase with the id of an
 * earlier one replaces it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        // A type string missing from this list has no default class here, unlike Feature, so every
        // new briefcase kind needs an entry.
        @JsonSubTypes.Type(value = FollowBriefcase.class, name = "follow"),
        @JsonSubTypes.Type(value = ScheduleBriefcase.class, name = "schedule"),
        @JsonSubTypes.Type(value = ChatReadBriefcase.class, name = "chatRead"),
        @JsonSubTypes.Type(value = ChatClearBriefcase.class, name = "chatClear"),
        @JsonSubTypes.Type(value = NotificationClearBriefcase.class, name = "notificationClear")
})
public abstract class Briefcase {
    @JsonProperty
    public String id;
    public String type;
    public Hidden hidden;

    protected Briefcase() {
    }

    // active is stored inverted: true gives hidden.status false and false gives true, so
    // FollowBriefcase(e, i, k, false) ends up hidden.
    protected Briefcase(String type, String id, boolean active) {
        this.type = type;
        this.id = id;
        hidden = new Hidden();
        hidden.status = !active;
    }

    // A briefcase read from JSON without a hidden object counts as visible.
    public boolean isBriefcaseHidden() {
        return hidden != null && hidden.status;
    }
}

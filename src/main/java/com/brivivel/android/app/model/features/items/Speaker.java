/*
 * Maps one speaker and exposes it by id, as a bookmark of kind "speaker", to search over name,
 * company and position, and to priority ordering.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.Image;
import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;

/**
 * A speaker. type is the kind reported to analytics ("speaker").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Speaker implements Identifiable, Bookmarkable, SearchableItem, HasPriority {
    public String id;
    public String type;
    public String firstName;
    public String lastName;
    public String position;
    public String company;
    public String description;
    public String email;
    public String phone;
    public Image photo;
    /** The ids of the sessions the speaker talks in. */
    public List<String> scheduleSessions;
    /**
     * 0 when the JSON omits it.
     */
    public int priority;

    /**
     * Getter detection is off, so this and the other getters add nothing to the JSON.
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getBookmarkType() {
        return "speaker";
    }

    @Override
    public List<String> searchBy() {
        // A fixed-size list in this order; any missing part is a null entry.
        return Arrays.asList(firstName, lastName, company, position);
    }

    @Override
    public int getPriority() {
        return priority;
    }
}

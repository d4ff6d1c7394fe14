/*
 * Holds an event attendee read from JSON and makes it available to search and bookmarking through
 * its id, a fixed bookmark type and its badge's name, company and position.
 */
package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.features.items.SearchableItem;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A profile taking part in an event, with the badge it wears there.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Attendee implements Identifiable, SearchableItem, Bookmarkable {
    public String id;
    public String rev;
    public Badge badge;
    public Profile profile;
    public boolean checkedIn;
    public boolean banned;

    /**
     * Getter detection is off for this class, so Jackson does not read isBanned or getId as JSON
     * properties; only the public fields are bound.
     */
    public boolean isBanned() {
        return banned;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getBookmarkType() {
        // FollowBriefcase.Attrs.kind holds this value for attendee bookmarks.
        return "attendee";
    }

    @Override
    public List<String> searchBy() {
        // Without a badge or its attrs there is nothing to match, so an empty list is returned
        // instead of null.
        if (badge == null || badge.attrs == null) {
            return Collections.emptyList();
        }
        // Always returns three entries in the order name, company, position, and any of them may
        // be null; the list from Arrays.asList is fixed-size.
        return Arrays.asList(badge.attrs.name, badge.attrs.company, badge.attrs.position);
    }
}

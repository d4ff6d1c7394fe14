/*
 * Maps one schedule track, gives it identity by id and adds a shared "all tracks" entry for the
 * filter; isChecked keeps filter state outside the JSON.
 */
package com.brivivel.android.app.model.features.items;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;

/**
 * A track of a schedule. Tracks with the same id are equal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Track implements SearchableItem {
    /** The "all tracks" entry of the track filter. */
    public static final Track ALL = new Track("ALL", "All tracks");

    /**
     * Equality uses this alone, so a server track whose id is "ALL" equals the ALL entry.
     */
    public String id;
    public String title;
    /** The track colour, e.g. "#ff9800". */
    public String color;
    /** Not sent: whether the track filter selects it. */
    @JsonIgnore
    public boolean isChecked;

    /**
     * Jackson needs this no-argument constructor, because declaring the private one means Java
     * supplies no default.
     */
    public Track() {
    }

    /**
     * Used only for ALL; that single instance is shared, so its isChecked is the same wherever ALL
     * is used.
     */
    private Track(String id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public List<String> searchBy() {
        // Fixed-size one-element list, holding null when title is missing.
        return Arrays.asList(title);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Track && id != null && id.equals(((Track) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}

/*
 * Maps one map place with its coordinates and group ids, plus a pin that JSON never reads or
 * writes; it is looked up by id, bookmarked as "place" and searched by name and address.
 */
package com.brivivel.android.app.model.features.items;

import android.graphics.drawable.Drawable;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.data.Identifiable;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;

/**
 * A place of a map; group holds the ids of its groups.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Place implements Identifiable, SearchableItem, Bookmarkable {
    public String id;
    public String name;
    public String address;
    /**
     * lat and lng default to 0 when the JSON lacks them.
     */
    public double lat;
    public double lng;
    public List<String> group;
    /** Not sent: the pin picked by the app. */
    @JsonIgnore
    public Drawable icon;
    /**
     * Kept out of JSON, like icon.
     */
    @JsonIgnore
    public int iconID;

    /**
     * Not auto-detected as a JSON property because getter visibility is off; group maps through
     * the public field.
     */
    public List<String> getGroup() {
        return group;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getBookmarkType() {
        return "place";
    }

    @Override
    public List<String> searchBy() {
        return Arrays.asList(name, address);
    }
}

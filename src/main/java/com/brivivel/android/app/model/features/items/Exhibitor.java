/*
 * Maps one exhibitor and lets it be looked up by id, bookmarked under the "exhibitor" kind,
 * matched by search on company and booth, and ordered by priority.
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
 * An exhibitor. type is the kind reported to analytics ("exhibitor").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Exhibitor implements Identifiable, Bookmarkable, SearchableItem, HasPriority {
    public String id;
    /**
     * Read from the JSON and independent of getBookmarkType, which returns a fixed string.
     */
    public String type;
    public String company;
    /** HTML. */
    public String profile;
    public String booth;
    public String website;
    public String email;
    public String phone;
    public Image logo;
    public int priority;

    /**
     * Getter detection is off for this class, so getId, getBookmarkType and getPriority add no
     * extra JSON properties; only the public fields map.
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getBookmarkType() {
        return "exhibitor";
    }

    @Override
    public List<String> searchBy() {
        // Fixed-size list; a missing company or booth shows up as a null entry.
        return Arrays.asList(company, booth);
    }

    @Override
    public int getPriority() {
        return priority;
    }
}

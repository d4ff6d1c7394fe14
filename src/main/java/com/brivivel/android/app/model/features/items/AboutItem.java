/*
 * Maps one information page and exposes it to search, which matches its title and HTML content,
 * and to priority ordering.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;

/**
 * An information page of an about feature; content is HTML.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class AboutItem implements SearchableItem, HasPriority {
    public String title;
    public String content;
    /**
     * Zero when the JSON gives none, as for any int field.
     */
    public int priority;

    @Override
    public List<String> searchBy() {
        // A fixed-size list built on each call; title or content may be null in it.
        return Arrays.asList(title, content);
    }

    /**
     * Getter detection is off for this class, so getPriority is not written as a JSON property;
     * priority maps only through the field.
     */
    @Override
    public int getPriority() {
        return priority;
    }
}

/*
 * Maps one map group; places list the id of each group they belong to, and unknown keys are
 * skipped.
 */
package com.brivivel.android.app.model.features.items;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A group of places of a map, shown with its own pin colour.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group {
    public String id;
    public String name;
    /** The pin colour name, e.g. "red". */
    public String color;
}

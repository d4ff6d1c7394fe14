/*
 * Maps a profile badge with its revision, shown attributes and per-network flags.
 */
package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * A badge of a profile; an attendee wears one per event. settings holds "disable_&lt;network&gt;" flags.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Badge {
    public String id;
    public String rev;
    public Attributes attrs;
    /**
     * A Boolean can be null, and a key absent from the map also reads as null.
     */
    public Map<String, Boolean> settings;
}

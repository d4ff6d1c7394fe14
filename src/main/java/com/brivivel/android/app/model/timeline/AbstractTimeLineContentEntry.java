/*
 * Maps the likeable content behind a timeline post or photo, choosing the subclass from the JSON
 * type and keeping that value in type too. It holds the owner, like and reply state, the hidden
 * marker and the creation time.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;

/**
 * The content of a post or a photo, chosen by "type": "post" or "photo".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = TimeLinePostContentEntry.class, name = "post"),
        @JsonSubTypes.Type(value = TimeLinePhotoContentEntry.class, name = "photo")
})
public abstract class AbstractTimeLineContentEntry {
    public String id;
    public String type;
    public Attendee owner;
    public boolean isLiked;
    public boolean isReplied;
    // Counts from the JSON, separate from the isLiked and isReplied flags; 0 when missing.
    public int likes;
    public int replies;
    public Hidden hidden;
    public Date createdAt;
}

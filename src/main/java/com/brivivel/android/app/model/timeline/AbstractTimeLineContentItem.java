/*
 * Maps server timeline entries, choosing post, photo, photo group or quick poll from the JSON type
 * and keeping that value in type. Each subclass wraps its payload and exposes likeable content
 * through getContent.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An entry of the server timeline, chosen by "type": "post", "photo", "photoGroup" or "quickPoll".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        // An unlisted type value has no subclass to map to.
        @JsonSubTypes.Type(value = TimeLinePost.class, name = "post"),
        @JsonSubTypes.Type(value = TimeLinePhoto.class, name = "photo"),
        @JsonSubTypes.Type(value = TimeLineDisplayGroup.class, name = "photoGroup"),
        @JsonSubTypes.Type(value = QuickPollTimeLineItem.class, name = "quickPoll")
})
public abstract class AbstractTimeLineContentItem implements AttendeeActivityItem {
    public String id;
    // Set because visible = true; without it the type id would be consumed and this would stay
    // null.
    public String type;

    // Getter detection is off, so getId and subclass getters such as getContent add no JSON
    // properties.
    @Override
    public String getId() {
        return id;
    }

    /**
     * The likeable content of this entry (owner, likes, replies, hidden flag).
     */
    public abstract AbstractTimeLineContentEntry getContent();
}

/*
 * The Jackson polymorphism root for an attendee's activity feed. The "type" property of each JSON
 * object picks the concrete class, and visible = true also leaves that property available to the
 * chosen class.
 */
package com.brivivel.android.app.model;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhoto;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An entry of an attendee's activity: timeline content or a story. Chosen by "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        // Maps the type names post, photo, photoGroup, quickPoll and story to classes. With
        // Jackson's default settings, an unlisted type name fails deserialization.
        @JsonSubTypes.Type(value = TimeLinePost.class, name = "post"),
        @JsonSubTypes.Type(value = TimeLinePhoto.class, name = "photo"),
        @JsonSubTypes.Type(value = TimeLineDisplayGroup.class, name = "photoGroup"),
        @JsonSubTypes.Type(value = QuickPollTimeLineItem.class, name = "quickPoll"),
        @JsonSubTypes.Type(value = AbstractStory.class, name = "story")
})
public interface AttendeeActivityItem extends TimeLineItem, Identifiable {
}

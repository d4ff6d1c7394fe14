/*
 * Maps the detail view of one post or photo: the content, its owner, and the full lists of likes
 * and replies. attrs is a plain string map so one class serves both kinds.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A post or photo thread: the content with its likes and replies. attrs holds "text" for a post,
 * "title" and "url" for a photo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimelineDetails {
    public String id;
    public Attendee owner;
    public Map<String, String> attrs;
    public boolean isLiked;
    public boolean isReplied;
    /**
     * Full like entries, each with owner and hidden marker, unlike the plain counts on timeline
     * content.
     */
    public List<Like> likes;
    public List<Reply> replies;
    public Date createdAt;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Like {
        public Hidden hidden;
        public Attendee owner;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Reply {
        public String id;
        public Hidden hidden;
        public Attendee owner;
        public String text;
        public Date createdAt;
    }
}

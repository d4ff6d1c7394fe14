/*
 * Wraps one page of an attendee's activity as a Streamable and hands its cursor and items to the
 * paging code unchanged. Both come straight from the JSON and are null when the JSON lacks them.
 */
package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.data.Streamable;
import com.brivivel.android.app.model.AttendeeActivityItem;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One page of an attendee's activity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class AttendeeActivityItemsResponse implements Streamable<AttendeeActivityItem> {
    public String cursor;
    public List<AttendeeActivityItem> items;

    @Override
    public String getCursor() {
        return cursor;
    }

    @Override
    public List<AttendeeActivityItem> getItems() {
        return items;
    }
}

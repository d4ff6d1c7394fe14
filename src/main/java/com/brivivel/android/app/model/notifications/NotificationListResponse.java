/*
 * Maps one page of the notification list, a cursor plus items, and builds an empty final page.
 */
package com.brivivel.android.app.model.notifications;

import com.brivivel.android.app.data.Streamable;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of notifications.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class NotificationListResponse implements Streamable<Notification> {
    public String cursor;
    public List<Notification> items;

    /**
     * A last page without items.
     */
    public static NotificationListResponse empty() {
        // A new object each call, so callers can change it without affecting each other.
        final NotificationListResponse response = new NotificationListResponse();
        response.cursor = "0";
        // A fresh mutable list rather than null, so callers can iterate or add to it.
        response.items = new ArrayList<>();
        return response;
    }

    @Override
    public String getCursor() {
        return cursor;
    }

    @Override
    public List<Notification> getItems() {
        return items;
    }
}

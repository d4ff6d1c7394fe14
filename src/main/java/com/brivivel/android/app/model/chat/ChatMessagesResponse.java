/*
 * Wraps one page of chat messages as a Streamable, either read from JSON or built empty in code.
 */
package com.brivivel.android.app.model.chat;

import com.brivivel.android.app.data.Streamable;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of chat messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ChatMessagesResponse implements Streamable<Message> {
    public String cursor;
    public List<Message> items;

    /**
     * A last page without items.
     */
    public static ChatMessagesResponse empty() {
        // The cursor is the string "0" and items is a new ArrayList, so callers get a mutable,
        // non-null list.
        final ChatMessagesResponse response = new ChatMessagesResponse();
        response.cursor = "0";
        response.items = new ArrayList<>();
        return response;
    }

    @Override
    public String getCursor() {
        return cursor;
    }

    @Override
    public List<Message> getItems() {
        return items;
    }
}

/*
 * Jackson-bound data of one poll: unknown JSON keys are skipped, and the public fields keep Java's
 * zero or null values when the JSON lacks them.
 */
package com.brivivel.android.app.model.timeline.quickpoll;

import com.brivivel.android.app.model.Hidden;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/**
 * A poll question. voted is the 1-based option the user chose (0: none), votedAt its time in
 * epoch milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuickPollEntry {
    public String id;
    public String question;
    /**
     * voted counts from 1, so the option at index i of this list corresponds to voted value i + 1.
     */
    public List<String> options;
    public Date createdAt;
    public int voted;
    public long votedAt;
    public Hidden hidden;
}

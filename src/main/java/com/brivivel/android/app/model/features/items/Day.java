/*
 * Maps one schedule day with its sessions and builds the title shown for the day's page, falling
 * back from the given title to a formatted date.
 */
package com.brivivel.android.app.model.features.items;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A day of a schedule.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Day {
    public String id;
    public String title;
    public Date date;
    /** Empty, not null, when the JSON gives no sessions. */
    public List<Session> sessions = new ArrayList<>();

    public Day() {
    }

    /**
     * The title, or the date when there is no title.
     */
    public String getPageTitle(Context context) {
        // With no date there is nothing to format, so the title is returned as it is, even when
        // empty or null.
        if (!TextUtils.isEmpty(title) || date == null) {
            return title;
        }
        // FORMAT_UTC takes the weekday and date of the instant in UTC, not in the device time
        // zone; ABBREV_ALL shortens weekday and month names.
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_UTC);
    }
}

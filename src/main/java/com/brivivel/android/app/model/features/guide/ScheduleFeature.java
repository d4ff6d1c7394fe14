/*
 * Holds the schedule as days with their sessions. It offers the days as pages and as list items,
 * and the flattened sessions for bookmarking.
 */
package com.brivivel.android.app.model.features.guide;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The schedule: days of sessions, one page per day. JSON type "schedule".
 */
public class ScheduleFeature extends Feature
        implements PagenableFeature<Day>, BookmarkableFeature<Session>, HasItems<Day> {
    /** Empty, not null, when the JSON gives no days. */
    public List<Day> days = new ArrayList<>();
    public List<Track> tracks;
    public Settings settings;

    public ScheduleFeature() {
    }

    /**
     * Returns the same list object as days, so changes made through it change the feature.
     */
    @Override
    public List<Day> getItems() {
        return days;
    }

    /**
     * The sessions of all days.
     */
    @Override
    public List<Session> getBookmarkableItems() {
        final List<Session> sessions = new ArrayList<>();
        // The null check is needed because an explicit null in the JSON replaces the initial empty
        // list.
        if (days != null) {
            // Sessions are appended in day order, then in list order, into a new list; for
            // example, days with 3 and 2 sessions give 5.
            for (Day day : days) {
                if (day.sessions != null) {
                    sessions.addAll(day.sessions);
                }
            }
        }
        return sessions;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Settings {
        /** The zone the session times are written in, e.g. "Europe/Berlin". */
        public String timeZone;
        public boolean multiTrack;
    }
}

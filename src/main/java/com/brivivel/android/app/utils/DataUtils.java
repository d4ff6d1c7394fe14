/*
 * Turns feature item lists into SortedData: an ordered list of group names plus the items in each
 * group, ready for sectioned lists. Every sort copies its input first, so the caller's list is
 * left untouched. It then feeds items in order to SortedData.add, which records a group the first
 * time it sees it, so group order is the order in which items reach the groups. Speakers and
 * exhibitors share one path that either keeps priority order or groups by initial letter. Track
 * and group colours are mapped to colour ints and pin drawables.
 */
package com.brivivel.android.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.functions.Func1;

/**
 * Sorting and grouping of guide items and events, track colours and map pins.
 */
public class DataUtils {

    /**
     * The one group of a list kept in its manual (priority) order.
     */
    public static final String MANUAL = "MANUAL";

    /**
     * Groups in display order, and the items of each group.
     */
    public static class SortedData<T> {
        /**
         * A group's position here is where its first item arrived; add keeps groups and the data
         * keys in step.
         */
        public final List<String> groups = new ArrayList<>();
        public final Map<String, List<T>> data = new HashMap<>();

        void add(String group, T item) {
            List<T> items = data.get(group);
            if (items == null) {
                items = new ArrayList<>();
                data.put(group, items);
                groups.add(group);
            }
            items.add(item);
        }
    }

    /**
     * Lower priority first.
     */
    public static class PriorityComparator implements Comparator<HasPriority> {
        @Override
        public int compare(HasPriority lhs, HasPriority rhs) {
            // Equal priorities compare as 0, and Collections.sort is stable, so items of equal
            // priority keep their input order.
            return lhs.getPriority() < rhs.getPriority() ? -1 : (lhs.getPriority() == rhs.getPriority() ? 0 : 1);
        }
    }

    public static SortedData<Speaker> sortSpeakers(List<Speaker> speakers, SpeakersFeature feature) {
        // A speaker without a last name is sorted and grouped by first name.
        return sortByPriorityOrLetter(speakers, feature.sorting,
                speaker -> TextUtils.isEmpty(speaker.lastName) ? speaker.firstName : speaker.lastName);
    }

    public static SortedData<Exhibitor> sortExhibitors(List<Exhibitor> exhibitors, ExhibitorsFeature feature) {
        return sortByPriorityOrLetter(exhibitors, feature.sorting, exhibitor -> exhibitor.company);
    }

    /**
     * Manual sorting keeps one priority-ordered list; otherwise sponsors are grouped by their
     * type (level), in priority order.
     */
    public static SortedData<Sponsor> sortSponsors(List<Sponsor> sponsors, SponsorsFeature feature) {
        List<Sponsor> sorted = new ArrayList<>(sponsors);
        Collections.sort(sorted, new PriorityComparator());
        SortedData<Sponsor> result = new SortedData<>();
        for (Sponsor sponsor : sorted) {
            // Sponsors are sorted by priority first, so within each type they keep priority order,
            // and types appear in the order of their lowest-priority sponsor. Example: priorities
            // 1 Gold, 2 Silver, 3 Gold give the groups Gold [1,3] and Silver [2]. Sponsors without
            // a type go to "Sponsors".
            result.add(isManual(feature.sorting) ? MANUAL
                    : (TextUtils.isEmpty(sponsor.type) ? "Sponsors" : sponsor.type), sponsor);
        }
        return result;
    }

    /**
     * Sessions grouped by start time (UTC wall clock), earliest first.
     */
    public static SortedData<Session> sortSessions(Context context, List<Session> sessions, ScheduleFeature feature) {
        List<Session> sorted = new ArrayList<>(sessions);
        Collections.sort(sorted, (lhs, rhs) -> {
            if (lhs.startTime == null || rhs.startTime == null) {
                // Sessions without a start time sort after all timed ones; two missing start times
                // compare equal.
                return lhs.startTime == null ? (rhs.startTime == null ? 0 : 1) : -1;
            }
            return lhs.startTime.compareTo(rhs.startTime);
        });
        SortedData<Session> result = new SortedData<>();
        for (Session session : sorted) {
            // Group labels show the time of day only, in UTC, so sessions starting at the same
            // time on different days share one group. Untimed sessions share the "" group at the
            // end.
            String group = session.startTime == null ? ""
                    : DateUtils.formatDateTime(context, session.startTime.getTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);
            result.add(group, session);
        }
        return result;
    }

    /**
     * The events the user attends first ("MY EVENTS"), then the others ("ALL EVENTS"), each by
     * name.
     */
    public static SortedData<EventCardTuple> sortEvents(Context context, List<EventCardTuple> tuples) {
        List<EventCardTuple> sorted = new ArrayList<>(tuples);
        // Sorted once by name, ignoring case; the two passes below keep that order within each
        // section.
        Collections.sort(sorted, (lhs, rhs) -> String.valueOf(lhs.second.name)
                .compareToIgnoreCase(String.valueOf(rhs.second.name)));
        SortedData<EventCardTuple> result = new SortedData<>();
        for (EventCardTuple tuple : sorted) {
            // Two passes make "MY EVENTS" the first group whenever any event is attended; a
            // section with no events is never created.
            if (tuple.first.attended) {
                result.add("MY EVENTS", tuple);
            }
        }
        for (EventCardTuple tuple : sorted) {
            if (!tuple.first.attended) {
                result.add("ALL EVENTS", tuple);
            }
        }
        return result;
    }

    /**
     * Sets the session's track colour from the first of its tracks that has one; -1 for none.
     */
    public static void setupTrackColor(List<Track> tracks, Session session) {
        // Reset first, so a session that no longer matches any track loses its old colour.
        session.trackColor = -1;
        if (tracks == null || session.track == null) {
            return;
        }
        for (Track track : tracks) {
            // Tracks are checked in list order; an unparseable colour is skipped and the next
            // matching track is tried.
            if (session.track.contains(track.id) && !TextUtils.isEmpty(track.color)) {
                try {
                    session.trackColor = Color.parseColor(track.color);
                    return;
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * The map pin drawable for a group's colour name.
     */
    public static int getPinDrawableFromGroup(Group group) {
        // Matching ignores case, e.g. "Red" gives the red pin; a null, empty or unknown colour
        // gives the blue pin.
        String color = group.color == null ? "" : group.color.toLowerCase(Locale.US);
        switch (color) {
            case "red":
                return R.drawable.map_pin_red;
            case "green":
                return R.drawable.map_pin_green;
            case "yellow":
                return R.drawable.map_pin_yellow;
            case "orange":
                return R.drawable.map_pin_orange;
            case "purple":
                return R.drawable.map_pin_purple;
            default:
                return R.drawable.map_pin_blue;
        }
    }

    private static boolean isManual(String sorting) {
        // Null-safe: any value other than "manual", in any case, means alphabetical grouping.
        return "manual".equalsIgnoreCase(sorting);
    }

    /**
     * Manual sorting: one priority-ordered "MANUAL" group. Otherwise: groups by the first letter
     * of the name, alphabetically, each sorted by name.
     */
    private static <T extends HasPriority> SortedData<T> sortByPriorityOrLetter(List<T> items, String sorting,
                                                                               Func1<T, String> name) {
        List<T> sorted = new ArrayList<>(items);
        SortedData<T> result = new SortedData<>();
        if (isManual(sorting)) {
            Collections.sort(sorted, new PriorityComparator());
            for (T item : sorted) {
                result.add(MANUAL, item);
            }
            return result;
        }
        // Names are trimmed and null is treated as empty before comparing, so nameless items sort
        // first.
        Collections.sort(sorted, (lhs, rhs) -> nameOf(name, lhs).compareToIgnoreCase(nameOf(name, rhs)));
        for (T item : sorted) {
            String itemName = nameOf(name, item);
            // Example: " anna" becomes "anna" and goes to group "A", and an empty name goes to
            // "#". Because items are already sorted by name, letter groups come out in
            // alphabetical order with "#" first.
            result.add(itemName.isEmpty() ? "#" : itemName.substring(0, 1).toUpperCase(Locale.US), item);
        }
        return result;
    }

    private static <T> String nameOf(Func1<T, String> name, T item) {
        String value = name.call(item);
        return value == null ? "" : value.trim();
    }
}

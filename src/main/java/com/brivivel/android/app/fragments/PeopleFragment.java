/*
 * The same attendee list as AttendeeFragment, created through its own factory.
 */
package com.brivivel.android.app.fragments;

/**
 * The people screen of the PeopleFeature: the event's attendees.
 */
public class PeopleFragment extends AttendeeFragment {

    public static PeopleFragment newInstance() {
        return new PeopleFragment();
    }
}

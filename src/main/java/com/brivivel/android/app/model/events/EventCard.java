/*
 * Holds an event's public card as read from JSON, including the check-in window and optional
 * Eventbrite ticketing.
 */
package com.brivivel.android.app.model.events;

import com.brivivel.android.app.model.Image;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * The public description of an event. visibility: "" (listed), "protected" (password) or
 * "hidden" (found by event code only). startCheckins / endCheckins are "date" when the
 * matching date limits the check-in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class EventCard {
    public String name;
    public String visibility;
    public String eventCode;
    public String venue;
    public String address;
    public String about;
    /**
     * These primitive coordinates stay 0.0 when the JSON omits them, so a missing value cannot be
     * told apart from zero.
     */
    public double lat;
    public double lng;
    public Image icon;
    public Ticketing ticketing;
    public String startCheckins;
    public Date startCheckinsDate;
    public String endCheckins;
    public Date endCheckinsDate;

    /**
     * Whether tickets are sold through Eventbrite.
     */
    public boolean hasEventbrite() {
        // A null ticketing, a null eventId and an empty eventId all mean there is no Eventbrite
        // ticketing.
        return ticketing != null && ticketing.eventId != null && !ticketing.eventId.isEmpty();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Ticketing {
        /** The Eventbrite event id. */
        public String eventId;
        public boolean settingsRequireLogin;
        public boolean settingsSellTickets;
    }
}

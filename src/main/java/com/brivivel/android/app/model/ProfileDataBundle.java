/*
 * Carries the name, position, company and icon URL of a badge being prepared. It is built from a
 * SocialPerson or an EventbriteAttendee and passed between Android components as a Parcelable.
 * writeToParcel and CREATOR form a pair that must read the four strings back in exactly the order
 * they were written.
 */
package com.brivivel.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;

/**
 * Initial badge data taken from a social network person or an Eventbrite ticket.
 */
public class ProfileDataBundle implements Parcelable {
    public String name;
    public String position;
    public String company;
    public String iconUrl;

    public ProfileDataBundle() {
    }

    /**
     * Only name and iconUrl are copied, so position and company stay null until something else
     * sets them.
     */
    public static ProfileDataBundle fromSocialPerson(SocialPerson person) {
        final ProfileDataBundle bundle = new ProfileDataBundle();
        bundle.name = person.name;
        bundle.iconUrl = person.avatarURL;
        return bundle;
    }

    /**
     * Only the name is copied, so position, company and iconUrl stay null.
     */
    public static ProfileDataBundle fromEventbriteAttendee(EventbriteAttendee attendee) {
        final ProfileDataBundle bundle = new ProfileDataBundle();
        bundle.name = attendee.name;
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order name, position, company, iconUrl must match createFromParcel, so a new field
        // has to be added at the same place in both methods.
        dest.writeString(name);
        dest.writeString(position);
        dest.writeString(company);
        dest.writeString(iconUrl);
    }

    public static final Parcelable.Creator<ProfileDataBundle> CREATOR = new Parcelable.Creator<ProfileDataBundle>() {
        @Override
        public ProfileDataBundle createFromParcel(Parcel in) {
            final ProfileDataBundle bundle = new ProfileDataBundle();
            bundle.name = in.readString();
            bundle.position = in.readString();
            bundle.company = in.readString();
            bundle.iconUrl = in.readString();
            return bundle;
        }

        @Override
        public ProfileDataBundle[] newArray(int size) {
            return new ProfileDataBundle[size];
        }
    };
}

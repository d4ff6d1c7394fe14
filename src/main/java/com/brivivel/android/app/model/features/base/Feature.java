/*
 * Represents one menu entry of a configuration and is the root of every feature type the JSON can
 * name. Jackson reads "type" and looks it up in the subtype list to pick the class; because the
 * property is visible, it also sets the type field. A missing or unlisted type falls back to
 * Feature itself, so unknown entries still load. Subclasses created in code pass their type string
 * and default name through the protected constructor.
 */
package com.brivivel.android.app.model.features.base;

import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.fake.AttendeeFeature;
import com.brivivel.android.app.model.features.fake.BadgesFeature;
import com.brivivel.android.app.model.features.fake.EventCodeFeature;
import com.brivivel.android.app.model.features.fake.EventFeature;
import com.brivivel.android.app.model.features.fake.PeopleFeature;
import com.brivivel.android.app.model.features.fake.TimeLineFeature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.WebViewFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A menu entry of a configuration. The subclass is chosen by "type"; an unknown type gives a
 * plain Feature.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type",
        visible = true, defaultImpl = Feature.class)
@JsonSubTypes({
        // Each name must equal the string that the matching subclass passes to its constructor, so
        // features built in code and features parsed from JSON agree on type. Adding a feature
        // class needs an entry here.
        @JsonSubTypes.Type(value = ScheduleFeature.class, name = "schedule"),
        @JsonSubTypes.Type(value = SpeakersFeature.class, name = "speakers"),
        @JsonSubTypes.Type(value = ExhibitorsFeature.class, name = "exhibitors"),
        @JsonSubTypes.Type(value = SponsorsFeature.class, name = "sponsors"),
        @JsonSubTypes.Type(value = AboutFeature.class, name = "about"),
        @JsonSubTypes.Type(value = MapFeature.class, name = "map"),
        @JsonSubTypes.Type(value = ExhibitMapFeature.class, name = "exhibitMap"),
        @JsonSubTypes.Type(value = NewsFeature.class, name = "news"),
        @JsonSubTypes.Type(value = TwitterFeature.class, name = "twitter"),
        @JsonSubTypes.Type(value = WebViewFeature.class, name = "webview"),
        @JsonSubTypes.Type(value = TimeLineFeature.class, name = "timeline"),
        @JsonSubTypes.Type(value = PeopleFeature.class, name = "people"),
        @JsonSubTypes.Type(value = AttendeeFeature.class, name = "attendee"),
        @JsonSubTypes.Type(value = EventFeature.class, name = "events"),
        @JsonSubTypes.Type(value = EventCodeFeature.class, name = "eventCode"),
        @JsonSubTypes.Type(value = BadgesFeature.class, name = "badges")
})
public class Feature implements HasPriority {
    // Matched by ConfigDetails.getFeatureById; may be null.
    public String id;
    public String name;
    public String type;
    /** Menu order: lower first. */
    public int priority;

    // Jackson calls this constructor and then sets the fields that are present in the JSON.
    public Feature() {
    }

    // Fields not set here keep their defaults, so id is null and priority is 0 until the JSON or
    // other code fills them.
    protected Feature(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public int getPriority() {
        return priority;
    }
}

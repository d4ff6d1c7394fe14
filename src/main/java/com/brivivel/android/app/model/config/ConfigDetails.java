/*
 * Holds the parsed configuration of an app or an event and answers lookups over its feature list.
 * Because the type property is visible, its string is also bound to the type field and matched to
 * an AppStageType constant by name.
 */
package com.brivivel.android.app.model.config;

import com.brivivel.android.app.model.features.base.Feature;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a configuration, chosen by "type": "application" (AppConfigDetails) or "event"
 * (EventConfigDetails). single is true for an app built around one event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        // Any other "type" has no default class here, so these two names must stay in step with
        // the AppStageType constants.
        @JsonSubTypes.Type(value = AppConfigDetails.class, name = "application"),
        @JsonSubTypes.Type(value = EventConfigDetails.class, name = "event")
})
public abstract class ConfigDetails {
    public AppStageType type;
    public boolean single;
    public List<Feature> features;

    public AppStageType getType() {
        return type;
    }

    public boolean isSingle() {
        return single;
    }

    /**
     * True for an event configuration and for the configuration of a single-event app.
     */
    public boolean isEventOrSingleEvent() {
        // An application config with single true also counts, so type application with single true
        // gives true, and type event gives true whatever single is.
        return type == AppStageType.event || single;
    }

    /**
     * The feature with this id, or null.
     */
    public Feature getFeatureById(String id) {
        // Returns null when the feature list is null. Features without an id are skipped, a null
        // argument matches nothing, and the first match in list order wins.
        if (features != null) {
            for (Feature feature : features) {
                if (feature.id != null && feature.id.equals(id)) {
                    return feature;
                }
            }
        }
        return null;
    }

    /**
     * The features that are instances of clazz, in config order.
     */
    public <T> List<T> getFeaturesByClass(Class<T> clazz) {
        // Always returns a new list, empty when features is null. Subclasses of clazz match too,
        // so passing Feature returns every feature.
        final List<T> result = new ArrayList<>();
        if (features != null) {
            for (Feature feature : features) {
                if (clazz.isInstance(feature)) {
                    result.add(clazz.cast(feature));
                }
            }
        }
        return result;
    }

    public enum AppStageType {
        application, event
    }
}

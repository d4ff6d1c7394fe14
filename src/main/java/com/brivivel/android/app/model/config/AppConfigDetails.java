/*
 * Adds the app's appearance to the shared config fields; it is read when "type" is "application".
 */
package com.brivivel.android.app.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The configuration of an app. JSON type "application".
 */
public class AppConfigDetails extends ConfigDetails {
    public Appearance appearance;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Appearance {
        /** The theme colour, e.g. "#2196F3". */
        public String color;
    }
}

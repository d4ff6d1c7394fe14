/*
 * Pairs a configuration version with its content, and Jackson picks the ConfigDetails subclass
 * from the "type" inside data.
 */
package com.brivivel.android.app.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A snapshot of an app or event configuration: {"version": "...", "data": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppStageConfig {
    public String version;
    public ConfigDetails data;
}

/*
 * Maps the fields shown on a badge; missing ones stay null and unknown keys are skipped.
 */
package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What a badge shows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attributes {
    public String icon;
    public String name;
    public String company;
    public String position;
    public String objective;
}

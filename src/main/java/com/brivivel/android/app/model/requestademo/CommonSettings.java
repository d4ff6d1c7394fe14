/*
 * Maps the app's common builder settings; showPoweredBy is false when the JSON omits it.
 */
package com.brivivel.android.app.model.requestademo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The builder's common settings of an app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonSettings {
    public boolean showPoweredBy;
}

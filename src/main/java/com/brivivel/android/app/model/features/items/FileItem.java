/*
 * Maps one document attached to a session to its name and address; unknown keys are skipped.
 */
package com.brivivel.android.app.model.features.items;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A document of a session.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileItem {
    public String name;
    public String url;
}

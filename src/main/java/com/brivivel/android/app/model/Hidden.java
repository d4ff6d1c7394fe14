/*
 * A JSON flag object; payload fields other than status and by are ignored rather than failing the
 * parse.
 */
package com.brivivel.android.app.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Hidden flag of a timeline entry, like, reply, event or briefcase. "by" tells who hid it
 * ("owner" for the author).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hidden {
    public boolean status;
    public String by;
}

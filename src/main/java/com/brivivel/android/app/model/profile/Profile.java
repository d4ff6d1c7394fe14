/*
 * Maps the signed-in profile as an id and two string-to-string maps; values holding JSON text need
 * a second parse by whoever reads them.
 */
package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The signed-in user's account. social maps SocialNetwork names to linked account ids; settings
 * holds string values (e.g. "twitter_metadata" as a JSON string).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile {
    public String id;
    public Map<String, String> settings;
    public Map<String, String> social;
}

/*
 * Constants are stored by name, so renaming one changes its stored key, and reordering them shifts
 * which switch each one matches.
 */
package com.brivivel.android.app.model;

/**
 * The networks a profile can be linked to. The order matches the social switches of the settings
 * screen; name() is the key in Profile.social.
 */
public enum SocialNetwork {
    brivivel, twitter, facebook, google, linkedin
}

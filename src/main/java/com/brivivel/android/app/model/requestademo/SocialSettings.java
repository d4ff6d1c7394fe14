/*
 * Maps the app's social switches as plain booleans, one per network and feature.
 */
package com.brivivel.android.app.model.requestademo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The builder's social switches of an app (sign-in networks, sharing, connections, recent rows).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SocialSettings {
    /**
     * Each switch is a primitive, so any switch the JSON omits reads as false.
     */
    public boolean twitterLogin;
    public boolean facebookLogin;
    public boolean googleLogin;
    public boolean linkedinLogin;
    public boolean twitterSharing;
    public boolean facebookSharing;
    public boolean linkedinSharing;
    public boolean twitterConnections;
    public boolean linkedinConnections;
    public boolean recentTweets;
    public boolean recentNews;
}

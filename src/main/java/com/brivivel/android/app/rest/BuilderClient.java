/*
 * Retrofit interface in which each method is a GET that passes appId as a query parameter and
 * returns the raw JSON tree for the caller to read.
 */
package com.brivivel.android.app.rest;

import com.fasterxml.jackson.databind.JsonNode;

import retrofit.http.GET;
import retrofit.http.Query;
import rx.Observable;

/**
 * The app builder's settings API.
 */
public interface BuilderClient {

    @GET("/builder/social-settings")
    Observable<JsonNode> socialSettings(@Query("appId") String appId);

    @GET("/builder/common-settings")
    Observable<JsonNode> commonSettings(@Query("appId") String appId);
}

/*
 * Retrofit GET that sends the feed URL as q and the wanted entry count as num.
 */
package com.brivivel.android.app.rest;

import com.brivivel.android.app.model.rss.RssFeedResponse;

import retrofit.http.GET;
import retrofit.http.Query;
import rx.Observable;

/**
 * Feed reader: loads an RSS feed by its URL as JSON.
 */
public interface RssClient {

    @GET("/rss")
    Observable<RssFeedResponse> getRssFeed(@Query("q") String feedUrl, @Query("num") int num);
}

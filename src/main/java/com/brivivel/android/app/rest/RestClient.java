/*
 * Retrofit interface for hub POSTs, each sending an RpcRequest body. Replies are parsed into typed
 * models, except requestADemo, which returns the raw Retrofit Response.
 */
package com.brivivel.android.app.rest;

import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.rpc.RpcRequest;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;
import rx.Observable;

/**
 * The hub API (config snapshots, event cards, demo requests).
 */
public interface RestClient {

    /**
     * Key, event id and version go as query parameters; Retrofit leaves out any of them that is
     * null.
     */
    @POST("/hub/snapshot")
    Observable<AppStageConfig> latestSnapshot(@Body RpcRequest request,
                                              @Query("apiKey") String apiKey,
                                              @Query("eventId") String eventId,
                                              @Query("version") String version);

    /**
     * The reply is a JSON object whose keys map to EventCardResponse values.
     */
    @POST("/hub/eventCard")
    Observable<Map<String, EventCardResponse>> eventCards(@Body RpcRequest request,
                                                         @Query("apiKey") String apiKey);

    @POST("/hub/requestDemo")
    Observable<Response> requestADemo(@Body RpcRequest request);
}

/*
 * Maps the feed service envelope around one feed with its status.
 */
package com.brivivel.android.app.model.rss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * {"responseData":{"feed":{...}},"responseStatus":200}; responseData is null for an unknown feed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RssFeedResponse {
    public ResponseData responseData;
    /**
     * 0 when the JSON omits it, as for any int.
     */
    public int responseStatus;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseData {
        public RssFeed feed;
    }
}

/*
 * A JSON model of a picture that keeps its URLs in a nested origin object; getURL picks the one to
 * show. Getter autodetection is off, so getURL is not written out as a property when serialised.
 */
package com.brivivel.android.app.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An uploaded picture (event icon, sponsor or exhibitor logo, speaker photo).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Image {
    public Origin origin;

    /**
     * The cropped picture when there is one, otherwise the original one; null without an origin.
     */
    public String getURL() {
        if (origin == null) {
            return null;
        }
        // Example: with cropUrl set, cropUrl is returned. With cropUrl null, url is returned, and
        // url may itself be null.
        return origin.cropUrl != null ? origin.cropUrl : origin.url;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Origin {
        public String url;
        public String cropUrl;
    }
}

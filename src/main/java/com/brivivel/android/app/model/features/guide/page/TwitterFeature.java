/*
 * Maps the Twitter feature to its queries; each query has a page title and the text that picks the
 * tweets on that page.
 */
package com.brivivel.android.app.model.features.guide.page;

import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Twitter queries, one page per query. JSON type "twitter".
 */
public class TwitterFeature extends Feature implements PagenableFeature<TwitterFeature.Query> {
    public List<Query> queries;

    @Override
    public List<Query> getItems() {
        return queries;
    }

    /**
     * A query's unknown keys are ignored, so only title and query are read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Query {
        public String title;
        /** "@name" for a user's tweets, anything else is searched. */
        public String query;
    }
}

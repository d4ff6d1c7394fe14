/*
 * Maps the exhibition map feature to a list of plans, each giving a title and a picture for one
 * page.
 */
package com.brivivel.android.app.model.features.guide.page;

import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Floor plans of the exhibition, one page per picture. JSON type "exhibitMap".
 */
public class ExhibitMapFeature extends Feature implements PagenableFeature<ExhibitMapFeature.Plan> {
    public List<Plan> plans;

    @Override
    public List<Plan> getItems() {
        // Null when the JSON has no plans.
        return plans;
    }

    /**
     * Unknown keys in a plan are ignored, so only title and url are read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Plan {
        public String title;
        /** The picture address. */
        public String url;
    }
}

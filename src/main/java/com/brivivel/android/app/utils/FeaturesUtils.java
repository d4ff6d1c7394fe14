/*
 * Chooses the menu icon drawable for a feature from its type string alone, with one fixed drawable
 * per known type and a shared default for the rest.
 */
package com.brivivel.android.app.utils;

import android.content.Context;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.base.Feature;

public class FeaturesUtils {

    /**
     * The menu icon of a feature, chosen by its type.
     */
    public static int getIconResource(Context context, Feature feature) {
        // A null type is treated as empty so the switch cannot throw. Matching is case-sensitive,
        // e.g. "exhibitMap" matches but "exhibitmap" does not, and any unmatched type gets the
        // default icon.
        String type = feature.type == null ? "" : feature.type;
        switch (type) {
            case "schedule":
                return R.drawable.ic_feature_schedule;
            case "speakers":
                return R.drawable.ic_feature_speakers;
            case "exhibitors":
                return R.drawable.ic_feature_exhibitors;
            case "sponsors":
                return R.drawable.ic_feature_sponsors;
            case "about":
                return R.drawable.ic_feature_about;
            case "map":
                return R.drawable.ic_feature_map;
            case "exhibitMap":
                return R.drawable.ic_feature_exhibit_map;
            case "news":
                return R.drawable.ic_feature_news;
            case "twitter":
                return R.drawable.ic_feature_twitter;
            case "webview":
                return R.drawable.ic_feature_webview;
            case "timeline":
                return R.drawable.ic_feature_timeline;
            case "people":
                return R.drawable.ic_feature_people;
            case "attendee":
                return R.drawable.ic_feature_attendee;
            case "events":
                return R.drawable.ic_feature_events;
            case "eventCode":
                return R.drawable.ic_feature_event_code;
            case "badges":
                return R.drawable.ic_feature_badges;
            default:
                // A new feature type shows this icon until a case is added above.
                return R.drawable.ic_feature_default;
        }
    }
}

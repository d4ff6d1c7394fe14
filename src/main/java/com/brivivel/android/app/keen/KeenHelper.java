/*
 * An injectable analytics facade. Every public report method names one event and passes its ids or
 * flags to report, which writes them to the Timber info log. Callers need no setup and no call
 * order.
 */
package com.brivivel.android.app.keen;

import com.brivivel.android.app.model.features.base.Feature;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Usage analytics. The analytics service is not part of this build, so each report is logged.
 */
public class KeenHelper {

    /**
     * An injectable constructor with nothing to set up, so the dependency graph can create it
     * directly.
     */
    @Inject
    public KeenHelper() {
    }

    private void report(String event, Object... values) {
        // Values are rendered with Arrays.toString. Example: reportCheckin("e1", true) logs
        // "analytics checkin [e1, true]".
        Timber.i("analytics %s %s", event, java.util.Arrays.toString(values));
    }

    public void reportViewTimeline() {
        report("view_timeline");
    }

    public void reportViewContentScreenOf(String ownerId, String contentId) {
        report("view_content", ownerId, contentId);
    }

    public void reportViewActivityScreenOf(String attendeeId) {
        report("view_activity", attendeeId);
    }

    public void reportMadePhoto(String id) {
        report("made_photo", id);
    }

    public void reportMadePost(String id) {
        report("made_post", id);
    }

    public void reportChatSend(String messageId) {
        report("chat_send", messageId);
    }

    public void reportCheckin(String eventId, boolean isFirstTime) {
        report("checkin", eventId, isFirstTime);
    }

    public void reportCheckout(String eventId) {
        report("checkout", eventId);
    }

    public void reportProfileCreated() {
        report("profile_created");
    }

    public void reportFavorite(String itemId, int minutes) {
        report("favorite", itemId, minutes);
    }

    public void reportFeature(Feature feature) {
        // Reads feature.id and feature.type directly, so a null feature throws here.
        report("feature", feature.id, feature.type);
    }

    public void reportObjectDetails(String featureId, String type, String id) {
        report("object_details", featureId, type, id);
    }
}

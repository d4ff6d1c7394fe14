/*
 * Wraps every social-server operation as an Rx Observable that sends one JSON-RPC POST per
 * subscription. Each public method only names the RPC and its arguments. call defers the work,
 * buildRequest adds the key, app, event and session headers, and readResult turns the reply body
 * into the typed result, a JsonRpcException or a wrapped IOException. The session token is shared
 * through app preferences: login and register store it, logout removes it, and every request reads
 * it when built.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.brivivel.android.app.annotations.ApiKey;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.data.Streamable;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.attendee.AttendeeActivityItemsResponse;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.chat.ChatMessagesResponse;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.model.events.EventResponse;
import com.brivivel.android.app.model.notifications.NotificationListResponse;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.model.timeline.recent.RecentNewsListResponse;
import com.brivivel.android.app.model.timeline.recent.RecentTweetsListResponse;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.rpc.RpcRequest;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

/**
 * The social API: each method is a JSON-RPC 2.0 call named after it, POSTed to {server}/social
 * with the positional arguments as params. An "error" answer arrives as JsonRpcException.
 */
@Singleton
public class SocialProvider {

    /**
     * The app-wide preference holding the session token of the logged-in user.
     */
    public static final String SESSION = "session";

    /**
     * Media type of every request body; the JSON is sent as UTF-8 text.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    @Inject OkHttpClient mClient;
    @Inject ObjectMapper mMapper;
    @Inject AppMetadataHelper mAppMetadataHelper;

    /**
     * Sent as X-Api-Key on every request, beside X-App-Id from mAppId.
     */
    @ApiKey
    @Inject String mApiKey;

    @AppId
    @Inject String mAppId;

    /**
     * May be null, in which case the X-Event-Id header is left out.
     */
    @EventId
    @Inject String mEventId;

    /**
     * Holds the SESSION token, which buildRequest reads again for every request.
     */
    @ForApplication
    @Inject SharedPreferences mAppPreferences;

    /**
     * One page of the timeline.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TimelineResponse implements Streamable<AbstractTimeLineContentItem> {
        public String cursor;
        public List<AbstractTimeLineContentItem> items;

        @Override
        public String getCursor() {
            return cursor;
        }

        @Override
        public List<AbstractTimeLineContentItem> getItems() {
            return items;
        }
    }

    /**
     * Reply of attendeeAll and recentAttendees; items is null if the key is missing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AttendeeListResponse {
        public List<Attendee> items;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BadgeListResponse {
        public List<Badge> items;
    }

    // PROFILE

    public Observable<LoginResponse> login(String email, String password) {
        // Both login overloads send the same RPC name and differ only in their arguments. The
        // session is stored only when an answer is delivered, not on error.
        return storeSession(call(LoginResponse.class, "login", email, password));
    }

    public Observable<LoginResponse> login(SocialNetwork socialNetwork, String socialId) {
        return storeSession(call(LoginResponse.class, "login", socialNetwork, socialId));
    }

    public Observable<LoginResponse> register(String email, String password) {
        // Registering also stores the returned session, just as a login does.
        return storeSession(call(LoginResponse.class, "register", email, password));
    }

    public Observable<JsonNode> logout() {
        // The token is removed only after a delivered answer. A failed logout keeps the token, so
        // later calls still send it.
        return call(JsonNode.class, "logout")
                .doOnNext(any -> mAppPreferences.edit().remove(SESSION).commit());
    }

    public Observable<Profile> myProfile() {
        return call(Profile.class, "myProfile");
    }

    public Observable<String> profileSettings(String key, String value) {
        return call(String.class, "profileSettings", key, value);
    }

    public Observable<JsonNode> profileConnect(String email, String password) {
        return call(JsonNode.class, "profileConnect", email, password);
    }

    public Observable<JsonNode> profileConnect(SocialNetwork socialNetwork, String socialId) {
        return call(JsonNode.class, "profileConnect", socialNetwork, socialId);
    }

    public Observable<String> profileDisconnect(SocialNetwork socialNetwork, String accountId) {
        return call(String.class, "profileDisconnect", socialNetwork, accountId);
    }

    public Observable<JsonNode> profileForgotPassword(String email) {
        return call(JsonNode.class, "profileForgotPassword", email);
    }

    public Observable<JsonNode> profileResetPassword(String email, String code, String newPassword) {
        return call(JsonNode.class, "profileResetPassword", email, code, newPassword);
    }

    public Observable<String> registerGCM(String registrationId) {
        return call(String.class, "registerGCM", registrationId);
    }

    // EVENTS

    public Observable<EventResponse> eventList() {
        return call(EventResponse.class, "eventList");
    }

    public Observable<String[]> checkin(String eventId, String badgeId) {
        return call(String[].class, "checkin", eventId, badgeId);
    }

    public Observable<String> checkout(String eventId) {
        return call(String.class, "checkout", eventId);
    }

    /**
     * The Eventbrite calls pass the event id explicitly as a param, separate from the X-Event-Id
     * header.
     */
    public Observable<EventbriteAttendee> eventbriteVerifyOrder(String email, String orderId, String eventId) {
        return call(EventbriteAttendee.class, "eventbriteVerifyOrder", email, orderId, eventId);
    }

    public Observable<EventbriteAttendee> eventbriteVerifyBarcode(String barcode, String eventId) {
        return call(EventbriteAttendee.class, "eventbriteVerifyBarcode", barcode, eventId);
    }

    public Observable<String[]> eventbriteCheckin(String badgeId, String email, String orderId,
                                                  String barcode, String eventId) {
        return call(String[].class, "eventbriteCheckin", badgeId, email, orderId, barcode, eventId);
    }

    // ATTENDEES

    public Observable<Attendee> attendeeMe() {
        return call(Attendee.class, "attendeeMe");
    }

    public Observable<Attendee> attendeeFetch(String attendeeId) {
        return call(Attendee.class, "attendeeFetch", attendeeId);
    }

    public Observable<AttendeeListResponse> attendeeAll(String rev) {
        return call(AttendeeListResponse.class, "attendeeAll", rev);
    }

    /**
     * The cursor goes before the attendee id. Params are positional, so swapping them changes what
     * the server receives.
     */
    public Observable<AttendeeActivityItemsResponse> activityFetch(String cursor, String attendeeId) {
        return call(AttendeeActivityItemsResponse.class, "activityFetch", cursor, attendeeId);
    }

    public Observable<AttendeeListResponse> recentAttendees() {
        return call(AttendeeListResponse.class, "recentAttendees");
    }

    public Observable<RecentTweetsListResponse> recentTweets() {
        return call(RecentTweetsListResponse.class, "recentTweets");
    }

    public Observable<RecentNewsListResponse> recentNews() {
        return call(RecentNewsListResponse.class, "recentNews");
    }

    // TIMELINE

    public Observable<TimelineResponse> timelineFetch(String cursor) {
        return call(TimelineResponse.class, "timelineFetch", cursor);
    }

    public Observable<String[]> timelineCreatePost(String text) {
        return call(String[].class, "timelineCreatePost", text);
    }

    public Observable<String[]> timelineCreatePhoto(String caption, String imageUrl) {
        return call(String[].class, "timelineCreatePhoto", caption, imageUrl);
    }

    public Observable<TimelineDetails> fetchTimelinePostThread(String postId) {
        return call(TimelineDetails.class, "fetchTimelinePostThread", postId);
    }

    public Observable<TimelineDetails> fetchTimelinePhotoThread(String photoId) {
        return call(TimelineDetails.class, "fetchTimelinePhotoThread", photoId);
    }

    public Observable<String> like(String contentId) {
        return call(String.class, "like", contentId);
    }

    public Observable<String> unlike(String contentId) {
        return call(String.class, "unlike", contentId);
    }

    public Observable<String[]> replyTo(String contentId, String text) {
        return call(String[].class, "replyTo", contentId, text);
    }

    /**
     * option is sent as a JSON number, unlike the string, enum, boolean or object arguments of the
     * other calls.
     */
    public Observable<String[]> vote(String pollId, int option) {
        return call(String[].class, "vote", pollId, option);
    }

    public Observable<String> contentHide(String contentId) {
        return call(String.class, "contentHide", contentId);
    }

    public Observable<String> contentUnhide(String contentId) {
        return call(String.class, "contentUnhide", contentId);
    }

    public Observable<String> contentMarkInappropriate(String contentId) {
        return call(String.class, "contentMarkInappropriate", contentId);
    }

    // CHAT, NOTIFICATIONS, BRIEFCASES

    public Observable<ChatMessagesResponse> chatFetch(String cursor) {
        return call(ChatMessagesResponse.class, "chatFetch", cursor);
    }

    public Observable<String[]> chatSend(String fromBadgeId, String toBadgeId, String text) {
        return call(String[].class, "chatSend", fromBadgeId, toBadgeId, text);
    }

    public Observable<NotificationListResponse> notifyFetch(String cursor) {
        return call(NotificationListResponse.class, "notifyFetch", cursor);
    }

    public Observable<String[]> briefcaseSave(Briefcase briefcase) {
        // The whole briefcase object goes as the single param; BriefcaseHelper calls this for each
        // saveLocal and for every item in sync.
        return call(String[].class, "briefcaseSave", briefcase);
    }

    // BADGES

    public Observable<BadgeListResponse> badgesList() {
        return call(BadgeListResponse.class, "badgesList");
    }

    public Observable<String[]> badgeCreate(String name, String imageUrl, String company,
                                            String position, String objective) {
        return call(String[].class, "badgeCreate", name, imageUrl, company, position, objective);
    }

    public Observable<String[]> badgeSave(String id, String rev, String name, String imageUrl,
                                          String company, String position, String objective) {
        return call(String[].class, "badgeSave", id, rev, name, imageUrl, company, position, objective);
    }

    public Observable<JsonNode> badgeSettings(String badgeId, String key, boolean value) {
        return call(JsonNode.class, "badgeSettings", badgeId, key, value);
    }

    // TRANSPORT

    private Observable<LoginResponse> storeSession(Observable<LoginResponse> login) {
        // doOnNext runs only for a delivered answer, so an error or JsonRpcException never touches
        // the stored token. The commit runs on whatever thread delivers the answer.
        return login.doOnNext(response ->
                mAppPreferences.edit().putString(SESSION, response.session).commit());
    }

    /**
     * The request is built on subscription, so it carries the session current at that time.
     */
    private <T> Observable<T> call(final Class<T> resultType, final String method, final Object... params) {
        // defer builds a new request for each subscription, so nothing is sent until someone
        // subscribes, and a resubscribe or retry sends a fresh request.
        return Observable.defer(() -> {
            final Request request;
            try {
                // If the params fail to serialize, the failure becomes an error of the returned
                // Observable instead of a thrown exception.
                request = buildRequest(new RpcRequest(method, params));
            } catch (IOException ex) {
                return Observable.<T>error(ex);
            }
            // Exceptions thrown inside readResult, including JsonRpcException, reach the
            // subscriber as onError through map.
            return RxUtils.fromOkCall(mClient.newCall(request))
                    .map(response -> readResult(response, resultType));
        });
    }

    /**
     * The server URL is read for each request, so a changed address applies to the next call.
     */
    private Request buildRequest(RpcRequest rpcRequest) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(mAppMetadataHelper.getServerUrl() + "/social")
                .post(RequestBody.create(JSON, mMapper.writeValueAsString(rpcRequest)))
                .header("X-Api-Key", mApiKey)
                .header("X-App-Id", mAppId);
        if (mEventId != null) {
            builder.header("X-Event-Id", mEventId);
        }
        // With no stored token the X-Session header is omitted, and the request goes out without a
        // session.
        String session = mAppPreferences.getString(SESSION, null);
        if (session != null) {
            builder.header("X-Session", session);
        }
        return builder.build();
    }

    /**
     * Reads the body once. A non-2xx reply is still parsed when its body is a JSON object, so a
     * server error object there becomes a JsonRpcException. A missing or null result gives null.
     */
    private <T> T readResult(Response response, Class<T> resultType) {
        try {
            String body = response.body().string();
            // For example, HTTP 502 with an HTML page fails with "social call failed with HTTP
            // 502", while HTTP 500 with {"error":{...}} goes on to the error check.
            if (!response.isSuccessful() && !body.trim().startsWith("{")) {
                throw new IOException("social call failed with HTTP " + response.code());
            }
            JsonNode answer = mMapper.readTree(body);
            JsonNode error = answer.get("error");
            // An error key that is present but JSON null counts as no error, so a reply with
            // "error": null beside a result succeeds.
            if (error != null && !error.isNull()) {
                throw new JsonRpcException(mMapper.treeToValue(error, JsonRpcException.RpcError.class));
            }
            JsonNode result = answer.path("result");
            // path yields a missing node instead of null, so an absent result and a null result
            // both return null, and map passes that null on.
            if (result.isMissingNode() || result.isNull()) {
                return null;
            }
            // Converts the result subtree directly to the requested class without parsing the body
            // text again.
            return mMapper.readValue(mMapper.treeAsTokens(result), resultType);
        } catch (IOException ex) {
            // The wrapping lets this run inside map; Rx delivers the RuntimeException as onError
            // with the IOException as its cause.
            throw new RuntimeException(ex);
        }
    }
}

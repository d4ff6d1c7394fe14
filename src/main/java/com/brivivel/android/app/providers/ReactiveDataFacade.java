/*
 * Exposes the app's cached social data (profile, events with their cards, attendees, timeline,
 * chat, notifications, badges and builder settings) as RxJava streams backed by
 * ReactivePersistanceEngine. The constructor registers one loader per string key, along with the
 * JavaType that describes that key's value. Each public pair of methods then passes the same key
 * to the engine: getXxxUpdates returns its stream of values, and updateXxx runs the loader. Some
 * loaders depend on others: event tuples refresh the event list first, and all-attendees loads
 * only what is newer than the cached list's highest rev.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;
import android.util.Pair;

import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.briefcase.ChatClearBriefcase;
import com.brivivel.android.app.model.chat.ChatMessagesResponse;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.model.events.EventResponse;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.model.notifications.NotificationListResponse;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.requestademo.CommonSettings;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.rest.BuilderClient;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

/**
 * Reactive facade to data/persistence layer.
 */
@Singleton
@SuppressWarnings("unchecked")
public class ReactiveDataFacade {

    /**
     * Keys under which each item is registered in the constructor and later read or refreshed; a
     * getter and an update method that pass different keys would not see each other's data.
     */
    protected static final String USER_PROFILE = "user_profile";
    private static final String EVENT_LIST = "event_list";
    protected static final String EVENT_TUPLES = "event_tuples";
    protected static final String ATTENDEE_ME = "attendee_me";
    protected static final String ATTENDEE_ALL = "attendee_all";
    protected static final String TIMELINE = "timeline_2";
    protected static final String CHAT = "chat_4";
    protected static final String NOTIFICATIONS = "notifications";
    private static final String BADGES_LIST = "badges_list";
    private static final String COMMON_SETTINGS = "common_setings";
    private static final String SOCIAL_SETTINGS = "social_setings";

    private final SocialProvider mSocialProvider;
    private final HoustonProvider mHoustonProvider;
    private final ReactivePersistanceEngine mReactivePersistanceEngine;
    private final BriefcaseHelper mBriefcaseHelper;
    private final BuilderClient mBuilderClient;
    /**
     * Taken from the injected ObjectMapper and used to build the JavaType passed to addItem for
     * each key, including collection types such as ArrayList of Attendee.
     */
    private final TypeFactory mTypeFactory;

    /**
     * Orders attendees by the natural compareTo of their rev values; the ATTENDEE_ALL loader uses
     * it only to pick the entry with the highest rev in the cached list.
     */
    final private Comparator<Attendee> mAttendeeComparator = (attendee, attendee2) ->
            (attendee.rev.compareTo(attendee2.rev));

    /**
     * Filled by field injection after the constructor has run, so nothing in the constructor
     * touches it; only updateProfile reads it.
     */
    @Inject
    @ForApplication
    SharedPreferences mGlobalPrefs;

    /**
     * Registers every item with the persistence engine. Profile, attendee-me, chat, notifications
     * and badges loaders turn a JsonRpcException into a null or empty value, so the stream keeps
     * going, while any other error still reaches subscribers. objectMapper and
     * itemStreamerProvider are used only here; appId is captured by the two settings loaders.
     */
    @Inject
    public ReactiveDataFacade(SocialProvider socialProvider,
                              HoustonProvider houstonProvider,
                              ObjectMapper objectMapper,
                              ReactivePersistanceEngine reactivePersistanceEngine,
                              ItemStreamerProvider itemStreamerProvider,
                              BriefcaseHelper briefcaseHelper,
                              BuilderClient builderClient,
                              @AppId String appId) {
        mSocialProvider = socialProvider;
        mHoustonProvider = houstonProvider;
        mReactivePersistanceEngine = reactivePersistanceEngine;
        mBriefcaseHelper = briefcaseHelper;
        mBuilderClient = builderClient;

        mTypeFactory = objectMapper.getTypeFactory();

        // initialize updatables
        reactivePersistanceEngine.addItem(
                USER_PROFILE,
                (Profile profile, Object loadAction) ->
                        mSocialProvider.myProfile().onErrorResumeNext(error ->
                                (error instanceof JsonRpcException)
                                        ? Observable.<Profile>just(null)
                                        : Observable.error(error)
                        ),
                getSimpleType(Profile.class),
                true
        );

        // Takes no arguments and simply fetches the current event list; its result is also the
        // input for EVENT_TUPLES.
        reactivePersistanceEngine.addItem(
                EVENT_LIST,
                () -> mSocialProvider.eventList(),
                getSimpleType(EventResponse.class)
        );
        // Ignores the cached tuples it is given. It refreshes EVENT_LIST through updateEventList,
        // takes only the first response, and fetches cards for that response's items. Updating
        // tuples therefore always refreshes the event list as well.
        reactivePersistanceEngine.addItem(
                EVENT_TUPLES,
                (eventCardTuples) -> updateEventList()
                        .first()
                        .flatMap(eventResponse ->
                                eventCards(eventResponse.items)),
                mTypeFactory.constructCollectionType(ArrayList.class, EventCardTuple.class)
        );

        // A JsonRpcException yields a null attendee rather than an error, so subscribers must
        // handle null.
        reactivePersistanceEngine.addItem(
                ATTENDEE_ME,
                () -> mSocialProvider.attendeeMe().onErrorResumeNext(error ->
                        (error instanceof JsonRpcException)
                                ? Observable.<Attendee>just(null)
                                : Observable.error(error)
                ),
                getSimpleType(Attendee.class)
        );

        // attach timeline data source to persistance engine
        final ReactivePersistanceEngine.Updatable<List<AbstractTimeLineContentItem>, ItemStreamer.LoadAction> timelineStreamer =
                itemStreamerProvider.createStreamer(cursor ->
                        mSocialProvider.timelineFetch(cursor)).getUpdatable();
        // Paging for the timeline is done by the streamer's updatable, which receives the
        // LoadAction built in updateTimeline.
        reactivePersistanceEngine.addItem(
                TIMELINE,
                timelineStreamer,
                mTypeFactory.constructCollectionType(
                        ArrayList.class,
                        AbstractTimeLineContentItem.class
                )
        );

        // Converts a JsonRpcException into ChatMessagesResponse.empty(), so the streamer gets an
        // empty page instead of an error.
        final ReactivePersistanceEngine.Updatable<List<Message>, ItemStreamer.LoadAction> chatStreamer =
                itemStreamerProvider.createStreamer(cursor -> mSocialProvider.chatFetch(cursor)
                        .onErrorResumeNext(error ->
                                (error instanceof JsonRpcException)
                                        ? Observable.just(ChatMessagesResponse.empty())
                                        : Observable.error(error)
                        )
                ).getUpdatable();
        reactivePersistanceEngine.addItem(
                CHAT,
                chatStreamer,
                mTypeFactory.constructCollectionType(ArrayList.class, Message.class),
                true
        );
        
        // Loads incrementally. It fetches only attendees newer than the highest rev already
        // cached, then merges them with the cached list.
        reactivePersistanceEngine.addItem(
                ATTENDEE_ALL,
                (List<Attendee> attendeeList) -> {
                    // With no cached list, or an empty one, lastRev is null, which is passed to
                    // loadAllAttendee as the starting rev; otherwise it is the rev of the entry
                    // that compares highest under mAttendeeComparator.
                    final String lastRev = (attendeeList == null || attendeeList.size() == 0)
                            ? null
                            : Collections.max(attendeeList, mAttendeeComparator).rev;

                    // Fresh attendees come first in the concat, and distinct keeps the first
                    // occurrence of each id, so a reloaded attendee replaces its cached copy.
                    // Example: cache [A rev1, B rev2] and load [B rev3, C rev4] give [B rev3, C
                    // rev4, A rev1].
                    return Observable.concat(loadAllAttendee(lastRev),
                            (attendeeList != null) ? Observable.from(attendeeList) : Observable.empty())
                            .distinct(a -> a.id)
                            .toList();
                },
                mTypeFactory.constructCollectionType(ArrayList.class, Attendee.class)
        );
        // NOTIFICATIONS DATA SOURCE
        final ItemStreamer<Notification, NotificationListResponse>
                notificationsItemStreamer = itemStreamerProvider.createStreamer(
                cursor -> mSocialProvider.notifyFetch(null)
                        .onErrorResumeNext(error ->
                                (error instanceof JsonRpcException)
                                        ? Observable.just(NotificationListResponse.empty())
                                        : Observable.error(error)
                        )
        );

        // The notifications streamer's updatable is what the engine calls on updateNotifications;
        // no LoadAction is supplied by this class.
        final ReactivePersistanceEngine.Updatable<List<Notification>, ItemStreamer.LoadAction>
                notificationsUpdatable = notificationsItemStreamer.getUpdatable();

        reactivePersistanceEngine.addItem(
                NOTIFICATIONS,
                notificationsUpdatable,
                mTypeFactory.constructCollectionType(ArrayList.class, Notification.class),
                true
        );
        // BADGES
        reactivePersistanceEngine.addItem(
                BADGES_LIST,
                () -> mSocialProvider.badgesList()
                        .map(badgeListResponse -> badgeListResponse.items)
                        .onErrorResumeNext(
                                (error) -> error instanceof JsonRpcException
                                        ? Observable.just(Collections.<Badge>emptyList())
                                        : Observable.error(error)
                        ),
                mTypeFactory.constructCollectionType(ArrayList.class, Badge.class)
        );
        // SOCIAL SETTINGS
        reactivePersistanceEngine.addItem(
                SOCIAL_SETTINGS,
                () -> mBuilderClient.socialSettings(appId)
                        .map(jsonNode -> {
                            // Stays null if treeToValue throws JsonProcessingException, so a
                            // malformed payload yields a null value rather than an error.
                            SocialSettings socialSettings = null;

                            try {
                                // path() returns a missing node instead of null when "result" or
                                // "social_settings" is absent, so this chain cannot throw
                                // NullPointerException on a response missing those keys.
                                socialSettings = objectMapper.treeToValue(
                                        jsonNode.path("result").path("social_settings"),
                                        SocialSettings.class
                                );
                            } catch (JsonProcessingException ignored) {
                            }
                            // An error from the request itself never reaches this map;
                            // onErrorReturn below replaces it with a default-constructed
                            // SocialSettings.
                            return socialSettings;
                        })
                        .onErrorReturn(throwable -> new SocialSettings()),
                mTypeFactory.uncheckedSimpleType(SocialSettings.class)
        );
        // COMMON SETTINGS
        reactivePersistanceEngine.addItem(
                COMMON_SETTINGS,
                () -> mBuilderClient.commonSettings(appId)
                        .map(jsonNode -> {
                            // Same parse as for social settings, but here a failed request is
                            // mapped to null rather than to a default object.
                            CommonSettings commonSettings = null;

                            try {
                                commonSettings = objectMapper.treeToValue(
                                        jsonNode.path("result").path("common_settings"),
                                        CommonSettings.class
                                );
                            } catch (JsonProcessingException ignored) {
                            }
                            // Null when parsing threw; subscribers to getCommonSettings must allow
                            // null.
                            return commonSettings;
                        })
                        .onErrorReturn(throwable -> null),
                mTypeFactory.uncheckedSimpleType(CommonSettings.class)
        );
    }

    public Observable<Profile> getProfileUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(USER_PROFILE);
    }

    /**
     * Runs the profile loader and, for each non-null profile, writes its id under "profileId" with
     * an asynchronous apply(). The write happens only when the returned Observable is subscribed.
     * A null profile (JsonRpcException case) leaves any stored id untouched.
     */
    public Observable<Profile> updateProfile() {
        return ((Observable<Profile>) mReactivePersistanceEngine.update(USER_PROFILE))
                .doOnNext((profile) -> {
                    if (profile != null) {
                        mGlobalPrefs.edit().putString("profileId", profile.id).apply();
                    }
                });
    }

    // EVENT LIST
    public Observable<EventResponse> getEventListUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(EVENT_LIST);
    }

    /**
     * Also called internally by the EVENT_TUPLES loader, so subscribers of getEventListUpdates see
     * updates caused by tuple refreshes too.
     */
    public Observable<EventResponse> updateEventList() {
        return mReactivePersistanceEngine.update(EVENT_LIST);
    }

    // EVENT TUPLES
    public Observable<List<EventCardTuple>> getEventTuplesListUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(EVENT_TUPLES);
    }

    /**
     * Triggers an event list refresh first and then a card lookup, making two requests per call.
     */
    public Observable<List<EventCardTuple>> updateEventTuplesList() {
        return mReactivePersistanceEngine.update(EVENT_TUPLES);
    }

    // MY ATTENDEE
    public Observable<Attendee> getMyAttendeeUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(ATTENDEE_ME);
    }

    public Observable<Attendee> updateMyAttendee() {
        return mReactivePersistanceEngine.update(ATTENDEE_ME);
    }

    // MY BADGES
    public Observable<List<Badge>> getMyBadgesUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(BADGES_LIST);
    }

    /**
     * For each emitted badge list, emits the one badge whose id matches. single() raises an error,
     * ending the stream, if no badge or more than one badge matches.
     */
    public Observable<Badge> getBadgesUpdates(final String badgeId) {
        return getMyBadgesUpdates()
                .flatMap(list -> Observable.from(list)
                        .filter(b -> b.id.equals(badgeId))
                        .single()
                );
    }

    public Observable<List<Badge>> updateMyBadges() {
        return mReactivePersistanceEngine.update(BADGES_LIST);
    }

    // ALL ATTENDEES
    public Observable<List<Attendee>> getAttendeeAllUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(ATTENDEE_ALL);
    }

    /**
     * Unlike getBadgesUpdates this uses first(), so duplicate ids resolve to the earliest entry. A
     * list without the id still ends the stream with NoSuchElementException.
     */
    public Observable<Attendee> getAttendeeUpdates(String attendeeId) {
        return getAttendeeAllUpdates()
                .flatMap(list -> Observable.from(list)
                        .first(attendee -> attendee.id.equals(attendeeId)));
    }

    public Observable<List<Attendee>> updateAttendeeAll() {
        return mReactivePersistanceEngine.update(ATTENDEE_ALL);
    }

    // TIMELINE
    public Observable<List<AbstractTimeLineContentItem>> getTimelineUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(TIMELINE);
    }

    /**
     * Packs from, to and limit into a LoadAction that the engine hands to the timeline streamer's
     * updatable.
     */
    public Observable<List<AbstractTimeLineContentItem>> updateTimeline(String from,
                                                                        String to,
                                                                        int limit) {
        return mReactivePersistanceEngine.update(
                TIMELINE,
                new ItemStreamer.LoadAction(from, to, limit)
        );
    }

    // CHAT
    public Observable<List<Message>> getConversationUpdates(String badgeId) {
        // extract clearedMessagesId
        String clearedMsgId = "0";
        // Locally stored clear markers; the first one for this badge gives the version below which
        // messages are hidden. If no marker matches, the cutoff stays "0".
        final List<ChatClearBriefcase> clearBriefcases =
                mBriefcaseHelper.getBriefcasesByType(ChatClearBriefcase.class);
        for (final ChatClearBriefcase b : clearBriefcases) {
            if (b.getBadgeId().equals(badgeId)) {
                // The cutoff is read once, when this method is called, so a marker saved later
                // affects only new subscriptions.
                clearedMsgId = b.attrs.version;
                break;
            }
        }
        // filter out everything up to and including clearedMsgId

        final String finalclearedMsgId = clearedMsgId;
        // Keeps messages where the badge is sender or receiver and whose id sorts after the cutoff
        // by String.compareTo. With the default "0" cutoff, any id ordering after "0" is kept.
        return getChatUpdates()
                .flatMap(list -> Observable.from(list)
                        .filter(it -> (it.entry.fromBadge.id.equals(badgeId)
                                || it.entry.toBadge.id.equals(badgeId))
                                && finalclearedMsgId.compareTo(it.id) < 0)
                        .toList());
    }

    // RAW CHAT
    public Observable<List<Message>> getChatUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(CHAT);
    }

    /**
     * Same LoadAction shape as updateTimeline, passed to the chat streamer.
     */
    public Observable<List<Message>> updateChat(String from, String to, int limit) {
        return mReactivePersistanceEngine.update(
                CHAT,
                new ItemStreamer.LoadAction(from, to, limit)
        );
    }

    // NOTIFICATIONS
    public Observable<List<Notification>> getNotifications() {
        return mReactivePersistanceEngine.getUpdatesFor(NOTIFICATIONS);
    }

    public Observable<List<Notification>> updateNotifications() {
        return mReactivePersistanceEngine.update(NOTIFICATIONS);
    }

    // SOCIAL SETTINGS
    public Observable<SocialSettings> getSocialSettings() {
        return mReactivePersistanceEngine.getUpdatesFor(SOCIAL_SETTINGS);
    }

    public Observable<SocialSettings> updateSocialSettings() {
        return mReactivePersistanceEngine.update(SOCIAL_SETTINGS);
    }

    // COMMON SETTINGS
    public Observable<CommonSettings> getCommonSettings() {
        return mReactivePersistanceEngine.getUpdatesFor(COMMON_SETTINGS);
    }

    public Observable<CommonSettings> updateCommonSettings() {
        return mReactivePersistanceEngine.update(COMMON_SETTINGS);
    }

    // EVENT LIST UTILS
    public Observable<List<EventCardTuple>> eventCards(List<Event> events) {
        // Returns an empty list without a network call, so EVENT_TUPLES becomes empty when there
        // are no events.
        if (events == null || events.isEmpty()) {
            return Observable.just(Collections.emptyList());
        }

        // Each event id is sent with version 0.
        HashMap<String, Integer> idVersionMap = new HashMap<>();

        // Lets response entries, which are keyed by event id, be joined back to their Event
        // objects.
        final HashMap<String, Event> eventMaps = new HashMap<>();
        for (final Event e : events) {
            // If two events share an id, the later one overwrites the earlier in both maps, so
            // only one tuple can result.
            idVersionMap.put(e.id, 0);
            eventMaps.put(e.id, e);
        }

        return mHoustonProvider.eventCards(idVersionMap)
                .map(response -> {
                    final List<EventCardTuple> ret = new ArrayList<>();
                    // Output order follows the response map's key iteration, not the order of the
                    // input events.
                    for (final String eid : response.keySet()) {
                        // Entries whose code is not 200, or whose data is null, are dropped
                        // silently, so the result can be shorter than the event list.
                        if (response.get(eid).code == 200 && response.get(eid).data != null) {
                            ret.add(new EventCardTuple(eventMaps.get(eid), response.get(eid).data));
                        }
                    }
                    return ret;
                });
    }

    /**
     * Builds a JavaType for a non-generic class with no type parameters, as used for single-object
     * items such as Profile.
     */
    private JavaType getSimpleType(Class<?> clazz) {
        return mTypeFactory.constructSimpleType(clazz, new JavaType[0]);
    }

    /**
     * Hands RxUtils the starting rev, a fetch that turns one attendeeAll response into its items,
     * and a function reading each item's rev.
     */
    private Observable<Attendee> loadAllAttendee(String lastRev) {
        return RxUtils.<Attendee>loadAllfromLastRev(
                lastRev,
                rev -> mSocialProvider.attendeeAll(rev)
                        .map(attendeeListResponse ->
                                attendeeListResponse.items),
                item -> item.rev);
    }

    /**
     * Android's Pair has no no-argument constructor. The JsonCreator maps JSON properties "first"
     * and "second", which match Pair's public fields, to this constructor, so cached tuple lists
     * can be read back as the ArrayList of EventCardTuple registered for EVENT_TUPLES.
     */
    public static class EventCardTuple extends Pair<Event, EventCard> {

        @JsonCreator
        public EventCardTuple(@JsonProperty("first") final Event first,
                              @JsonProperty("second") final EventCard second) {
            super(first, second);
        }
    }
}

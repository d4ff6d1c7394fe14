/*
 * Builds the event timeline as an observable list that emits again whenever any of its inputs
 * changes. agregate joins four streams: timeline entries with author badges taken from the latest
 * attendee list, recent-activity cards (attendees, plus tweets or news when the social settings
 * allow) polled every 30 seconds after a cached first value, custom items, and the current user's
 * attendee record. Each combination goes through filterHidden, loses its empty recent cards and is
 * sorted newest first. cachedRecentItems reads back the attendee list that agregate stores in
 * shared preferences, and the paging methods hand their bounds to ReactiveDataFacade.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhoto;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.UserTimelineContent;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.model.timeline.recent.RecentAttendeeItem;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.model.timeline.recent.RecentNewsItem;
import com.brivivel.android.app.model.timeline.recent.RecentNewsListResponse;
import com.brivivel.android.app.model.timeline.recent.RecentTweetsListResponse;
import com.brivivel.android.app.model.timeline.recent.RecentTwitterItem;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

public class TimeLineAgregator {

    /**
     * Shared preferences key for the JSON list of recent attendees; agregate writes it after each
     * poll and cachedRecentItems reads it, so both must keep using this one key.
     */
    public static final String RECENT_ATTENDEES_KEY = "recent_attendees";

    /**
     * These fields are filled by the inject adapter after construction, so agregate and the other
     * instance methods throw NullPointerException if called on an instance made with a bare new.
     */
    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @Inject
    SocialProvider mSocialProvider;
    @Inject
    TimeLineCustomItemsProvider mCustomItemsProvider;
    @Inject
    SharedPreferences mPreferences;
    @Inject
    ObjectMapper mMapper;

    public Observable<List<TimeLineItem>> agregate() {

        // concatWith only subscribes to the polling stream after the cached stream completes, so
        // the list stored last time is always emitted before any network result.
        final Observable<List<RecentItem>> recentItems = cachedRecentItems().concatWith(
                Observable.combineLatest(
                        mReactiveDataFacade.getSocialSettings(),
                        Observable.timer(0, 30, TimeUnit.SECONDS),
                        (settings, tick) -> settings
                ).flatMap((SocialSettings socialSettings) -> {
                    // Attendee results are filtered, then saved, then wrapped, so the saved JSON
                    // holds exactly the attendees shown in the card.
                    Observable<RecentItem> mergedRecentItems = mSocialProvider.recentAttendees()
                            .flatMap(attendeeListResponse ->
                                    Observable.from(attendeeListResponse.items)
                                            .filter(attendee -> {
                                                final String name = attendee.badge.attrs.name;
                                                // A name made only of spaces counts as missing, so
                                                // an attendee with the name "  " is dropped just
                                                // like one with a null name.
                                                final boolean validName = name != null && !name.trim().equals("");
                                                return validName && !attendee.isBanned();
                                            })
                                            .toList()
                                            .doOnNext(items -> {
                                                try {
                                                    // apply writes asynchronously; a serialization
                                                    // failure is only logged and the attendee card is
                                                    // still emitted.
                                                    mPreferences.edit().putString(
                                                            RECENT_ATTENDEES_KEY,
                                                            mMapper.writeValueAsString(items))
                                                            .apply();
                                                } catch (JsonProcessingException e) {
                                                    Timber.e(e, "Unable to save recent attendees");
                                                }
                                            })
                                            .map(attendees -> new RecentAttendeeItem(attendees))
                            );

                    // Tweets and news are merged in only when the current settings enable them; a
                    // new settings value or timer tick rebuilds this merge from scratch.
                    if (socialSettings.recentTweets) {
                        mergedRecentItems = mergedRecentItems
                                .mergeWith(mSocialProvider.recentTweets()
                                        .map((RecentTweetsListResponse l) ->
                                                new RecentTwitterItem(l.items)));
                    }

                    if (socialSettings.recentNews) {
                        mergedRecentItems = mergedRecentItems
                                .mergeWith(mSocialProvider.recentNews()
                                        .map((RecentNewsListResponse l) ->
                                                new RecentNewsItem(l.items)));
                    }

                    // If any merged source fails, the error is replaced by completion, so toList
                    // still emits the cards received before the failure instead of ending the
                    // whole timeline.
                    return mergedRecentItems.onErrorResumeNext(t -> Observable.empty()).toList();
                })
        );

        Observable<List<TimeLineItem>> customItems = mCustomItemsProvider.customItemUpdates();

        // badges from the attendee list take precedence over the ones in timeline entries
        Observable<Map<String, Badge>> updatedBadgesObservable = mReactiveDataFacade.getAttendeeAllUpdates()
                .doOnNext(x -> Timber.d("Attendee all loaded, ", x))
                .flatMap(list -> Observable
                        .from(list)
                        .toMap(attendee -> attendee.id, attendee -> attendee.badge));

        // switchMap drops the timeline subscription tied to an older badges map, so a new attendee
        // list resubscribes to the timeline and applies fresh badges.
        Observable<List<AbstractTimeLineContentItem>> timeline = updatedBadgesObservable
                .switchMap(badgesMap -> {
                    Timber.d("badges map loaded, map size = ", badgesMap.size());
                    // Looks up the author's badge by attendee id in the latest map and falls back
                    // to the badge already on the entry when that id is not in the map.
                    Func1<Attendee, Badge> f = (Attendee attendee) -> {
                        Badge fromMap = badgesMap.get(attendee.id);
                        if (fromMap == null) {
                            fromMap = attendee.badge;
                        }
                        return fromMap;
                    };

                    return mReactiveDataFacade.getTimelineUpdates()
                            .flatMap(list -> Observable.from(list)
                                    .filter(t -> {
                                        if (t instanceof TimeLinePost) {
                                            Func0<Boolean> notEmpty = () -> {
                                                // Posts whose text is empty after trimming are
                                                // removed; entries of every other type pass this
                                                // filter.
                                                String s = ((TimeLinePost) t).entry.attrs.text.trim();
                                                return !TextUtils.isEmpty(s);
                                            };
                                            return Utils.nullSafe(notEmpty, false);
                                        } else {
                                            return true;
                                        }
                                    })
                                    .doOnNext(t -> {
                                        // replaceBadge runs on the entry objects themselves, so
                                        // the badge change is visible to anyone else holding the
                                        // same entries.
                                        if (t instanceof UserTimelineContent) {
                                            ((UserTimelineContent) t).replaceBadge(f);
                                        }
                                    })
                                    .toList());
                });

        final Observable<Attendee> attendeeObs = mReactiveDataFacade.getMyAttendeeUpdates();

        // combineLatest emits nothing until all four streams have produced a value, then builds a
        // new bundle each time any one of them emits.
        Observable<List<TimeLineItem>> result = Observable.combineLatest(
                timeline.doOnNext(x -> Timber.d("timeline loaded")),
                recentItems,
                customItems,
                attendeeObs,
                (entries, recent, custom, attendeeMe) -> new AgregationBundle(entries, recent, custom, attendeeMe))
                .flatMap(bundle -> {

                    // A card with no items is left out; this covers the cached attendee card when
                    // nothing had been stored yet.
                    Observable<RecentItem> notEmptyRecents = Observable
                            .from(bundle.mRecentItems)
                            .filter(item -> item.getItems().size() > 0);

                    Observable<TimeLineItem> filteredTimeline = Observable
                            .from(filterHidden(bundle.mEntries, bundle.mAttendeeMe != null ? bundle.mAttendeeMe.id : ""));

                    Observable<TimeLineItem> filteredSorted = Observable
                            .concat(filteredTimeline, notEmptyRecents, Observable.from(bundle.mCustomItems));

                    Observable<List<TimeLineItem>> newTimeLine = filteredSorted
                            .toSortedList((item1, item2) ->
                                    item2.getTimeStamp().compareTo(item1.getTimeStamp()));

                    return newTimeLine;
                });

        return result;
    }

    /**
     * Holds one combined emission of entries, recent cards, custom items and the current attendee
     * so the later steps can read them together.
     */
    static class AgregationBundle {
        private final List<AbstractTimeLineContentItem> mEntries;
        private final List<RecentItem> mRecentItems;
        private final List<TimeLineItem> mCustomItems;
        private final Attendee mAttendeeMe;

        private AgregationBundle(List<AbstractTimeLineContentItem> entries,
                                 List<RecentItem> recentItems, List<TimeLineItem> customItems,
                                 Attendee attendeeMe) {
            mEntries = entries;
            mRecentItems = recentItems;
            mCustomItems = customItems;
            mAttendeeMe = attendeeMe;
        }
    }

    public Observable<List<RecentItem>> cachedRecentItems() {
        // Async.start runs the read on the io scheduler and emits its single result, so the
        // preferences read and JSON parsing stay off the caller's thread.
        final Observable<List<Attendee>> cached = Async.start(() -> {

            List<Attendee> list;

            try {
                // The default "[]" makes a missing key parse to an empty list, and any parse error
                // also falls back to an empty list, so this stream never fails.
                final String s = mPreferences.getString(RECENT_ATTENDEES_KEY, "[]");
                list = mMapper.readValue(s, mMapper.getTypeFactory()
                        .constructCollectionType(ArrayList.class, Attendee.class));
            } catch (Exception e) {
                list = Collections.emptyList();
            }

            return list;
        }, Schedulers.io());


        // The whole list becomes one attendee card, so the returned list always holds exactly one
        // item, even when there are no attendees.
        Observable<RecentItem> recentItemObservable = cached.map(attendees -> new RecentAttendeeItem(attendees));
        return recentItemObservable.toList();
    }

    public Observable<List<AbstractTimeLineContentItem>> loadOlder(String lastEntryId) {
        // Passes the oldest known entry id as the first bound and 30 as the limit.
        return mReactiveDataFacade.updateTimeline(lastEntryId, null, 30);
    }

    public Observable<List<AbstractTimeLineContentItem>> loadNewer(String firstEntryId) {
        // Passes the newest known entry id as the second bound and -1 as the limit.
        return mReactiveDataFacade.updateTimeline(null, firstEntryId, -1);
    }

    public void updateItems(String first, String last) {
        int limit = 30;

        // Both bounds present selects the -1 limit that loadNewer uses; with one or no bound, as
        // in first "a" and last null, the limit stays 30.
        if (first != null && last != null) {
            limit = -1;
        }

        mReactiveDataFacade.updateTimeline(first, last, limit);
    }

    public static List<TimeLineItem> filterHidden(List<? extends TimeLineItem> all, String attendeeId) {
        // An item is shown when it has no hidden record or its status is false; a hidden item
        // stays visible only when it was hidden by "owner" and the owner id equals attendeeId.
        // With owner "42", attendeeId "42" shows it and attendeeId "" hides it.
        final Func2<Hidden, String, Boolean> shouldShowFunc = (Hidden hidden, String ownerId) ->
                hidden == null ||
                        !hidden.status ||
                        ("owner".equals(hidden.by) && ownerId != null && ownerId.equals(attendeeId));

        final List<TimeLineItem> filtered = new ArrayList<>(all.size());
        for (final TimeLineItem item : all) {
            if (item instanceof TimeLinePost) {
                final TimeLinePost post = (TimeLinePost) item;
                if (shouldShowFunc.call(post.entry.hidden, post.entry.owner.id)) {
                    filtered.add(item);
                }
            } else if (item instanceof TimeLineDisplayGroup) {
                final TimeLineDisplayGroup group = (TimeLineDisplayGroup) item;
                // Each photo is checked on its own, so a group can lose some photos and stay in
                // the list.
                final List<TimeLinePhoto> filteredEntries = new ArrayList<>(group.entry.size());
                for (TimeLinePhoto photo : group.entry) {
                    if (shouldShowFunc.call(photo.entry.hidden, photo.entry.owner.id)) {
                        filteredEntries.add(photo);
                    }
                }

                // The input group is changed in place to keep only its visible photos, and a group
                // left with no photos is dropped.
                if (filteredEntries.size() > 0) {
                    group.entry = filteredEntries;
                    filtered.add(group);
                }
            } else if (item instanceof QuickPollTimeLineItem) {
                final QuickPollTimeLineItem qp = (QuickPollTimeLineItem) item;
                // A quick poll is checked with a null owner id, so a hidden poll is never shown,
                // whoever hid it.
                if (shouldShowFunc.call(qp.entry.hidden, null)) {
                    filtered.add(item);
                }
            } else {
                // Items of any other type are kept without checking whether they are hidden.
                filtered.add(item);
            }

        }
        return filtered;
    }
}

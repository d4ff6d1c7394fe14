/*
 * The drawer's notification list, which also drives the "new notifications" mark in the main
 * activity. Once the view exists, the notifications stream is combined with a map of event cards
 * keyed by event id. Each emission regroups the list by event, swaps it into the adapter and works
 * out whether the newest notification is newer than the one last marked seen in preferences.
 * markAllSeen stores that newest id as seen. A refresh is requested when the view is created.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.adapters.NotificationsAdapter;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import timber.log.Timber;

/**
 * Right drawer: the notifications grouped by event. A tap opens what the notification is about.
 */
public class NotificationCenterFragment extends BaseAppFragment implements Injectable {

    /**
     * Preference key for the id that was newest when markAllSeen last ran.
     */
    private static final String LAST_SEEN_NOTIFICATION = "last_seen_notification";

    @InjectView(R.id.list) StickyListHeadersListView mListView;
    @InjectView(R.id.empty_text) View mEmptyView;

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @ForApplication @Inject SharedPreferences mAppPreferences;
    @AppId @Inject String mAppId;

    private NotificationsAdapter mAdapter;
    /**
     * Id of the first notification in the latest emission, or null when that emission was empty;
     * markAllSeen saves it.
     */
    private String mNewestId;

    /**
     * A story about a post opens the post thread, one about a photo opens the photo, in a modal
     * activity of the story's event.
     */
    public static Intent handleAbstractStoryClick(Context context, AbstractStory story, String appId) {
        // Any target that is not a post is treated as a photo.
        AbstractTimeLineContentEntry target = story.entry.target;
        BaseAppFragment fragment;
        if (target instanceof TimeLinePostContentEntry) {
            fragment = PostDetailsFragment.newInstance(target.id, false);
        } else {
            // The photo screen gets an id array holding only this target, and 0.
            fragment = PhotoDetailsFragment.newInstance(new String[]{target.id}, 0);
        }
        return ModalEventActivity.intent(context, appId, story.getEvent(), fragment);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_notification_center;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new NotificationsAdapter(getActivity(), getBaseActivity().getBriefcaseHelper());
        mListView.setAdapter(mAdapter);
        // The empty text follows the list, also when Clear empties it without new data.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mEmptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        mListView.setOnItemClickListener((parent, v, position, id) -> {
            Notification notification = mAdapter.getItem(position);
            // Only stories react to a tap; other notification types are ignored.
            if (notification instanceof AbstractStory) {
                startActivity(handleAbstractStoryClick(getActivity(), (AbstractStory) notification, mAppId));
            }
        });

        // concat starts the card stream with an empty map, so combineLatest can emit notifications
        // before any event data arrives. An error in the event stream ends just that stream, and
        // combineLatest keeps using the last card map.
        Observable<Map<String, EventCard>> eventCards = Observable.concat(
                Observable.just(Collections.<String, EventCard>emptyMap()),
                mReactiveDataFacade.getEventTuplesListUpdates()
                        .map(NotificationCenterFragment::toCardMap)
                        .onErrorResumeNext(Observable.<Map<String, EventCard>>empty()));

        // combineLatest fires when either side changes, so a new card map redraws the same
        // notifications. Results are observed on the main thread because the adapter and views are
        // touched.
        unsubscrubeOnDestroyView(
                Observable.combineLatest(mReactiveDataFacade.getNotifications(), eventCards, Pair::new)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(pair -> {
                                    mAdapter.swap(groupByEvent(pair.first), pair.second);
                                    onNotifications(pair.first);
                                },
                                ex -> Timber.e(ex, "notifications load error")));

        // This stream is subscribed only to trigger the update; the list itself is fed by
        // getNotifications above.
        unsubscrubeOnDestroyView(mReactiveDataFacade.updateNotifications().subscribe(RxUtils.nop()));
        // A login or logout changes the session: fetch that person's notifications.
        unsubscrubeOnDestroyView(RxUtils.getSharedPrefUpdateObservable(mAppPreferences, SocialProvider.SESSION)
                .subscribe(key -> mReactiveDataFacade.updateNotifications().subscribe(RxUtils.nop())));
    }

    /** The adapter gives each event one header: each event's notifications together, in order. */
    private static List<Notification> groupByEvent(List<Notification> notifications) {
        // LinkedHashMap keeps events in order of first appearance and each event's notifications
        // in input order. Example: A1, B1, A2 becomes A1, A2, B1.
        Map<String, List<Notification>> byEvent = new LinkedHashMap<>();
        for (Notification n : notifications) {
            // LinkedHashMap accepts a null key, so notifications without an event form a group of
            // their own.
            if (!byEvent.containsKey(n.getEvent())) {
                byEvent.put(n.getEvent(), new ArrayList<>());
            }
            byEvent.get(n.getEvent()).add(n);
        }
        List<Notification> grouped = new ArrayList<>();
        for (List<Notification> group : byEvent.values()) {
            grouped.addAll(group);
        }
        return grouped;
    }

    private static Map<String, EventCard> toCardMap(List<ReactiveDataFacade.EventCardTuple> tuples) {
        // Keyed by the event id in the tuple's first part; when an id repeats, the last card wins.
        Map<String, EventCard> map = new HashMap<>();
        for (ReactiveDataFacade.EventCardTuple tuple : tuples) {
            map.put(tuple.first.id, tuple.second);
        }
        return map;
    }

    private void onNotifications(List<Notification> notifications) {
        // Treats the first notification of the list as the newest.
        mNewestId = notifications.isEmpty() ? null : notifications.get(0).getId();
        // Ids are compared as strings, and the mark is set when lastSeen sorts before mNewestId.
        // Example: lastSeen "n05" and newest "n07" give compareTo < 0, so the mark is shown.
        String lastSeen = mAppPreferences.getString(LAST_SEEN_NOTIFICATION, "");
        // Only the main activity shows the mark; in any other host nothing is flagged.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setHasNewNotifications(
                    mNewestId != null && lastSeen.compareTo(mNewestId) < 0);
        }
    }

    /**
     * Remembers the newest notification as seen and drops the "new" mark.
     */
    public void markAllSeen() {
        // With no notifications received there is nothing to store, but the mark is still cleared.
        if (mNewestId != null) {
            mAppPreferences.edit().putString(LAST_SEEN_NOTIFICATION, mNewestId).apply();
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setHasNewNotifications(false);
        }
    }
}

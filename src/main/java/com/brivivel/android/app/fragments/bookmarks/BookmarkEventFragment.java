/*
 * Lists the events that hold bookmarks, each with its count of non-hidden bookmarkable briefcases,
 * plus one extra row for the app itself. The per-event counts come from the briefcase observable,
 * and for each new count map the app config and the event tuples are combined into one emission.
 * That emission rebuilds the adapter rows and the click handler. A pull-to-refresh pushes into the
 * updates subject, which starts a briefcase sync and also resubscribes the list pipeline after it
 * has failed.
 */
package com.brivivel.android.app.fragments.bookmarks;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.BookmarkEventsAdapter;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.briefcase.BookmarkableBriefcase;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.util.async.Async;

import timber.log.Timber;

public class BookmarkEventFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.empty) View mEmptyView;
    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.swipe_layout) SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.long_press_to_bookmark) TextView mLongPressToBookmark;
    private BookmarkEventsAdapter mEventCardAdapter;

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject @AppId String mAppId;
    @Inject AppMetadataHelper mAppMetadataHelper;

    /**
     * Each pull-to-refresh emits a null signal here; both the sync pipeline and the list
     * pipeline's retryWhen listen to it.
     */
    private PublishSubject<Object> updates = PublishSubject.create();

    @Override protected int getLayoutResource() {
        return R.layout.fragment_briefcase_events;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLongPressToBookmark.setText(Html.fromHtml(getString(R.string.long_press_to_bookmark)));

        // The adapter starts with an empty list and gets its rows later through swap.
        mEventCardAdapter = new BookmarkEventsAdapter(
                getBaseActivity(),
                new ArrayList<>(),
                Uri.fromFile(AppMetadataHelper.getFileForIcon(mAppId, getActivity())));
        mListView.setAdapter(mEventCardAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.setFooterDividersEnabled(true);
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.default_item_border)));
        final float scale = getResources().getDisplayMetrics().density;
        // Converts a 1dp divider to pixels with truncation: density 2.0 gives 2px, density 1.5
        // gives 1px.
        mListView.setDividerHeight((int)(1.0f * scale));
        mListView.setCacheColorHint(Color.WHITE);
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setSelector(R.drawable.list_selector_events_list);

        // On every data change this shows either the empty view or the swipe layout, so the swipe
        // layout is hidden whenever there are no rows.
        mEventCardAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mEventCardAdapter.getCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            updates.onNext(null);
        });
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green,
                R.color.appearance_yellow, R.color.appearance_red);


        /* Load and map an event to number of bookmarks */
        final BriefcaseHelper bh = getBaseActivity().getBriefcaseHelper();
        final Observable<List<Briefcase>> briefcasesObs = bh.getBriefcaseObservable();
        // Counts visible bookmarks per event id. For example, briefcases for events A, A and B
        // plus one hidden one for A give {A=2, B=1}. Events with no visible bookmarkable briefcase
        // get no key.
        final Observable<Map<String,Integer>> eventsMapObs = briefcasesObs.flatMap(l -> Observable.from(l)
                .ofType(BookmarkableBriefcase.class)
                .filter(b -> !b.isBriefcaseHidden())
                .groupBy(BookmarkableBriefcase::getEventId)
                .flatMap(o -> o.count().map(count -> Pair.create(o.getKey(), count)))
                .toMap(p -> p.first, p -> p.second));

        /* Config observable */
        Observable<AppConfigDetails> appConfigDetailsObservable =
                Async.start(
                    () -> {
                        // Builds the object graph for mAppId, extended with an activity module,
                        // and takes its HoustonProvider. Async.start runs this on the io
                        // scheduler, off the main thread.
                        final ObjectGraph appObjectGraph = BrivivelApplication.getApp(getActivity()).getObjectGraph(mAppId)
                                .plus(new BrivivelActivityModule(null));
                        return appObjectGraph.get(HoustonProvider.class);
                    },
                    Schedulers.io())
                .flatMap(HoustonProvider::getApplicationConfig)
                .map(appConfDetailsHouston -> (AppConfigDetails) appConfDetailsHouston.data);

        // switchMap drops the previous combination whenever a new count map arrives. combineLatest
        // emits only after both the config and the tuple list have emitted once, and again
        // whenever either one changes. Tuples are kept only if their event id is a key of the
        // count map and the attendee is checked in; a null anywhere in that chain counts as false.
        unsubscrubeOnDestroyView(
            eventsMapObs.switchMap(eventBookmarksCountMap ->
            Observable.combineLatest(
                appConfigDetailsObservable,

                mReactiveDataFacade.getEventTuplesListUpdates()
                .flatMap(tuples -> Observable.from(tuples)
                        .filter(tuple ->
                                eventBookmarksCountMap.keySet().contains(tuple.first.id) &&
                                Utils.<Boolean>nullSafe(() -> tuple.first.attendee.checkedIn, false))
                        .toList()),
                (a, b) -> Pair.create(eventBookmarksCountMap, Pair.create(a, b))))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(ex -> Utils.userError(getActivity(), ex, "Can not sync bookmarks", "briefcase sync error"))
            // After a failure the list loads again on the next pull-to-refresh, not at once.
            .retryWhen(failures -> failures.flatMap(failure -> updates.first()))
            .subscribe(
                    mapConfigListTriple -> {
                        // Stops the refresh spinner once fresh data has arrived.
                        mSwipeRefreshLayout.setRefreshing(false);

                        Map<String, Integer> eventBookmarksCountMap = mapConfigListTriple.first;
                        AppConfigDetails appConfigDetails = mapConfigListTriple.second.first;  // app config

                        List<ReactiveDataFacade.EventCardTuple> tuples = mapConfigListTriple.second.second;
                        List<BookmarkEventsAdapter.BookmarkedEvent> bookmarkedEvents = new ArrayList<>(tuples.size());

                        for (ReactiveDataFacade.EventCardTuple tuple : tuples) {
                            EventCard ec = tuple.second;
                            // The tuple filter upstream kept only ids that are keys of this map,
                            // so the lookup returns a count to unbox.
                            int eventBookmarkCount = eventBookmarksCountMap.get(tuple.first.id);
                            bookmarkedEvents.add(
                                    new BookmarkEventsAdapter.BookmarkedEvent(Utils.nullSafe(() -> ec.icon.origin.cropUrl), ec.name, eventBookmarkCount));
                        }

                        // Bookmarks stored under the app's own id become one extra row. It is
                        // appended after all event rows, so its position equals tuples.size().
                        if (eventBookmarksCountMap.containsKey(mAppId)) {
                            // special case for bookmarks of the app itself
                            int eventBookmarkCount = eventBookmarksCountMap.get(mAppId);
                            String appName = mAppMetadataHelper.getApplicationName();
                            BookmarkEventsAdapter.BookmarkedEvent bookmarkedApp =
                                    new BookmarkEventsAdapter.BookmarkedEvent("APP_ICOIN", appName, eventBookmarkCount);
                            bookmarkedEvents.add(bookmarkedApp); // a bit hacky
                        }

                        mEventCardAdapter.swap(bookmarkedEvents);

                        // handle list clicks
                        mListView.setOnItemClickListener((parent, view1, position, id) -> {
                            // Positions past the event rows, which is the app row, pass a null
                            // event id to BookmarksFragment.
                            String eventId =
                                    position >= tuples.size()
                                            ? null
                                            // pick from event cards first
                                            : tuples.get(position).first.id;

                            getBaseActivity().switchContent(BookmarksFragment.newInstance(mAppId, eventId));
                        });
                    }));

        // handle updates
        unsubscrubeOnDestroyView(
                updates
                        .switchMap(any -> bh
                                .sync()
                                .observeOn(AndroidSchedulers.mainThread())
                                .finallyDo(() -> {
                                    // finallyDo stops the spinner whether the sync completes or
                                    // fails, and also when switchMap drops it because a newer
                                    // refresh has started.
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }))
                        .doOnError(ex -> Utils.userError(getActivity(), ex, "Can not update bookmarks", "Briefcases sync error"))
                        // retry resubscribes to the subject after a failed sync, so the next
                        // pull-to-refresh syncs again.
                        .retry()
                        .subscribe( ok ->
                            Timber.d("breifcases synced")
                        ));
    }

    @Override
    public String getTitle(Context context) {
        return "Bookmarks";
    }

    public static BookmarkEventFragment newInstance() {
        return new BookmarkEventFragment();
    }
}

/*
 * Shows the event list by combining event tuples from ReactiveDataFacade with the latest search
 * query. It drops hidden events, filters by the query, groups the rest with DataUtils.sortEvents
 * and renders a MergeAdapter of separator headers and per-group card adapters. The combined stream
 * is built once in onCreate and outlives the view. Each onViewCreated sets up the list
 * subscription, the app-config banner and swipe-to-refresh. The options-menu search widget feeds
 * the query subject, and tapping a card opens EventCardFragment for that event.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.EventCardAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.HeaderView;
import com.brivivel.android.app.widget.SearchWidget;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class EventsListFragment extends BaseAppFragment implements Injectable {

    private static final String TAG = EventsListFragment.class.getSimpleName();

    @InjectView(R.id.list) ListView list;
    @InjectView(R.id.banner) HeaderView mHeaderView;
    @InjectView(R.id.loading_events_container) View mLoadingEventsContainer;
    @InjectView(R.id.no_events_container) View mNoEventsContainer;
    @InjectView(R.id.swipe_layout) SwipeRefreshLayout mSwipeRefreshLayout;

    @Inject HoustonProvider mHoustonProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;

    /**
     * Emits (tuples, query) pairs on the main thread. It is built in onCreate, so a recreated view
     * subscribes again to the same cached stream.
     */
    private Observable<Pair<List<EventCardTuple>, String>> mPairObservable;

    public static EventsListFragment newInstance() {
        return new EventsListFragment();
    }

    /**
     * Seeded with an empty string so combineLatest can emit as soon as the first tuples arrive,
     * before any query is typed. In showEvents, null and "" both mean no filter.
     */
    private final BehaviorSubject<String> mQuerySubject = BehaviorSubject.create("");
    public final Observable<String> searchObs = mQuerySubject.asObservable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Triggers a fetch of event tuples when the fragment is created. The results reach the
        // screen through getEventTuplesListUpdates, not through this subscriber.
        unsubscrubeOnDestroy(mReactiveDataFacade.updateEventTuplesList()
                .subscribe(EventsListFragment::onEventsUpdated,
                        EventsListFragment::onEventsUpdateError));

        // combineLatest emits again whenever either side changes, so typing re-filters the last
        // tuple list without a new fetch. cache shares one upstream subscription and replays the
        // emitted pairs to later subscribers.
        mPairObservable = Observable.combineLatest(
                mReactiveDataFacade.getEventTuplesListUpdates(),
                searchObs,
                Pair::new).observeOn(AndroidSchedulers.mainThread()).cache(1);
    }

    private static void onEventsUpdated(List ok) {
        /*only for fresh data form server*/
    }

    /**
     * In RxJava 1 a subscribe with no error handler rethrows failures as
     * OnErrorNotImplementedException, so this empty handler is what absorbs fetch errors.
     */
    private static void onEventsUpdateError(Throwable ex) {
        /*important - keep onError to mute crash*/
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_events;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clears any query left from a previous view, so the list starts unfiltered.
        mQuerySubject.onNext(null);

        unsubscrubeOnDestroyView(mHoustonProvider.getApplicationConfig()
                .subscribe(this::onAppConfigLoaded));

        unsubscrubeOnDestroyView(mPairObservable
                .subscribe(this::showEvents, this::onEventsLoadError));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                mHoustonProvider.refresh();
                // materialize turns values, errors and completion into plain notifications. The
                // spinner therefore stops on the first outcome of any kind, including a failed
                // refresh, and the error never reaches an unhandled onError.
                mReactiveDataFacade.updateEventTuplesList()
                        .materialize()
                        .subscribe(new Action1() {
                            @Override public void call(Object o) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
            }
        });

        mSwipeRefreshLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);
    }

    /**
     * Any failure here, such as conf.data not being an AppConfigDetails or an exception inside
     * setApperence, falls back to the placeholder banner.
     */
    private void onAppConfigLoaded(AppStageConfig conf) {
        try {
            AppConfigDetails appConfigDetails = (AppConfigDetails)conf.data;
            Timber.d("appConfigDetails.appearance: " + appConfigDetails.appearance);
            mHeaderView.setVisibility(View.VISIBLE);
            mHeaderView.setApperence(appConfigDetails.appearance, true);
        } catch (Exception e) {
            Timber.e(e, "ERROR");
            // show placeholder instead of the banner
            mHeaderView.showPlaceholder();
        }
    }

    private void showEvents(Pair dataWithSearch) {
        List<EventCardTuple> tuples = new ArrayList<EventCardTuple>((Collection)dataWithSearch.first);
        List<EventCardTuple> sortedTuples = new ArrayList<EventCardTuple>();

        for (EventCardTuple tuple : tuples) {
            Event event = tuple.first;
            // An event is dropped if it is flagged hidden. It is also dropped if it was not
            // attended and its visibility is set but empty or "hidden". For example, visibility
            // "hidden" with attended true is kept, and a null visibility never hides an event on
            // its own.
            if ((event.hidden != null && event.hidden.status)
                    || (tuple.second.visibility != null
                    && !tuple.first.attended
                    && (TextUtils.isEmpty(tuple.second.visibility)
                    || (tuple.second.visibility.equals("hidden"))))) {
                continue;
            }
            sortedTuples.add(tuple);
        }

        List<EventCardTuple> searchResultTuples = new ArrayList<EventCardTuple>();

        if (TextUtils.isEmpty((String)dataWithSearch.second)) searchResultTuples.addAll(sortedTuples);
        else {
            // Matching is a case-insensitive substring test, so the query "Park" matches a venue
            // of "Central Park".
            String searchQuery = ((String)dataWithSearch.second).toLowerCase();
            for (EventCardTuple tuple : sortedTuples) {
                // Each field is lowercased through Utils.nullSafe, and an empty or null result is
                // skipped by the isEmpty checks below.
                String name = Utils.nullSafe(() -> tuple.second.name.toLowerCase());
                String venue = Utils.nullSafe(() -> tuple.second.venue.toLowerCase());
                String address = Utils.nullSafe(() -> tuple.second.address.toLowerCase());
                String about = Utils.nullSafe(() -> tuple.second.about.toLowerCase());

                if ((!TextUtils.isEmpty(name) && (name.contains(searchQuery)))
                        || (!TextUtils.isEmpty(venue) && (venue.contains(searchQuery)))
                        || (!TextUtils.isEmpty(address) && (address.contains(searchQuery)))
                        || (!TextUtils.isEmpty(about) && (about.contains(searchQuery)))) {
                    searchResultTuples.add(tuple);
                }
            }
        }

        // groups gives the section order, and data maps each group title to its tuples.
        DataUtils.SortedData<EventCardTuple> data = DataUtils.sortEvents(getActivity(), searchResultTuples);

        final MergeAdapter mergeAdapter = new MergeAdapter();
        for (String title : data.groups) {
            // Separators are added as disabled items, so clicks land only on event rows.
            mergeAdapter.addView(getSeparator(title), false);
            mergeAdapter.addAdapter(
                    new EventCardAdapter(getActivity(), data.data.get(title)));
        }
        list.setAdapter(mergeAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
                    // Positions count separators too. If the first group holds two events,
                    // position 0 is its header and positions 1 and 2 are its cards; getItem
                    // returns the tuple for a card row.
                    EventCardTuple tuple = (EventCardTuple) mergeAdapter.getItem(position);
                    BaseFragment f = EventCardFragment.newInstance(tuple.first.id);
                    getBaseActivity().switchContent(f);
                }
        );

        // getCount includes separators as well as cards, so zero means sortEvents produced no
        // groups. The loading view is hidden on every emission that reaches here.
        if (mergeAdapter.getCount()==0) {
            mNoEventsContainer.setVisibility(View.VISIBLE);
            mLoadingEventsContainer.setVisibility(View.GONE);
        } else {
            mNoEventsContainer.setVisibility(View.GONE);
            mLoadingEventsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * An error ends this subscription, so no later query or data change reaches the list through
     * it.
     */
    private void onEventsLoadError(Throwable ex) {
        mNoEventsContainer.setVisibility(View.VISIBLE);
        Log.e(TAG, "ERROR", ex);
    }

    private View getSeparator(String text) {
        TextView textView = (TextView) LayoutInflater.from(getActivity())
                .inflate(R.layout.events_separator, null);
        textView.setText(text);
        return textView;
    }

    @Override
    public String getTitle(Context context) {
        return "Events";
    }

    @Override
    public boolean isNotificationMenuVisible() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Timber.d("onCreateOptionsMenu");
        inflater.inflate(R.menu.search, menu);
        SearchWidget searchWidget = SearchWidget.from(getActivity(), menu);
        searchWidget.setVisible(true);

        // Each time the menu is rebuilt, the query is reset so the list starts unfiltered.
        mQuerySubject.onNext(null);

        searchWidget.setOnSearchQuerryChangedListener(new SearchWidget.OnSearchQuerryChangedListener() {
            @Override
            public void onSearchQuerryChanged(String searchQuerry) {
                // Every text change pushes the raw query, and combineLatest then runs showEvents
                // again on the last tuple list.
                mQuerySubject.onNext(searchQuerry);
            }

            @Override
            public void onSearchClosed() {
                // Closing search pushes null, which showEvents treats as no query, so every
                // visible event is shown.
                mQuerySubject.onNext(null);
            }
        });
    }

}

/*
 * Runs a live search over the event's content and shows the matches as one sectioned list. Each
 * query from the inherited searchObs stream goes through search(), which reads the current app
 * config once and visits its item-bearing features in priority order. Each feature's items are
 * kept by a case-insensitive substring match and wrapped in that feature's adapter, and matching
 * attendees follow in a "People" section. Non-empty sections are joined into one MergeAdapter,
 * each under a title view. Clicks, whether on list rows or inside an adapter, go through
 * handleObjectClick to open the item's detail fragment.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.adapters.TracksAdapter;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.adapters.guide.AboutAdapter;
import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.SearchableFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.SearchableItem;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Both injected fields must be set before onViewCreated runs, since search() reads them inside its
 * adapter factories.
 */
public class SearchFragment extends SearchableFragment implements Injectable {

    /**
     * Passed to every adapter except AboutAdapter and TracksAdapter.
     */
    @AppStageId
    @Inject String mAppStageId;
    /**
     * Source of the attendee snapshot searched for the "People" section.
     */
    @Inject ReactiveDataFacade mReactiveDataFacade;

    /**
     * Holds either the latest MergeAdapter or null after an empty query.
     */
    @InjectView(R.id.list) ListView mListView;

    /**
     * The layout must contain R.id.list for mListView and the item-click binding to resolve.
     */
    @Override protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // switchMap drops any search still running when a new query arrives, so an older, slower
        // result can never replace a newer one. An empty query emits null, and setAdapter(null)
        // clears the list. The query is lowercased once here because match() expects it already
        // lowercase. A failed search is told and gives no list, so later queries still search.
        Observable<MergeAdapter> adapterObservable = searchObs
                .switchMap(query -> TextUtils.isEmpty(query)
                                    ? Observable.just(null)
                                    : search(query.toLowerCase())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .doOnError(e -> Utils.userError(getActivity(), e, "Fail", "Fail"))
                                            .onErrorResumeNext(Observable.<MergeAdapter>empty())
                )
                .observeOn(AndroidSchedulers.mainThread());

        // The subscription is released with the view, so no result is set on a destroyed list.
        // This error handler only runs if the outer stream itself fails, because errors from each
        // search() call are swallowed inside switchMap.
        unsubscrubeOnDestroyView(
                adapterObservable.subscribe(
                        mListView::setAdapter,
                        e -> Utils.userError(getActivity(), e,
                                "Fail", "Fail")
                ));

    }

    /**
     * Expands the search action view whenever the menu is prepared, so the search field is open as
     * soon as this screen shows.
     */
    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));
    }

    /**
     * Both sides are lowercased, because the caller lowercases the query once. Null strings are
     * skipped, and an item with no searchBy strings never matches. Example: query "ann" with
     * searchBy ["Anna Lee", null] gives "anna lee".contains("ann"), so true. The loop does not
     * stop at the first hit, but the result is the same.
     */
    private static boolean match(String query, SearchableItem item) {
        boolean contains = false;
        for (String s : item.searchBy())
            if (s != null && s.toLowerCase().contains(query))
                contains = true;
        return contains;
    }

    /**
     * Gives no section when the feature's item list is null. Otherwise toList emits exactly one
     * list, even an empty one, so an adapter is still built for zero matches and only dropped
     * later by the isEmpty check in search(). The section title is the feature's name field.
     */
    private static <I extends SearchableItem> Observable<Pair<String, BaseAdapter>> getAdaptersForFeature(Feature feature, HasItems<I> hasItems, Func1<List<I>, ImmutableListCustomViewAdapter> adapterFunc, String query, BaseActivity baseActivity) {
        String name = feature.name;
        List<I> items = hasItems.getItems();
        return items == null
                ? Observable.empty()
                : Observable.from(items)
                .filter(i -> match(query, i))
                .toList()
                .map(p -> {
                    ImmutableListCustomViewAdapter adapter = adapterFunc.call(p);
                    // Clicks handled inside the adapter take the same route as list-row clicks in
                    // onItemClick.
                    adapter.setOnItemClickListener(o ->
                            handleObjectClick(o, baseActivity)
                    );
                    return Pair.create(name, (BaseAdapter)adapter);
                });
    }

    /**
     * Emits one MergeAdapter and then completes, only after both the feature sections and the
     * People section are done.
     */
    protected Observable<MergeAdapter> search(String query) {
        Context ctx = getBaseActivity();

        // first() takes only the current config, so a search never follows later config updates.
        // Matching then runs on the computation scheduler.
        Observable<Pair<String, BaseAdapter>> houstonItems =
                getBaseActivity().getHoustonProvider().getApplicationConfig().first()
                        .observeOn(Schedulers.computation())
                        .flatMap(stageConfig -> {
                            // Sorting a copy leaves the config's own feature list in its order. A
                            // null feature list gives no feature sections.
                            ArrayList<Feature> result = stageConfig.data.features != null ? new ArrayList<>(stageConfig.data.features) : new ArrayList<Feature>();
                            Collections.sort(result, new DataUtils.PriorityComparator());
                            return Observable.from(result);
                        })
                        .filter(f -> f instanceof HasItems)
                        .flatMap(feature -> {
                            Observable<Pair<String,BaseAdapter>> result;
                            // Each known feature type is paired with its adapter. A HasItems
                            // feature matching none of these branches adds no section.
                            if (feature instanceof SpeakersFeature) {
                                SpeakersFeature speakersFeature = (SpeakersFeature)feature;
                                result = getAdaptersForFeature(speakersFeature, speakersFeature, l -> new SpeakersAdapter(ctx, l, getBaseActivity().getHelperRepository(), mAppStageId), query, getBaseActivity());
                            } else if (feature instanceof SponsorsFeature) {
                                SponsorsFeature sponsorsFeature = (SponsorsFeature)feature;
                                result = getAdaptersForFeature(sponsorsFeature, sponsorsFeature, l -> new SponsorsAdapter(ctx, l, getBaseActivity().getHelperRepository(), mAppStageId), query, getBaseActivity());
                            } else if (feature instanceof ExhibitorsFeature) {
                                ExhibitorsFeature exhibitorsFeature = (ExhibitorsFeature)feature;
                                result = getAdaptersForFeature(exhibitorsFeature, exhibitorsFeature, l -> new ExhibitorsAdapter(ctx, l, getBaseActivity().getHelperRepository(), mAppStageId), query, getBaseActivity());
                            } else if (feature instanceof AboutFeature) {
                                AboutFeature aboutFeature = (AboutFeature)feature;
                                result = getAdaptersForFeature(aboutFeature, aboutFeature, l -> new AboutAdapter(ctx, l), query, getBaseActivity());
                            } else if (feature instanceof MapFeature) {
                                MapFeature mapFeature = (MapFeature)feature;
                                result = getAdaptersForFeature(mapFeature, mapFeature, l -> new PlacesAdapter(ctx, l, getBaseActivity().getHelperRepository(), mAppStageId), query, getBaseActivity());
                            } else if (feature instanceof ScheduleFeature) {
                                ScheduleFeature scheduleFeature = (ScheduleFeature)feature;
                                // Schedule search runs over the bookmarkable sessions rather than
                                // the feature's own getItems().
                                HasItems<Session> hi = new HasItems<Session>() {
                                    @Override public List getItems() {
                                        return scheduleFeature.getBookmarkableItems();
                                    }
                                };
                                result = getAdaptersForFeature(scheduleFeature, hi, l -> new SessionsAdapter(ctx, l, mAppStageId, SessionsAdapter.Mode.SESSIONS_IN_SPEAKER, getBaseActivity().getHelperRepository()), query, getBaseActivity());

                                //noinspection ConstantConditions
                                if (Utils.nullSafe(() -> scheduleFeature.settings.multiTrack, false)) {
                                    HasItems<Track> ht = new HasItems<Track>() {
                                        @Override public List getItems() {
                                            return scheduleFeature.tracks;
                                        }
                                    };
                                    result = result.concatWith(getAdaptersForFeature(scheduleFeature, ht, l -> new TracksAdapter(ctx, l), query, getBaseActivity()));
                                }
                            } else {
                                result = Observable.empty();
                            }
                            return result;
                        })
                        .filter(RxUtils.notNull);

        // Takes the first attendee emission, flattens it into single attendees and filters them.
        // This always yields one "People" pair, even with no matches, and that pair is dropped
        // below if its adapter is empty.
        Observable<Pair<String, BaseAdapter>> socialItems =
                mReactiveDataFacade.getAttendeeAllUpdates()
                        .first()
                        .lift(RxUtils.flatten())
                        .filter(a -> match(query, a))
                        .toList()
                        .map(l -> {
                            AttendeeAdapter attendeeAdapter = new AttendeeAdapter(getActivity(), l, getBaseActivity().getHelperRepository(), mAppStageId);
                            attendeeAdapter.setOnItemClickListener(o ->
                                            handleObjectClick(o, getBaseActivity())
                            );
                            return Pair.create("People",(BaseAdapter)attendeeAdapter);
                        });

        // concatWith puts People after every feature section. Example: 2 matching speakers, no
        // sponsors and 1 attendee give the speakers title, 2 rows, the "People" title and 1 row,
        // which is 5 positions. The empty sponsors adapter adds no title.
        return houstonItems.concatWith(socialItems)
                .toList()
                .map(l -> {
                    // this is what we will actually return
                    MergeAdapter adapter = new MergeAdapter();
                    for (Pair<String, BaseAdapter> pair : l) {
                        if (!pair.second.isEmpty()) {
                            adapter.addView(generateTitle(pair.first));
                            adapter.addAdapter(pair.second);
                        }
                    }
                    return adapter;
                });
    }

    /**
     * The position is resolved through the current adapter, which is the MergeAdapter, down to the
     * row's own item.
     */
    @OnItemClick(R.id.list) protected void onItemClick(int position) {
        Object item = mListView.getAdapter().getItem(position);
        handleObjectClick(item, getBaseActivity());
    }

    /**
     * Items with no detail fragment are ignored, so the click does nothing.
     */
    private static void handleObjectClick(Object item, BaseActivity baseActivity) {
        BaseAppFragment fragment = Utils.getItemDetailsFragment(item);
        if (fragment != null) {
            baseActivity.switchContent(fragment);
        }
    }
}

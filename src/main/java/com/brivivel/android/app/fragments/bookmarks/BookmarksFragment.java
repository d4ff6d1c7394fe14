/*
 * Shows the user's bookmarked items in one list, grouped by feature. The fragment combines the app
 * config, the attendee list and the set of visible bookmark ids. Once all three have emitted, and
 * again whenever any of them emits, it rebuilds a merged adapter. That adapter holds a title row
 * and an item adapter for each feature that has at least one bookmarked item. Attendees are
 * wrapped in a synthetic "People" feature so they pass through the same filtering as the config
 * features. Tapping an item opens its details in a modal activity, using the app and event ids
 * taken from the fragment arguments.
 */
package com.brivivel.android.app.fragments.bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.briefcase.BookmarkableBriefcase;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class BookmarksFragment extends BaseAppFragment {
    
    /**
     * Argument keys, written by newInstance and read back in onCreate.
     */
    private static final String APP_ID  = "appId";
    private static final String EVENT_ID = "eventId";
    
    @Inject HelperRepository    mHelperRepository;
    @Inject ReactiveDataFacade  mReactiveDataFacade;
    @Inject HoustonProvider mHoustonProvider;
    @Inject AppMetadataHelper   mAppMetadataHelper;
    
    /**
     * Filled by the object graph built in onCreate; mEventId may be null, which onViewCreated
     * checks before loading attendees.
     */
    @AppStageId @Inject String  mAppStageId;
    @EventId @Inject String     mEventId;
    
    @InjectView(R.id.list)                  ListView mListView;
    @InjectView(R.id.long_press_to_bookmark)    TextView mLongPressToBookmark;
    @InjectView(R.id.empty)  View mEmptyView;

    /**
     * Copies of the fragment arguments, used to pick the app's object graph and passed on to
     * ModalEventActivity; they are separate from the injected fields.
     */
    private String appId;
    private String eventId;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_bookmarks;
    }
    

    public static BookmarksFragment newInstance(final String appId, final String eventId) {
        final BookmarksFragment bookmarksFragment = new BookmarksFragment();
        final Bundle b = new Bundle();
        b.putString(EVENT_ID, eventId);
        b.putString(APP_ID, appId);

        bookmarksFragment.setArguments(b);
        return bookmarksFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() returns null for a fragment created without a Bundle, so these reads
        // assume the fragment was built through newInstance.
        appId = getArguments().getString(APP_ID);
        eventId = getArguments().getString(EVENT_ID);

        // The per-app graph is extended with an activity module bound to eventId; injection has to
        // finish here, before onViewCreated reads any injected field.
        ObjectGraph objectGraph = BrivivelApplication.getApp(getActivity())
                .getObjectGraph(appId)
                .plus(new BrivivelActivityModule(eventId));
        objectGraph.inject(this);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLongPressToBookmark.setText(Html.fromHtml(getString(R.string.long_press_to_bookmark)));


        final Observable<List<Attendee>> attendeeObservable;
        // With no event id on a non-single app, one empty attendee list is emitted, so the People
        // section never gets items; otherwise attendees come from the facade's update stream.
        if (mEventId == null && !mAppMetadataHelper.isSingle()) {
            attendeeObservable = Observable.just(Collections.<Attendee>emptyList());
        } else {
            attendeeObservable = mReactiveDataFacade.getAttendeeAllUpdates();
        }

        // Each briefcase emission is reduced to the ids of bookmarkable entries whose hidden flag
        // is present with status false; entries with a null hidden flag are dropped too. The
        // HashSet gives fast contains checks in the later filters.
        final Observable<Set<String>> briefcaseIds = getBaseActivity()
                .getBriefcaseHelper()
                .getBriefcaseObservable()
                .flatMap(list -> Observable.from(list)
                        .ofType(BookmarkableBriefcase.class)
                        .filter(b -> b.hidden != null && !b.hidden.status)
                        .map(BookmarkableBriefcase::getId)
                        .toList()
                        .map(HashSet::new));

        mListView.setEmptyView(mEmptyView);

        // combineLatest waits for at least one value from each source before emitting a bundle.
        // Observing on the main thread is required because fillContent changes views. The
        // subscription is handed over so it ends when the view is destroyed.
        unsubscrubeOnDestroyView(
                Observable.combineLatest(
                        mHoustonProvider.getApplicationConfig(),
                        attendeeObservable,
                        briefcaseIds,
                        BookmarksDataBundle::new
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            bundle -> fillContent(bundle.config.data, bundle.people, bundle.briefcaseIds)
                        )
        );
    }
    
    private <T extends Feature & BookmarkableFeature> void  fillContent(
            final ConfigDetails configDetails,
            List<Attendee> people,
            final Set<String> briefcaseIds) {

        final List<T> features = getBookmarkedFeatures(configDetails, people, briefcaseIds);

        final MergeAdapter mergeAdapter = new MergeAdapter();

        // Sections follow the order of the config features, with People always last because it is
        // appended after them.
        for (T feature : features) {
            // put in the header: title for every section
            mergeAdapter.addView(generateTitle(feature.name));

            // put in the adapters with bookmarked items for every feature
            final AbstractCustomViewAdapter baseAdapter = getAdapterFor(feature, briefcaseIds);

            // getAdapterFor returns null for a bookmarkable feature type it has no branch for; its
            // title row is already added above either way.
            Utils.nullSafe(() -> {
                baseAdapter.setOnItemClickListener(this::handleItemClick);
                mergeAdapter.addAdapter(baseAdapter);
            });
        }

        mListView.setAdapter(mergeAdapter);
        // getCount includes the title rows, so it is zero only when no feature had any bookmarked
        // item; the visibility of the list and empty view is also set here directly.
        if (mergeAdapter.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    private void handleItemClick(Object clickedItem){
        // A null result means the clicked item has no details screen, and the click is ignored.
        BaseAppFragment details = Utils.getItemDetailsFragment(clickedItem);

        if (details != null) {
            startActivity(ModalEventActivity.intent(getActivity(), appId, eventId, details));
        }
    }

    @Override
    protected View generateTitle(String title) {
        // Inflated with the list as parent so its layout params resolve, but not attached, because
        // the MergeAdapter places the view.
        final TextView tv = (TextView) getBaseActivity().getLayoutInflater().inflate(R.layout.title_text_view, mListView, false);
        tv.setText(title);

        return tv;
    }

    /**
     * Gathering list of features what contain any bookmarks.
     */
    private <T extends Feature & BookmarkableFeature<?>> List<T> getBookmarkedFeatures(
        final ConfigDetails configDetails,
        List<Attendee> people,
        final Set<String> briefcaseIds) {

        // The config list is copied so that appending the synthetic feature does not change it;
        // missing features count as an empty list.
        final List<Feature> allFeatures;
        if (configDetails.features != null) {
            allFeatures = new ArrayList<>(configDetails.features);
        } else {
            allFeatures = new ArrayList<>();
        }

        allFeatures.add(new FakeAttnedeeFeature(people));

        final List<T> resultFeaures = new ArrayList<>();
        for (Feature feature : allFeatures) {

            if (feature instanceof BookmarkableFeature) {
                final T bookmarkableFeature = (T) feature;
                // Features whose item list is null are skipped entirely.
                final List<? extends Identifiable> items = bookmarkableFeature.getBookmarkableItems();

                if (items != null) {
                    // The ids are gathered with a blocking single over a list-backed Observable,
                    // which completes synchronously.
                    final Set<String> itemIds = new HashSet<>(
                            Observable.from(items)
                                .map(Identifiable::getId)
                                .toList()
                                .toBlocking().single()
                    );


                    // isEmpty is true when no bookmark id matches any item of this feature.
                    // Example: item ids {a, b} with bookmarks {c} gives true, so the feature is
                    // skipped; with bookmarks {b, c} it gives false, so the feature is kept.
                    final boolean isEmpty = Observable.from(briefcaseIds)
                            .filter(itemIds::contains)
                            .isEmpty()
                            .toBlocking()
                            .single();

                    if (!isEmpty) {
                        resultFeaures.add(bookmarkableFeature);
                    }
                }
            }
        }

        return resultFeaures;
    }


    
    @SuppressWarnings("unchecked")
    private AbstractCustomViewAdapter getAdapterFor(
            final BookmarkableFeature feature,
            final Set<String> briefcaseIds) {

        final List<? extends Identifiable> items = feature.getBookmarkableItems();
        // The filter lambda keeps only the items whose id appears in briefcaseIds, so each adapter
        // shows just the bookmarked items of its feature.
        final List<? extends Identifiable> filtered = RxUtils.traverse(items, observable ->
                observable
                        .filter(it -> briefcaseIds.contains(it.getId())));


        ImmutableListCustomViewAdapter adapter = null;

        // The feature's runtime type picks the adapter; the first matching branch wins, and the
        // unchecked cast relies on each feature returning items of the matching model class.
        if (feature instanceof SponsorsFeature) {
            final List<Sponsor> sponsors = (List<Sponsor>) filtered;
            adapter = new SponsorsAdapter(getBaseActivity(), sponsors, mHelperRepository, mAppStageId);
        } else if (feature instanceof SpeakersFeature) {
            final List<Speaker> speakers = (List<Speaker>) filtered;
            adapter = new SpeakersAdapter(getBaseActivity(), speakers, mHelperRepository, mAppStageId);
        } else if (feature instanceof ExhibitorsFeature) {
            final List<Exhibitor> exhibitors = (List<Exhibitor>) filtered;
            adapter = new ExhibitorsAdapter(getBaseActivity(), exhibitors, mHelperRepository, mAppStageId);
        } else if (feature instanceof ScheduleFeature) {
            final List<Session> sessions = (List<Session>) filtered;
            adapter = new SessionsAdapter(getActivity(),
                    sessions,
                    mAppStageId,
                    SessionsAdapter.Mode.SCHEDULE_FEATURE,
                    mHelperRepository);
            // Session clicks go to the same handler that fillContent assigns to every non-null
            // adapter.
            adapter.setOnItemClickListener(this::handleItemClick);
        } else if (feature instanceof MapFeature) {
            final List<Place> places = (List<Place>) filtered;
            adapter = new PlacesAdapter(getActivity(), places, mHelperRepository, mAppStageId);
        }else if(feature instanceof FakeAttnedeeFeature){
            // The attendee adapter is built without data and filled through swap, unlike the other
            // adapters, which take their list in the constructor.
            final List<Attendee> attendees = (List<Attendee>)filtered;
            final AttendeeAdapter attendeeAdapter= new AttendeeAdapter(getActivity(),mHelperRepository, mAppStageId);
            attendeeAdapter.swap(attendees);
            adapter = attendeeAdapter;
        }

        return adapter;
    }


    @Override
    public String getTitle(Context context) {
        return "Bookmarks";
    }
    
    
    /**
     * A feature built at runtime rather than read from the config: it holds the current attendee
     * list under the name "People". This lets attendees go through the same bookmark check and
     * section header as the other features, and getAdapterFor matches it by its type.
     */
    private static class FakeAttnedeeFeature extends Feature implements BookmarkableFeature<Attendee> {

        public List<Attendee> attendees;


        private FakeAttnedeeFeature(List<Attendee> attendees) {
            // The list is stored as given; it comes from the attendee stream or is the empty list
            // chosen in onViewCreated.
            this.attendees = attendees;

            name = "People";
        }

        @Override
        public List<Attendee> getBookmarkableItems() {
            return attendees;
        }
    }

    /**
     * Holds one combined emission of config, attendees and bookmark ids; the subscriber in
     * onViewCreated reads its private fields directly, which the enclosing class is allowed to do.
     */
    static class BookmarksDataBundle {
        private final AppStageConfig config;
        private final List<Attendee> people;
        private final Set<String> briefcaseIds;

        public BookmarksDataBundle(AppStageConfig config, List<Attendee> people, Set<String> briefcaseIds) {
            this.config = config;
            this.people = people;
            this.briefcaseIds = briefcaseIds;
        }
    }
}

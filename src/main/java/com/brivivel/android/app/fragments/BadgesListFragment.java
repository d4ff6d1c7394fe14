/*
 * Shows the user's badges in a pull-to-refresh list, each with a count of attended events for that
 * badge. The counts come from one pass over the first event list, built and cached in onCreate. On
 * every resume they are combined with the live badge list, the adapter is rebuilt, and a badge
 * update is requested. A tap either reports the badge id to the target fragment given to
 * newInsance and closes this screen, or opens that badge's settings when no listener target is
 * set. The add button opens settings for a new badge, seeded with data from setInitialData if it
 * was given.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.BadgesAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class BadgesListFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.list)
    ListView list;
    @InjectView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    private ProfileDataBundle initialData = null;

    public interface BadgeSelectListener {
        public void onBadgeSelected(String badgeId);
    }

    private Observable<Map<String, Integer>> mBadgeEventCountMapObservable;

    /**
     * Stores the listener as the target fragment instead of a field, so onResume reads it back
     * through getTargetFragment and checks that it implements BadgeSelectListener before using it.
     */
    public static <T extends Fragment & BadgeSelectListener> BadgesListFragment newInsance(T badgeSelectListener) {
        BadgesListFragment badgesListFragment = new BadgesListFragment();
        badgesListFragment.setTargetFragment(badgeSelectListener, 42);
        return badgesListFragment;
    }

    /**
     * Passes null, so no target is set and a tap opens the badge's settings instead of reporting
     * back.
     */
    public static BadgesListFragment newInsance() {
        return newInsance(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes only the first event list, flattens it into single events, keeps the attended ones
        // and counts them per attendee badge id. For example, two attended events under badge A
        // and one under B give {A=2, B=1}, and badges with no attended event get no key. cache()
        // makes each later subscription, one per resume, replay this map instead of recomputing
        // it.
        mBadgeEventCountMapObservable = mReactiveDataFacade.getEventListUpdates()
                .first()
                .map(listWrapper -> listWrapper.items)
                .lift(new FlattenOperator<>())
                .filter(mEvent -> mEvent.attended)
                .groupBy(mEvent -> mEvent.attendee.badge.id)
                .flatMap(groupedObs -> groupedObs.count().map(count -> Pair.create(groupedObs.getKey(), count)))
                .toMap(pair -> pair.first, pair -> pair.second)
                .cache();

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // materialize turns errors and completion into ordinary notifications, so first()
            // takes whichever comes first and the spinner stops even when the refresh fails.
            mReactiveDataFacade.updateMyBadges()
                    .observeOn(AndroidSchedulers.mainThread())
                    .materialize()
                    .first()
                    .subscribe(any -> mSwipeRefreshLayout.setRefreshing(false));
        });
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);
    }

    @Override
    public void onResume() {
        super.onResume();

        // combineLatest emits only once both sources have emitted. After that, every new badge
        // list rebuilds the adapter with the cached counts, until the screen pauses.
        unsubscrubeOnPause(Observable.combineLatest(mReactiveDataFacade.getMyBadgesUpdates(),
                mBadgeEventCountMapObservable, Pair::new)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((pair) -> {
                            final List<Badge> badges = pair.first;
                            final Map<String, Integer> badgesEventsCountMap = pair.second;
                            // A new adapter is built for each emission, and the click handlers
                            // below capture the same badges list, so a clicked position indexes
                            // the list that this adapter shows.
                            final BadgesAdapter badgesAdapter = new BadgesAdapter(getActivity(), badges, badgesEventsCountMap);

                            list.setAdapter(badgesAdapter);

                            final Fragment fragment = ((Fragment) getTargetFragment());

                            if (fragment != null && fragment instanceof BadgeSelectListener) {
                                list.setOnItemClickListener((parent, view, position, id) -> {
                                    final BadgeSelectListener listener = (BadgeSelectListener) fragment;
                                    // The close is requested before the callback runs, so the
                                    // listener acts once this list is on its way out.
                                    closeFragment();
                                    listener.onBadgeSelected(badges.get(position).id);
                                });
                            } else {
                                list.setOnItemClickListener((parent, view, position, id) -> {
                                    getBaseActivity().switchContent(EventBadgeSettings.newInstance(badges.get(position).id));
                                });
                            }
                        },
                        ex -> {
                            Utils.showAlert(getActivity(), "unknown error while badges fetching");
                            Log.e("badge list fragment", "loading badges", ex);
                        }));

        // Requests a badge update on each resume; unlike the subscription above, it is released
        // only when the view is destroyed, not on pause.
        unsubscrubeOnDestroyView(mReactiveDataFacade.updateMyBadges().subscribe());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_badges_list;
    }

    @Override
    public String getTitle(Context context) {
        return "Profiles";
    }

    @OnClick(R.id.add_button)
    public void onAddNewProfileClick() {
        // Passes the data from setInitialData when present, otherwise opens empty settings.
        if (initialData != null) {
            getBaseActivity().switchContent(EventBadgeSettings.newInstance(initialData));
        } else {
            getBaseActivity().switchContent(EventBadgeSettings.newInstance());
        }
    }

    public void setInitialData(ProfileDataBundle initialData) {
        this.initialData = initialData;
    }
}

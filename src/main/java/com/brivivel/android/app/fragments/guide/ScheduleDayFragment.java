/*
 * Lists the sessions of one schedule day in a pull-to-refresh list, optionally narrowed to the
 * user's own schedule. onViewCreated builds one Rx chain: a trigger subject subscribes to the
 * configuration, the schedule feature is looked up on the main thread, and the day and adapter are
 * resolved and built on an io thread. The adapter is then set on the main thread. Bookmark changes
 * reported by the session adapters push a new trigger, which rebuilds the list. Any exception
 * along the way shows the progress layout's error state.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class ScheduleDayFragment extends BaseQueryFragment
        implements Injectable, SwipeRefreshLayout.OnRefreshListener,
        BaseBookmarkController.OnBookmarksNeedInvalidateListener {

    public static final String PARAM_IS_MY_SCHEDULE = "ScheduleDayFragment.PARAM_IS_MY_SCHEDULE";
    /**
     * Seeded with null so it emits on subscription and the first load starts without an explicit
     * call.
     */
    private BehaviorSubject<Object> mDataUpdatesSubject = BehaviorSubject.create((Object)null);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // switchMap drops the previous configuration subscription on each trigger, so only the
        // latest rebuild delivers an adapter. An error ends the whole chain, and later triggers
        // then no longer reload it.
        unsubscrubeOnDestroyView(mDataUpdatesSubject.switchMap(
                any -> {
                    return AndroidObservable.bindFragment(this,
                            getBaseActivity().getHoustonProvider().getApplicationConfig());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(appStageConfig -> {
                    // Runs on the main thread because a missing feature switches to the timeline
                    // before throwing. The cast assumes the id names a ScheduleFeature.
                    final ScheduleFeature feature = (ScheduleFeature)appStageConfig.data
                            .getFeatureById(getArguments().getString(PARAM_FEATURE_ID));
                    if(feature == null) {
                        getBaseActivity().switchContent(
                                new TimeLineFragment(), Source.FRAGMENT, true, false);
                        throw new IllegalStateException(
                                "feature == null: " + getArguments().getString(PARAM_FEATURE_ID)
                        );
                    }
                    return feature;
                })
                .observeOn(Schedulers.io())
                .map(scheduleFeature -> {
                    // Runs on an io thread. The day is matched by id, and a missing day also ends
                    // in the error state.
                    final String dayId = getArguments().getString(PARAM_ARG);

                    Day selectedDay = null;
                    for(Day d : scheduleFeature.days) {
                        if(d.id.equals(dayId)) {
                            selectedDay = d;
                            break;
                        }
                    }

                    if(selectedDay == null) {
                        throw new IllegalStateException("feature == null: "
                                + getArguments().getString(PARAM_FEATURE_ID));
                    }

                    final boolean isMySchedule =
                            getArguments().getBoolean(PARAM_IS_MY_SCHEDULE, false);

                    // With PARAM_IS_MY_SCHEDULE false every session is kept. With true, only those
                    // the briefcase helper reports as in the user's schedule are kept. An empty
                    // result throws, so the error state with "Empty" appears instead of an empty
                    // list.
                    final List<Session> sessions = new ArrayList<>();
                    for (Session s : selectedDay.sessions) {
                        if(isMySchedule) {
                            if (getBaseActivity().getBriefcaseHelper().isInMySchedule(s)) {
                                sessions.add(s);
                            }
                        } else {
                            sessions.add(s);
                        }
                    }

                    if(sessions.isEmpty()) {
                        throw new IllegalStateException("sessions.isEmpty()");
                    }

                    // Track colours are set on the Session objects before the adapters read them.
                    for(Session s : sessions) {
                        DataUtils.setupTrackColor(scheduleFeature.tracks, s);
                    }

                    BaseAdapter adapter = null;
                    final DataUtils.SortedData<Session> sorted =
                        DataUtils.sortSessions(getActivity(), sessions, scheduleFeature);

                    // A single group gets one adapter with no header and no extra sort here.
                    // Several groups are merged, each preceded by a title row.
                    if(sorted.groups.size() == 1) {
                        adapter = new SessionsAdapter(getActivity(),
                                sorted.data.get(sorted.groups.get(0)),
                                getBaseActivity().getAppStageID(),
                                SessionsAdapter.Mode.SCHEDULE_FEATURE,
                                getBaseActivity().getHelperRepository());

                        ((SessionsAdapter)adapter).setOnItemClickListener(
                                item -> {
                                    getBaseActivity().switchContent(
                                            SessionFragment.newInstance(item.id));
                                });
                        ((SessionsAdapter)adapter).setOnBookmarksNeedInvalidateListener(
                                ScheduleDayFragment.this);
                    } else {
                        final MergeAdapter merger = new MergeAdapter();
                        for(final String group : sorted.groups) {
                            final List<Session> sessionsInGroup = sorted.data.get(group);
                            // Each group is ordered by start time, with 0 as the fallback value
                            // given to Utils.nullSafe. For groups "Hall A" and "Hall B" the list
                            // reads: title A, A's sessions by start, title B, B's sessions.
                            Collections.sort(sessionsInGroup, (lhs, rhs) ->
                                Utils.nullSafe(
                                    () -> lhs.startTime.compareTo(rhs.startTime),
                                    0
                                )
                            );

                            adapter = new SessionsAdapter(getActivity(),
                                    sessionsInGroup,
                                    getBaseActivity().getAppStageID(),
                                    SessionsAdapter.Mode.SCHEDULE_FEATURE,
                                    getBaseActivity().getHelperRepository()
                            );

                            ((SessionsAdapter)adapter).setOnItemClickListener(
                                    item -> {
                                        getBaseActivity().switchContent(
                                                SessionFragment.newInstance(item.id)
                                        );
                                    }
                            );

                            ((SessionsAdapter)adapter).setOnBookmarksNeedInvalidateListener(
                                    ScheduleDayFragment.this
                            );

                            // The false flag adds the title row as not enabled in the
                            // MergeAdapter.
                            merger.addView(generateTitle(group), false);
                            merger.addAdapter(adapter);
                        }

                        // The merger, not the last group's adapter, is what reaches the list.
                        adapter = merger;
                    }
                    return adapter;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        adapter -> {
                            mListView.setAdapter(adapter);
                        },
                        e -> {
                            Log.e("ERROR", "ERROR", e);
                            mProgressLayout.switchState(ProgressLayout.State.ERROR, "Empty");
                        }
                ));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_query;
    }

    @Override
    public void onRefresh() {
        // materialize turns success, error or completion into ordinary notifications, and first
        // takes whichever comes first. The spinner stops whether or not the refresh succeeds.
        unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider().refresh().materialize()
            .first()
            .subscribe(__ -> mSwipeRefreshLayout.setRefreshing(false))
        );
    }

    @Override
    public void onBookmarksNeedInvalidate() {
        // The adapters have this fragment registered as their listener. A new trigger makes the
        // chain resubscribe to the configuration and rerun the my-schedule filter.
        mDataUpdatesSubject.onNext(null);
    }
}

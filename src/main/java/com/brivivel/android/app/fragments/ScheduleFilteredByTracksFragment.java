/*
 * Shows the sessions of one schedule, limited to a chosen set of track ids and grouped under one
 * title row per day. The schedule id and the selected ids arrive in the arguments bundle that
 * newInstance builds. A BehaviorSubject works as a reload trigger: each value it emits fetches the
 * application config again and rebuilds the whole list adapter. The session adapters report
 * bookmark changes back to this fragment, which pushes a new value into that subject.
 */
package com.brivivel.android.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.guide.SessionFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class ScheduleFilteredByTracksFragment
		extends BaseAppFragment
		implements Injectable, BaseBookmarkController.OnBookmarksNeedInvalidateListener {

	private static final String PARAM_SCHEDULE_ID = "ScheduleFilteredByTracksFragment.PARAM_SCHEDULE_ID";
	private static final String PARAM_SELECTED_TRACKS = "ScheduleFilteredByTracksFragment.PARAM_SELECTED_TRACKS";

	@Inject
	HoustonProvider mHoustonProvider;

	@AppStageId
	@Inject
	String appStageId;

	@InjectView(R.id.list)
	ListView list;
	private Handler mHandler = new Handler();

	@Inject
	HelperRepository mHelperRepository;

	/**
	 * Seeded with null so that subscribing in onViewCreated starts the first load at once; later
	 * values are only reload signals, and their content is ignored.
	 */
	BehaviorSubject<Object> mDataUpdatesSubject = BehaviorSubject.create((Object) null);

	public static ScheduleFilteredByTracksFragment newInstance(String scheduleId,
			ArrayList<String> selectedTrackIds) {
		Bundle args = new Bundle();
		args.putString(PARAM_SCHEDULE_ID, scheduleId);
		args.putStringArrayList(PARAM_SELECTED_TRACKS, selectedTrackIds);
		ScheduleFilteredByTracksFragment fragment = new ScheduleFilteredByTracksFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// switchMap drops a config load that is still running when a newer reload signal arrives,
		// so only the latest config is drawn; the subscription is passed to
		// unsubscrubeOnDestroyView.
		unsubscrubeOnDestroyView(mDataUpdatesSubject
				.switchMap(this::loadConfig)
				.subscribe(this::showFilteredSchedule));
	}

	private Observable<AppStageConfig> loadConfig(Object any) {
		return mHoustonProvider.getApplicationConfig();
	}

	private void showFilteredSchedule(AppStageConfig appStageConfig) {
		ArrayList<String> selectedTrackIds =
				getArguments().getStringArrayList(PARAM_SELECTED_TRACKS);
		ScheduleFeature schedule = (ScheduleFeature) appStageConfig.data
				.getFeatureById(getArguments().getString(PARAM_SCHEDULE_ID));

		// Selected ids that match no track in the schedule are ignored; the matching tracks are
		// sorted by title, and sessions are gathered in that order below.
		List<Track> selectedTracks = new ArrayList<>();
		for (Track track : schedule.tracks) {
			if (selectedTrackIds.contains(track.id)) {
				selectedTracks.add(track);
			}
		}
		Collections.sort(selectedTracks, ScheduleFilteredByTracksFragment::compareTracksByTitle);

		// One MergeAdapter holds, for each day, a title view followed by that day's sessions
		// adapter; the days are sorted in place in the config's own list before the loop.
		MergeAdapter adapter = new MergeAdapter();
		// sort days by date
		Collections.sort(schedule.days, new Comparator<Day>() {
			@Override
			public int compare(Day day, Day day2) {
				return day.date.compareTo(day2.date);
			}
		});
		for (Day day : schedule.days) {
			// Sessions are gathered one track at a time, so their order follows the selected
			// tracks' title order. A session tagged with two selected tracks is kept once, at the
			// first track's position: with "Design" and "Mobile" selected, a session tagged with
			// both appears only in the Design pass.
			List<Session> sessions = new ArrayList<>();
			for (Track track : selectedTracks) {
				for (Session session : day.sessions) {
					if (session.track.contains(track.id) && !sessions.contains(session)) {
						sessions.add(session);
					}
				}
			}
			// Days with no matching session get neither a title row nor an adapter.
			if (!sessions.isEmpty()) {
				adapter.addView(generateTitle(day.getPageTitle(getActivity())));
				SessionsAdapter eventsAdapter =
						new SessionsAdapter(getActivity(),
								sessions,
								appStageId,
								SessionsAdapter.Mode.SCHEDULE_FEATURE,
								mHelperRepository);
				eventsAdapter.setOnItemClickListener(new AbstractCustomViewAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(Object item) {
						getBaseActivity().switchContent(SessionFragment.newInstance(((Session) item).id));
					}
				});

				eventsAdapter.setOnBookmarksNeedInvalidateListener(this);

				adapter.addAdapter(eventsAdapter);
			}
		}
		list.setAdapter(adapter);
	}

	private static int compareTracksByTitle(Track lhs, Track rhs) {
		return lhs.title.compareTo(rhs.title);
	}

	@Override
	public void onBookmarksNeedInvalidate() {
		// A null value is enough because loadConfig ignores its argument; emitting it reloads the
		// config and rebuilds the list.
		mDataUpdatesSubject.onNext(null);
	}
}

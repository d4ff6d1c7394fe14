/*
 * Lists the tracks of one schedule as checkable rows, with the shared Track.ALL entry first, and
 * opens a filtered schedule screen for the checked tracks when the Done menu item is pressed. The
 * config is read synchronously while the view is created. If the schedule, its tracks or its
 * sessions are missing, an alert saying "Empty" is shown instead of a list. Check state is stored
 * on the Track objects that the adapter holds, and check keeps ALL and the individual tracks from
 * being checked at the same time.
 */
package com.brivivel.android.app.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.TracksAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleTracksFragment
		extends BaseAppFragment {

	private static final String PARAM_SCHEDULE_ID = "ScheduleTracksDialog.PARAM_SCHEDULE_ID";

	@InjectView(R.id.list)
	ListView mListView;

	/**
	 * Screen for filtering a schedule by tracks.
	 *
	 * @return new fragment instance
	 */
	public static ScheduleTracksFragment newInstance(String scheduleId) {
		Bundle args = new Bundle();
		args.putString(PARAM_SCHEDULE_ID, scheduleId);
		ScheduleTracksFragment fragment = new ScheduleTracksFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// toBlockingObservable().first() waits on the calling thread, here the main thread, until
		// the provider emits a config.
		AppStageConfig appStageConfig = getBaseActivity()
				.getHoustonProvider()
				.getApplicationConfig()
				.toBlockingObservable()
				.first();

		ScheduleFeature schedule = (ScheduleFeature) appStageConfig.data
				.getFeatureById(getArguments().getString(PARAM_SCHEDULE_ID));
		if (schedule == null) {
			Utils.showAlert(getActivity(), "Empty");
			return;
		}

		if (schedule.tracks == null || schedule.tracks.isEmpty()) {
			Utils.showAlert(getActivity(), "Empty");
			return;
		}

		// The map keys become the schedule's tracks once at least one session exists; if there are
		// no days or no sessions, the map stays empty and the "Empty" alert below is shown.
		final Map<Track, List<Session>> tracksSessionsMap = new HashMap<>();

		for (Day day : schedule.days) {
			for (Session session : day.sessions) {
				for (Track track : schedule.tracks) {
					if (tracksSessionsMap.get(track) == null) {
						tracksSessionsMap.put(track, new ArrayList<>());
					}
					tracksSessionsMap.get(track).add(session);
				}
			}
		}

		final List<Track> tracks = new ArrayList<>(tracksSessionsMap.keySet());

		if (tracks.isEmpty()) {
			Utils.showAlert(getActivity(), "Empty");
			return;
		}

		// ALL starts checked and every real track starts unchecked, so opening the screen means no
		// filter.
		Track trackALL = Track.ALL;
		trackALL.isChecked = true;

		for (Track t : tracks) {
			t.isChecked = false;
		}

		Collections.sort(tracks, ScheduleTracksFragment::compareTracksByTitle);
		// ALL is inserted after the sort so it always sits at index 0, which check and
		// onOptionsItemSelected rely on.
		tracks.add(0, trackALL);

		TracksAdapter adapter = new TracksAdapter(getActivity());
		mListView.setAdapter(adapter);
		adapter.swap(tracks);

		adapter.setOnItemClickListener(item -> onTrackClick((Track) item));

		mListView.setSelector(R.drawable.list_selector_events_list);
	}

	private static int compareTracksByTitle(Track lhs, Track rhs) {
		return lhs.title.compareTo(rhs.title);
	}

	public void onTrackClick(Track track) {
		// Tapping a checked ALL does nothing; ALL is cleared only when a real track gets checked.
		if (track.equals(Track.ALL) && track.isChecked == true) {
			return;
		} else {
			track.isChecked = !track.isChecked;
			check(track);
		}
	}

	@SuppressWarnings("unchecked")
	private void check(Track track) {
		TracksAdapter adapter = ((TracksAdapter) mListView.getAdapter());
		List<Track> list = adapter.getItems();

		// Both loops start at 1 to skip ALL. Example: with ALL checked, tapping track B checks B,
		// the count becomes 1 and ALL is cleared; tapping B again gives a count of 0, so ALL is
		// checked again. Tapping an unchecked ALL clears every real track.
		if (track.equals(Track.ALL)) {
			for (int count = 1; count < list.size(); count++) {
				list.get(count).isChecked = false;
			}
		} else {
			int countSelected = 0;
			for (int count = 1; count < list.size(); count++) {
				if (list.get(count).isChecked) {
					countSelected++;
				}
			}
			list.get(0).isChecked = (countSelected == 0);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Item id 1 is what onOptionsItemSelected matches to recognise Done.
		MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "Done");
		item.setIcon(R.drawable.ic_action_check);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			@SuppressWarnings("unchecked")
			TracksAdapter adapter = ((TracksAdapter) mListView.getAdapter());
			List<Track> list = adapter.getItems();
			// With ALL checked there is nothing to filter, so Done just leaves the screen.
			if (list.get(0).isChecked) {
				getBaseActivity().onBackPressed();
			} else {
				ArrayList<String> trackIds = new ArrayList<>();
				// ALL is unchecked on this branch, so starting at 0 collects only the ids of real
				// tracks.
				for (int count = 0; count < list.size(); count++) {
					Track track = list.get(count);
					if (track.isChecked) {
						trackIds.add(track.id);
					}
				}
				BaseAppActivity activity = getBaseActivity(); // leaving detaches this screen from it
				// After going back, the filtered schedule is opened through the saved activity,
				// built from the same schedule id and the checked ids.
				getBaseActivity().onBackPressed();
				activity.switchContent(ScheduleFilteredByTracksFragment
						.newInstance(getArguments().getString(PARAM_SCHEDULE_ID), trackIds));
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

}

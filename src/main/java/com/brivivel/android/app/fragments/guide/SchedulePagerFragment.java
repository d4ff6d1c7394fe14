/*
 * Shows a schedule as a pager with one page per day, listing either every session or only those in
 * the user's own schedule, as set by a creation argument. After the view is bound, it waits for
 * the app config, finds the schedule feature by id and builds a filtered copy of it with only days
 * that still have sessions. It then hands that copy to a SchedulePagerAdapter, or replaces itself
 * with the timeline when no feature matches. The current page is saved to shared preferences on
 * pause, under a separate key for each mode, and restored when data next loads. The two mode
 * buttons replace this fragment with one in the other mode, and the filter menu item shows only
 * for a multi-track feature that has tracks.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.pager.SchedulePagerAdapter;
import com.brivivel.android.app.fragments.ScheduleTracksFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.observables.AndroidObservable;
import rx.functions.Action1;

import timber.log.Timber;

public class SchedulePagerFragment extends PagerFragment<Day, ScheduleFeature> {

    /**
     * Bundle key under which onSaveInstanceState stores the current page and onCreate reads it
     * back into selectedDay.
     */
    public static final String SELECTED_DAY = "selected_day";

    private static final String PARAM_IS_MY_SCHEDULE = "SchedulePagerFragment.PARAM_IS_MY_SCHEDULE";
    /**
     * The two modes use separate keys, so each keeps its own last page; onPause writes them and
     * onAppConfigLoaded reads them.
     */
    private static final String SAVE_PREFS_MY_SCHEDULE_POSITION = "SchedulePagerFragment.SAVE_PREFS_MY_SCHEDULE_POSITION";
    private static final String SAVE_PREFS_FULL_SCHEDULE_POSITION = "SchedulePagerFragment.SAVE_PREFS_FULL_SCHEDULE_POSITION";

    /**
     * Stays null until the config arrives, or when no feature matches; onPrepareOptionsMenu hides
     * the filter item while it is null.
     */
    private ScheduleFeature mScheduleFeature;
    /**
     * -1 means no day has been chosen; the value may come from saved state, then be overwritten by
     * a day whose date falls on today, and is clamped to 0 before use.
     */
    private int selectedDay = -1;

    @InjectView(R.id.empty)
    View empty;

    @InjectView(R.id.empty_text)
    TextView emptyText;

    @InjectView(R.id.pager_navigator)
    View pagerNavigator;

    @InjectView(R.id.map_button)
    TextView fullScheduleButton;

    @InjectView(R.id.list_button)
    TextView myScheduleButton;

    @Inject
    SharedPreferences mPreferences;

    /**
     * Delegates with the feature's id and name and opens the full schedule.
     */
    public static SchedulePagerFragment newInstance(Feature feature) {
        return newInstance(feature.id, feature.name);
    }

    public static SchedulePagerFragment newInstance(String featureId, String featureTitle) {
        return newInstance(featureId, featureTitle, false);
    }

    /**
     * The values are kept in the arguments so they survive re-creation; isMySchedule and the
     * button handlers read them back.
     */
    public static SchedulePagerFragment newInstance(String featureId, String featureTitle, boolean isMySchedule) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, featureId);
        args.putString(PARAM_FEATURE_TITLE, featureTitle);
        args.putBoolean(PARAM_IS_MY_SCHEDULE, isMySchedule);

        SchedulePagerFragment fragment = new SchedulePagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // On a first creation there is no bundle and selectedDay stays -1.
        if (savedInstanceState != null) {
            selectedDay = savedInstanceState.getInt(SELECTED_DAY);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.schedule_pager;
    }

    public boolean isMySchedule() {
        return getArguments().getBoolean(PARAM_IS_MY_SCHEDULE);
    }

    /**
     * The subscription is bound to this fragment and ended when the view is destroyed, so
     * onAppConfigLoaded only runs while the injected views exist.
     */
    @Override
    protected void bindView() {
        fullScheduleButton.setText("Full Schedule");
        myScheduleButton.setText("My Schedule");
        // The two background colours are swapped between the buttons so that the current mode's
        // button looks different from the other.
        if (isMySchedule()) {
            fullScheduleButton.setBackgroundColor(0xff474747);
            myScheduleButton.setBackgroundColor(0xff616161);
        } else {
            fullScheduleButton.setBackgroundColor(0xff616161);
            myScheduleButton.setBackgroundColor(0xff474747);
        }

        final Observable<AppStageConfig> scheduleConfigObservable = mHoustonProvider.getApplicationConfig();

        unsubscrubeOnDestroyView(AndroidObservable.bindFragment(this, scheduleConfigObservable)
                .subscribe(new Action1<AppStageConfig>() {
                    @Override
                    public void call(final AppStageConfig appDataConfig) {
                        onAppConfigLoaded(appDataConfig);
                    }
                }));
    }

    private void onAppConfigLoaded(AppStageConfig appDataConfig) {
        final String featureId = getArguments().getString(PARAM_FEATURE_ID);
        final ScheduleFeature source = (ScheduleFeature) appDataConfig.data.getFeatureById(featureId);
        mScheduleFeature = source;
        // Re-prepares the menu now that mScheduleFeature is known, so the filter item's visibility
        // matches the loaded feature.
        getBaseActivity().supportInvalidateOptionsMenu();
        if (source == null) {
            getBaseActivity().switchContent(TimeLineFragment.newInstance(), Source.FRAGMENT, true, false);
            return;
        }

        // Builds a new feature and new lists, so filtering for my schedule leaves the config's own
        // days and session lists unchanged.
        final ScheduleFeature scheduleFeature = new ScheduleFeature();
        scheduleFeature.tracks = source.tracks;

        scheduleFeature.days = new ArrayList<>();
        scheduleFeature.id = source.id;

        if (source.days != null && !source.days.isEmpty()) {
            // Only the day-of-year number is compared, so the year is ignored: a day dated one
            // year before today would match as well.
            int today = getDayOfYear(new Date());

            List<Day> days = source.days;
            for (int i = 0; i < days.size(); i++) {
                Day sourceDay = days.get(i);
                List<Session> sessionList = new ArrayList<>();
                for (Session session : sourceDay.sessions) {
                    // In my-schedule mode a session is kept only if the briefcase helper reports
                    // it as added; otherwise every session is kept.
                    if (isMySchedule()) {
                        if (getBaseActivity().getBriefcaseHelper().isInMySchedule(session)) {
                            sessionList.add(session);
                        }
                    } else {
                        sessionList.add(session);
                    }
                }
                // Days left with no sessions are dropped, so my schedule shows only days that
                // contain added sessions.
                if (!sessionList.isEmpty()) {
                    Day day = new Day();
                    day.id = sourceDay.id;
                    day.date = sourceDay.date;
                    day.title = sourceDay.title;
                    day.sessions = sessionList;
                    scheduleFeature.days.add(day);

                    // When more than one kept day falls on today, the last one wins.
                    if (today == getDayOfYear(day.date)) {
                        selectedDay = i;
                    }
                }
            }

            SchedulePagerAdapter adapter = new SchedulePagerAdapter(getActivity(),
                    getChildFragmentManager(),
                    scheduleFeature, isMySchedule());

            // The schedule counts as empty when getItems() is null or has no entries.
            boolean empty = scheduleFeature.getItems() == null ? true : scheduleFeature.getItems().isEmpty();
            if (!empty) {
                Timber.d("getCount(): " + adapter.getCount());

                this.empty.setVisibility(View.GONE);
                this.pagerNavigator.setVisibility(View.VISIBLE);
                mViewPager.setOffscreenPageLimit(0);
                mViewPager.setAdapter(adapter);
                mViewPager.getAdapter().notifyDataSetChanged();

                // Turns -1 into 0, the first page.
                int position = Math.max(selectedDay, 0);

                // The stored page is applied only when this mode has a saved value, and it then
                // takes precedence over position, which only serves as getInt's default; with
                // nothing stored, setCurrentItem is not called here.
                if (isMySchedule()) {
                    if (mPreferences.contains(SAVE_PREFS_MY_SCHEDULE_POSITION)) {
                        mViewPager.setCurrentItem(mPreferences.getInt(SAVE_PREFS_MY_SCHEDULE_POSITION, position));
                    }
                } else {
                    if (mPreferences.contains(SAVE_PREFS_FULL_SCHEDULE_POSITION)) {
                        mViewPager.setCurrentItem(mPreferences.getInt(SAVE_PREFS_FULL_SCHEDULE_POSITION, position));
                    }
                }

            } else {
                // The empty message depends on the mode: a hint to add sessions for my schedule,
                // otherwise "No schedule".
                this.empty.setVisibility(View.VISIBLE);
                this.pagerNavigator.setVisibility(View.GONE);
                this.emptyText.setText(isMySchedule() ? "You haven't added any sessions\nto your schedule yet." : "No schedule");
            }
        } else {
            // Same empty state as above, for a source feature with null or no days.
            this.empty.setVisibility(View.VISIBLE);
            this.pagerNavigator.setVisibility(View.GONE);
            this.emptyText.setText(isMySchedule() ? "You haven't added any sessions\nto your schedule yet." : "No schedule");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_DAY, mViewPager.getCurrentItem());
    }

    /**
     * Uses a Calendar in the device's default time zone.
     */
    private int getDayOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Acts only in my-schedule mode, so tapping the button of the mode already shown does nothing.
     * When launched from the guide, it pops this fragment with a back press and pushes the
     * replacement marked as launched from the guide; otherwise it switches content directly.
     */
    @OnClick(R.id.map_button)
    public void onFullScheduleClick() {
        if (isMySchedule()) {
            if (isLaunchedFromGuide()) {
                getBaseActivity().onBackPressed();
                SchedulePagerFragment fragment = newInstance(getArguments().getString(PARAM_FEATURE_ID),
                        getArguments().getString(PARAM_FEATURE_TITLE), false);
                Utils.launchedFromGuide(fragment);
                getBaseActivity().switchContent(fragment);
            } else {
                getBaseActivity().switchContent(newInstance(getArguments().getString(PARAM_FEATURE_ID),
                        getArguments().getString(PARAM_FEATURE_TITLE), false), false, false);
            }
        }
    }

    /**
     * Mirror of onFullScheduleClick: acts only in full-schedule mode and opens the same feature in
     * my-schedule mode.
     */
    @OnClick(R.id.list_button)
    public void onMyScheduleClick() {
        if (!isMySchedule()) {
            if (isLaunchedFromGuide()) {
                getBaseActivity().onBackPressed();
                SchedulePagerFragment fragment = newInstance(getArguments().getString(PARAM_FEATURE_ID),
                        getArguments().getString(PARAM_FEATURE_TITLE), true);
                Utils.launchedFromGuide(fragment);
                getBaseActivity().switchContent(fragment);
            } else {
                getBaseActivity().switchContent(newInstance(getArguments().getString(PARAM_FEATURE_ID),
                        getArguments().getString(PARAM_FEATURE_TITLE), true), false, false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter, menu);
    }

    /**
     * The filter item is visible only when the feature is loaded, has settings with multiTrack
     * set, and has a non-empty track list.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final boolean enabled = mScheduleFeature != null &&
                mScheduleFeature.settings != null &&
                mScheduleFeature.settings.multiTrack &&
                mScheduleFeature.tracks != null &&
                !mScheduleFeature.tracks.isEmpty();
        menu.findItem(R.id.menu_filter).setVisible(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filter:
                // Safe to dereference here only because the item is hidden while mScheduleFeature
                // is null.
                ScheduleTracksFragment scheduleTracksFragment = ScheduleTracksFragment.newInstance(mScheduleFeature.id);
                getBaseActivity().switchContent(scheduleTracksFragment);
                break;
        }
        // Every item, the filter included, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.d("onDestroyView(): " + mViewPager.getCurrentItem());
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause(): " + mViewPager.getCurrentItem());
        if(isMySchedule()) {
            mPreferences.edit().putInt(SAVE_PREFS_MY_SCHEDULE_POSITION, mViewPager.getCurrentItem()).apply();
        } else {
            mPreferences.edit().putInt(SAVE_PREFS_FULL_SCHEDULE_POSITION, mViewPager.getCurrentItem()).apply();
        }
    }
}

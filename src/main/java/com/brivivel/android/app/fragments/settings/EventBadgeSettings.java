/*
 * Hosts the badge editing screen. On first creation it reads the application config once and adds
 * child panels: a badge panel, a social panel, and in single mode a general settings panel. The
 * submit item saves the badge panel, then the social panel with the returned badge id, may check
 * the user in to the event, refreshes cached data and closes the screen. Activity results are
 * passed on to the badge panel.
 */
package com.brivivel.android.app.fragments.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class EventBadgeSettings extends BaseAppFragment implements Injectable {

    /**
     * Argument key under which the single-mode flag from the app config is written into the badge
     * panel's arguments.
     */
    public static final String IS_SINGLE = "isSingle";

    protected static final String COMPANY  = "company'";
    /**
     * Argument key for the badge id; only the multi-mode branch reads it back, to hand it to the
     * social panel.
     */
    protected static final String BADGE_ID = "badgeId";

    /**
     * Switched to the progress state while a save runs, and back to content when the save ends,
     * whether it succeeded or failed.
     */
    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    HoustonProvider mHoustonProvider;

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    ObjectMapper mMapper;

    @ForApplication
    @Inject
    SharedPreferences mSharedPreferences;

    @EventId
    @Inject
    String eventId;

    /**
     * Read by the save chain to decide whether a check-in step runs; the config value in
     * onViewCreated is a separate lambda parameter and does not set this field.
     */
    @IsSingle
    @Inject
    boolean isSingle;

    /**
     * With no arguments set, the badge panel gets a fresh bundle holding only the single-mode
     * flag, and in multi mode the social panel gets a null badge id.
     */
    public static EventBadgeSettings newInstance() {
        return new EventBadgeSettings();
    }

    public static EventBadgeSettings newInstance(String badgeId) {
        EventBadgeSettings fragment = new EventBadgeSettings();
        Bundle b = new Bundle();
        b.putString(BADGE_ID, badgeId);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The profile data is stored under the badge panel's own DATA key, because the whole bundle is
     * later handed to that panel.
     */
    public static EventBadgeSettings newInstance(ProfileDataBundle profileData) {
        EventBadgeSettings fragment = new EventBadgeSettings();
        Bundle b = new Bundle();
        b.putParcelable(BadgePanelFragment.DATA, profileData);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_event_badge_settings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Panels are added only on first creation; after a restore the child fragment manager
        // brings the panels back itself, so adding them again would stack duplicates.
        if (savedInstanceState == null) {
            // Only the first config emission is used, so the panels are added once. If loading
            // fails, the user sees an error and no panels are added.
            unsubscrubeOnDestroy(mHoustonProvider.getApplicationConfig()
                    .map(conf -> conf.data.isSingle()).first()
                    .subscribe(isSingle -> {
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                        BadgePanelFragment badgePanelFragment = new BadgePanelFragment();
                        // The badge panel shares this fragment's own arguments bundle (BADGE_ID or
                        // DATA), so IS_SINGLE is also written into that bundle.
                        Bundle args = getArguments();
                        if (args == null) {
                            args = new Bundle();
                        }
                        args.putBoolean(IS_SINGLE, isSingle);
                        badgePanelFragment.setArguments(args);
                        transaction.add(R.id.badge_edit_panel, badgePanelFragment);

                        // Single mode gets a social panel without a badge id plus a general
                        // settings panel. Otherwise the social panel is bound to the badge id, for
                        // example newInstance("b7") in multi mode yields
                        // SocialPanelFragment.newInstance(true, "b7") and no general panel.
                        if (isSingle) {
                            SocialPanelFragment socialPanelFragment = SocialPanelFragment.newInstance(false, null);
                            transaction.add(R.id.social_settings_panel, socialPanelFragment);
                        } else {
                            String badgeId = args.getString(BADGE_ID);
                            SocialPanelFragment socialPanelFragment = SocialPanelFragment.newInstance(true, badgeId);
                            transaction.add(R.id.social_settings_panel, socialPanelFragment);
                        }

                        if (isSingle) {
                            transaction.add(R.id.general_settings_panel, ProfileSettingsFragment.newInstance());
                        }

                        transaction.commit();
                    }, ex -> Utils.userError(getActivity(), ex, "Can not load settings", "app config loading error")));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.badge_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A submit press is consumed even when a panel is missing or the name is empty, so it is
        // never passed on to the base class.
        if (item.getItemId() == R.id.submit) {
            BadgePanelFragment badgePanelFragment = (BadgePanelFragment) getChildFragmentManager().findFragmentById(R.id.badge_edit_panel);
            SocialPanelFragment socialPanelFragment = (SocialPanelFragment) getChildFragmentManager().findFragmentById(R.id.social_settings_panel);

            if (badgePanelFragment != null && socialPanelFragment != null) {
                // An empty name stops the save before any network call.
                if (TextUtils.isEmpty(badgePanelFragment.mNameEditText.getText().toString())) {
                    Utils.showAlert(getActivity(), "Please enter your name");
                } else {
                    mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
                    // Steps run strictly in order. The badge save emits an array whose first
                    // element is the badge id, the social panel saves against that id, and later
                    // steps pass the same array on. The three refreshes are merged with errors
                    // delayed, any error becomes completion, and count waits for the end, so a
                    // failed refresh never keeps the screen open. Errors in the save or check-in
                    // steps reach the error callback instead.
                    unsubscrubeOnDestroy(
                            badgePanelFragment.save()
                                    .flatMap(idAndRev -> socialPanelFragment.save(idAndRev[0])
                                            .map(saveStatus -> idAndRev))
                                    .flatMap(idAndRev -> {
                                        // Check-in is skipped outside single mode, and in single
                                        // mode it runs only when the refreshed attendee is null.
                                        if (!isSingle) return Observable.just(idAndRev);
                                        return mReactiveDataFacade.updateMyAttendee()
                                                .flatMap(me -> {
                                                    if (me != null) return Observable.just(idAndRev);
                                                    // A stored Eventbrite attendee triggers an
                                                    // Eventbrite check-in with its email, order id and
                                                    // barcode; without one, a plain check-in to eventId
                                                    // is made.
                                                    EventbriteAttendee ea = EventbriteAttendee.readFromPrefs(mSharedPreferences, mMapper);
                                                    return (
                                                            ea != null
                                                                    ? mSocialProvider.eventbriteCheckin(idAndRev[0], ea.email, ea.orderId, ea.barcode, eventId)
                                                                    : mSocialProvider.checkin(eventId, idAndRev[0])
                                                    ).map(ok -> idAndRev);
                                                });
                                    })
                                    .flatMap(idAndRev -> Observable.mergeDelayError(
                                            mReactiveDataFacade.updateMyBadges(),
                                            mReactiveDataFacade.updateMyAttendee(),
                                            mReactiveDataFacade.updateAttendeeAll())
                                            .onErrorReturn(ex -> null)
                                            .count()
                                            .map(ignored -> idAndRev))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .finallyDo(() -> mProgressLayout.switchState(ProgressLayout.State.CONTENT))
                                    .subscribe(idAndRev -> closeFragment(),
                                            ex -> Utils.userError(getActivity(), ex, "Something wrong", "save badge failed"))
                    );
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result is forwarded to the badge panel in its container, if present, before the base
        // handling runs.
        Fragment badgePanelFragment = getChildFragmentManager().findFragmentById(R.id.badge_edit_panel);
        if (badgePanelFragment != null) {
            badgePanelFragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}

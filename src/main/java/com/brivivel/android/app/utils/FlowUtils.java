/*
 * Works out which prerequisite step a user still lacks, using the injected data facade and the
 * current event id, then either runs a given action or opens that step's screen. missingStep reads
 * the first emitted profile and, inside an event, the first emitted own attendee, and emits null
 * when nothing is missing. The two public methods turn that result into an action or a fragment.
 * Both fields must be injected before either method is called.
 */
package com.brivivel.android.app.utils;

import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.fragments.settings.ProfileSettingsFragment;
import com.brivivel.android.app.providers.ReactiveDataFacade;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;

/**
 * The steps a user goes through before acting: sign up / log in, then (inside an event) create
 * the event badge.
 */
public class FlowUtils {

    @Inject ReactiveDataFacade mReactiveDataFacade;

    @EventId
    @Inject String mEventId;

    public static void showCreateProfileFragment(BaseFragment fragment, BaseAppActivity activity) {
        activity.switchContent(fragment);
    }

    /**
     * Runs the action when the user is logged in (and, in an event, has a badge there);
     * otherwise opens the screen of the missing step.
     */
    public Subscription loginedAction(final Action0 action, final BaseAppActivity activity) {
        // The caller owns the returned subscription and can unsubscribe, e.g. when the screen goes
        // away, to stop the action or the switch.
        return missingStep()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fragment -> {
                    if (fragment == null) {
                        action.call();
                    } else {
                        activity.switchContent(fragment);
                    }
                }, ex -> Utils.userError(activity, ex, "Please try again", "logined action failed"));
    }

    /**
     * The screen of the missing step, or the profile settings when nothing is missing.
     */
    public Observable<BaseAppFragment> loginOrCompleteProfileFragment() {
        return missingStep().map(fragment -> fragment != null ? fragment : ProfileSettingsFragment.newInstance());
    }

    private Observable<BaseAppFragment> missingStep() {
        // first() takes only the current value, so later profile changes do not rerun the flow. A
        // stream that completes without a value ends with an error, which goes to the subscriber's
        // error handler.
        return mReactiveDataFacade.getProfileUpdates().first()
                .flatMap(profile -> {
                    if (profile == null) {
                        return Observable.<BaseAppFragment>just(new SignupStep1Fragment());
                    }
                    if (mEventId == null) {
                        return Observable.<BaseAppFragment>just(null);
                    }
                    return mReactiveDataFacade.getMyAttendeeUpdates().first()
                            .<BaseAppFragment>map(attendee -> attendee == null ? EventBadgeSettings.newInstance() : null);
                });
    }
}

/*
 * Drives sign-in for screens built on it, by email through SocialProvider or through a social
 * network via SocialNetworkManager. A social login runs loginWith, then the network's login, then
 * onLoginSuccess, which requests the current person; onRequestSocialPersonSuccess then logs into
 * the backend and saves social metadata. Every successful path ends in loginedAction, which
 * refreshes profile-related data, pops screens and sends new registrations to EventBadgeSettings.
 * The manager is built in onCreate, and its networks get this fragment as listener only once it
 * reports initialization, so logins need both steps done first.
 */
package com.brivivel.android.app.fragments.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public abstract class BaseLoginFragment extends BaseAppFragment
        implements OnLoginCompleteListener, Injectable,
        OnRequestSocialPersonCompleteListener, SocialNetworkManager.OnInitializationCompleteListener {

    @Inject SocialProvider mSocialProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject KeenHelper mKeenHelper;
    @Inject ObjectMapper mMapper;

    private SocialNetworkManager mSocialNetworkManager;

    /**
     * When true, email login calls profileConnect and always reports "not registered", and signup
     * falls back to login.
     */
    protected boolean connect = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager exists only from here on; loginWith and the network callbacks dereference it
        // without a null check.
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
        mSocialNetworkManager.setOnInitializationCompleteListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Layouts without this container skip the settings subscription entirely.
        LinearLayout container = (LinearLayout) view.findViewById(R.id.social_buttons_container);
        if (container != null) {
            unsubscrubeOnDestroyView(
                    mReactiveDataFacade.getSocialSettings()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(socialSettings -> {
                        // Order must match the container's children: index 0 LinkedIn, 1 Facebook,
                        // 2 Twitter, 3 Google; child i is hidden when values[i] is false.
                        boolean[] values = new boolean[] {
                                socialSettings.linkedinLogin,
                                socialSettings.facebookLogin,
                                socialSettings.twitterLogin,
                                socialSettings.googleLogin};
                        // Counts enabled networks; e.g. Facebook and Google only gives active 2,
                        // so both visible buttons are stretched, while three or four keep their
                        // widths.
                        int active = 0;
                        for (boolean v : values) {
                            active += (v ? 1 : 0);
                        }
                        for (int i = 0; i < values.length; i++) {
                            if (!values[i]) {
                                container.getChildAt(i).setVisibility(View.GONE);
                            } else if (active < 3) { // with fewer than 3 enabled buttons, stretch each one to full width
                                ((LinearLayout) container.getChildAt(i)).getChildAt(0)
                                        .getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            }
                        }
                        // The width was changed on the existing layout params without
                        // setLayoutParams, so a relayout has to be requested for it to show.
                        container.requestLayout();
                    }));
        }
    }

    protected void loginWithEmail(String email, String password) {
        if (connect) {
            // Mapping to false means a connect never reports a profile creation and never opens
            // badge settings.
            loginOrRegiter(mSocialProvider.profileConnect(email, password).map(response -> false));
        } else {
            loginOrRegiter(mSocialProvider.login(email, password)
                    .map((response) -> response.action == LoginResponse.Action.register));
        }
    }

    protected void signupWithEmail(String email, String password) {
        if (connect) {
            loginWithEmail(email, password);
            return;
        }
        // The response action decides the flag, so a register call can still be treated as a plain
        // login.
        loginOrRegiter(mSocialProvider.register(email, password)
                .map((response) -> response.action == LoginResponse.Action.register));
    }

    /**
     * Turns the registration flag into loginedAction with an empty SocialPerson; failures go to a
     * user error dialog. The subscription is tied to fragment destroy, not view destroy.
     */
    private void loginOrRegiter(Observable<Boolean> isRegisterdObs) {
        unsubscrubeOnDestroy(
                isRegisterdObs
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isRegistered -> {
                    loginedAction(isRegistered, new SocialPerson());
                }, ex -> Utils.userError(getBaseActivity(),
                        ex,
                        "Unknown Error",
                        "Problem while signin/signup")));
    }

    protected void loginedAction(Boolean isRegistered, final SocialPerson sp) {
        Timber.d("loginedAction");

        // Only this copy of the profile update reports a created profile, and only when the login
        // was a registration.
        Observable<Profile> updateProfile = mReactiveDataFacade.updateProfile()
                .doOnNext(profile -> {
                    if (isRegistered) {
                        mKeenHelper.reportProfileCreated();
                    }
                });

        // last() waits for every merged update to finish; any error, including an empty stream,
        // becomes null, so navigation still happens after a failed update and the emitted value is
        // ignored.
        unsubscrubeOnDestroyView(
                // run all updates together, delaying errors until every one has finished
                Observable.mergeDelayError(updateProfile,
                        mReactiveDataFacade.updateProfile(),
                        mReactiveDataFacade.updateMyAttendee(),
                        mReactiveDataFacade.updateMyBadges(),
                        mReactiveDataFacade.updateEventTuplesList())
                .last()
                .doOnError(ex -> Timber.e(ex, "data update failed"))
                .onErrorReturn(ex -> null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {

                    BaseAppActivity activity = getBaseActivity();
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    // Example: with one back-stack entry only one back press is sent; with none,
                    // none.
                    int count = fragmentManager.getBackStackEntryCount();

                    // Back closes up to two screens, never more than the back stack holds, before
                    // a newly registered user is sent on to badge settings.
                    for (int i = 0; i < Math.min(count, 2); i++) {
                        activity.onBackPressed();
                    }

                    if (isRegistered) {
                        // For email flows sp is the empty SocialPerson built in loginOrRegiter.
                        EventBadgeSettings fragment = EventBadgeSettings.newInstance(ProfileDataBundle.fromSocialPerson(sp));
                        activity.switchContent(fragment);
                    }
                }));
    }

    @Override
    public void onLoginSuccess(int networkId) {
        Timber.d("onLoginSuccess: " + networkId);
        // The person's data arrives asynchronously in onRequestSocialPersonSuccess.
        mSocialNetworkManager.getSocialNetwork(networkId).requestCurrentPerson();
    }

    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        // The request id and extra data are dropped; only the message reaches the user.
        handleError(socialNetworkID, errorMessage);
    }

    @Override
    public void onRequestSocialPersonSuccess(final int networkId, final SocialPerson socialPerson) {
        Timber.d("onRequestSocialPersonSuccess: " + socialPerson.name);
        // defer makes each retry re-run both the backend login and the metadata save; retry(3)
        // allows up to four attempts, and first() takes the single login response.
        unsubscrubeOnDestroy(
                Observable.defer(() -> mSocialProvider.login(Utils.getBrivivelSocialNetworkById(networkId), socialPerson.id)
                        // pass the login response on once the metadata is saved
                        .flatMap(res -> RxUtils.saveSocialMetadata(socialPerson, networkId, mSocialProvider, mMapper)
                                .map(any -> res)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(ex -> Timber.e(ex, "ERROR"))
                        .retry(3)
                        .first()
                .subscribe((res) -> {
                    // The backend's action, not the social network, decides whether this counts as
                    // a new registration.
                    loginedAction(res.action == LoginResponse.Action.register, socialPerson);
                }, ex -> Utils.userError(getActivity(),
                        ex,
                        "Can not request user social data",
                        "request social person error")));
    }

    /**
     * The alert is skipped when the fragment is no longer attached to an activity.
     */
    protected void handleError(final int id, final String errorMessage) {
        Timber.d("handleError: " + id + " with message: " + errorMessage);
        final Activity activity = getActivity();
        if(activity != null) {
            Utils.showAlert(activity, "ERROR: " + errorMessage);
        }
    }

    @Override
    public void onSocialNetworkManagerInitialized() {
        //when init SocialNetworks - get and setOnLoginCompleteListener
        for (SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
            // Networks that finish initializing receive this fragment for both login and
            // person-request callbacks.
            socialNetwork.setOnLoginCompleteListener(this);
            socialNetwork.setOnRequestCurrentPersonCompleteListener(this);
        }
    }

    protected void loginWith(int networkId) {
        // An already connected network skips its login dialog and goes straight to fetching the
        // current person.
        if (!mSocialNetworkManager.getSocialNetwork(networkId).isConnected()) {
            mSocialNetworkManager.getSocialNetwork(networkId).requestLogin();
        } else {
            onLoginSuccess(networkId);
        }
    }
}

/*
 * A settings panel that lists one row per login option and lets the user connect or disconnect
 * each account. In badge mode it also shows per-network toggles, and their states are written back
 * as badge settings. onCreate reads the arguments, and onViewCreated rebuilds every row whenever
 * the profile, badge or social settings stream emits. A row's connect click runs
 * socialButtonAction, whose profile refresh causes the next rebuild. The user's toggles live in
 * mapSwitchState, which survives rebuilds and is what save sends.
 */
package com.brivivel.android.app.fragments.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.profile.SignupStep2Fragment;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Triple;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.SocialSwitch;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class SocialPanelFragment extends BaseAppFragment {

    /**
     * Filled by the object graph in onAttach, so they are ready before onViewCreated subscribes to
     * the data facade.
     */
    @Inject ObjectMapper mMapper;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject SocialProvider mSocialProvider;

    @InjectView(R.id.social_panel_container) ViewGroup mButtonsLayout;
    @InjectView(R.id.progress_bar) ProgressBar mProgressBar;
    /**
     * The list order must match the five-entry isSocialEnabled array and SocialNetwork.values(). A
     * sixth switch without a matching array entry would index past the array.
     */
    @InjectViews({ R.id.email_switch, R.id.twitter_switch, R.id.facebook_switch,
            R.id.google_switch, R.id.linkedin_switch }) List<SocialSwitch> mSocialSwitches;

    protected static final String BADGE_ID = "badgeId";
    public static final String IS_FOR_BADGE = "isForBadge";

    private SocialNetworkManager mSocialNetworkManager;
    private String badgeId;
    private boolean isForBadge;

    /**
     * Keyed by network name and holding only the switches the user flipped; save sends one request
     * per entry.
     */
    private Map<String, Boolean> mapSwitchState = new HashMap<>();
    
    /**
     * Prefix for badge setting keys, which are this prefix followed by a network name.
     */
    private static final String DISABLE = "disable_";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseAppActivity) getActivity()).getObjectGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set, as newInstance does; badgeId may be null.
        badgeId = getArguments().getString(BADGE_ID);
        isForBadge = getArguments().getBoolean(IS_FOR_BADGE);

        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social_panel, container, false);
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @SuppressWarnings("all")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Observable<Badge> badgeObservable;
        // Without a badge id, a single null is emitted so that combineLatest, which waits for
        // every source, can still emit.
        if(badgeId != null) {
            badgeObservable = mReactiveDataFacade.getBadgesUpdates(badgeId);
        } else {
            badgeObservable = Observable.just(null);
        }

        // The spinner stays up until the first triple that passes the profile filter.
        setProgress(true);
        // Emits once all three sources have emitted, then again on each update of any of them, and
        // every emission rebuilds all rows. Triples without a profile are dropped, leaving the
        // spinner visible.
        Subscription subscription =
                Observable.combineLatest(mReactiveDataFacade.getProfileUpdates(), badgeObservable,
                                         mReactiveDataFacade.getSocialSettings(), Triple::new)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(triple -> triple.first != null)
                .subscribe(res -> {
                    setProgress(false);

                    Profile profile = res.first;
                    Badge badge = res.second;
                    SocialSettings socialSettings = res.third;

                    // Indices follow the order of mSocialSwitches and SocialNetwork.values()
                    boolean[] isSocialEnabled = new boolean[]{ !isForBadge, socialSettings.twitterLogin,
                            socialSettings.facebookLogin, socialSettings.googleLogin,
                            socialSettings.linkedinLogin };

                    // Maps network name to account id; a missing or empty id means the network is
                    // not connected.
                    Map<String, String> social = profile.social;
                    Map<String, String> profileSettings = profile.settings;

                    // Example: in badge mode with only Twitter and Google login allowed, indices 1
                    // and 3 are shown and 0, 2 and 4 are set to GONE.
                    for (int i = 0; i < mSocialSwitches.size(); i++) {
                        if (isSocialEnabled[i]) {
                            mSocialSwitches.get(i).setVisibility(View.VISIBLE);
                            SocialNetwork sn = SocialNetwork.values()[i];
                            SocialSwitch socialSwitch = mSocialSwitches.get(i);
                            String snName = sn.name();
                            String accountId = social.get(snName);
                            boolean isEnabled = true;

                            // Detached so a row rebuilt on a later emission keeps no listener from
                            // the previous pass; only badge-mode rows with an account get a new
                            // one.
                            socialSwitch.setSwitchListener(null);

                            // Not connected: the toggle is hidden, and tapping the row starts a
                            // connect.
                            if (TextUtils.isEmpty(accountId)) {
                                socialSwitch.showSwitch(false);
                                socialSwitch.setActive(false);
                            } else {
                                if (snName.equals(SocialNetwork.brivivel.name())) {
                                    socialSwitch.setAccountName(accountId);
                                } else {
                                    try {
                                        // The metadata is a JSON string stored under
                                        // "<name>_metadata" in the profile settings. If it is
                                        // missing or malformed, the error is logged and the
                                        // account name is left as it was.
                                        Map<String, String> socialMetadata = mMapper.readValue(profileSettings.get(snName +"_metadata"), mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
                                        String nickname = socialMetadata.get("nickname");
                                        socialSwitch.setAccountName(nickname);
                                    } catch (Exception e) {
                                        Timber.e(e, "Error while parsing social values");
                                    }
                                    if (isForBadge) {
                                        // A toggle the user already made outlives later
                                        // re-emissions. Otherwise the badge's "disable_<name>"
                                        // setting is inverted to get the switch state, and
                                        // networks without one start as enabled.
                                        Boolean state = mapSwitchState.get(snName);
                                        // Example: the user earlier turned a network off, so the
                                        // map holds false and the switch shows off even if the
                                        // badge has no disable setting for that network.
                                        isEnabled = state != null ? state : Utils.nullSafe(() -> {
                                            return !badge.settings.get(DISABLE + snName);
                                        }, true);
                                        socialSwitch.setActive(isEnabled);
                                        socialSwitch.setSwitchListener((buttonView, isChecked) -> {
                                            // Each flip is recorded by network name for save to
                                            // read later.
                                            mapSwitchState.put(snName, isChecked);
                                        });
                                    }
                                }
                                // The toggle is shown only in badge mode. For the brivivel entry
                                // and outside badge mode, isEnabled stays true.
                                socialSwitch.showSwitch(isForBadge);
                                socialSwitch.setActive(isEnabled);
                            }
                            // Captures the account id of this emission. After a connect or
                            // disconnect, the profile refresh emits again and rebinds the click
                            // with the new id.
                            socialSwitch.setConnectOnClickListener(v -> {
                                socialButtonAction(sn, accountId);
                            });
                        } else {
                            mSocialSwitches.get(i).setVisibility(View.GONE);
                        }
                    }
                });

        // Tied to the view's lifetime so the rebuild stops touching views once they are destroyed.
        unsubscrubeOnDestroyView(subscription);
    }

    private void setProgress(boolean inProgress) {
        // INVISIBLE rather than GONE keeps the layout's space while loading.
        mButtonsLayout.setVisibility(inProgress ? View.INVISIBLE : View.VISIBLE);
        mProgressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Connects or disconnects a network and then refreshes the profile. For brivivel with no
     * account, it opens the signup step, and the placeholder "ok" still triggers the profile
     * refresh.
     */
    private void socialButtonAction(final SocialNetwork sn, final String accountId) {
        setProgress(true);

        // Default used when no server action is needed, so the profile refresh below still runs.
        Observable<String> actionObservable = Observable.just("ok");
        // Only called on for connecting networks other than brivivel, where a library network is
        // expected.
        final com.androidsocialnetworks.lib.SocialNetwork socialNetwork =
                Utils.getSocialNetworkByBrivivelSn(mSocialNetworkManager, sn);

        if (TextUtils.isEmpty(accountId)) {
            if (sn != SocialNetwork.brivivel) {
                Observable<SocialPerson> requestPersonObservable;

                // Already logged in through the library: the login step is skipped and the person
                // is requested directly.
                if (socialNetwork.isConnected()) {
                    requestPersonObservable = SocialManagerUtils.requestPersonObservable(socialNetwork);
                } else {
                    requestPersonObservable =
                            SocialManagerUtils.loginObservable(socialNetwork)
                                    .flatMap(any -> SocialManagerUtils.requestPersonObservable(socialNetwork));
                }

                // The fetched person details are used to link the account to the profile.
                actionObservable = requestPersonObservable
                        .flatMap(socialPerson -> Utils.profileConnectAndFill(socialPerson, socialNetwork, mSocialProvider, mMapper));
            } else {
                getBaseActivity().switchContent(SignupStep2Fragment.newInstance(true));
            }
        } else {
            // An existing account is disconnected on the server first; the library logout happens
            // only after that call emits.
            actionObservable =
                    mSocialProvider.profileDisconnect(sn, accountId)
                    .doOnNext(s -> {
                        // The library may have no network for this entry, such as brivivel, so
                        // logout is skipped then.
                        if (socialNetwork != null) {
                            socialNetwork.logout();
                        }
                    });
        }

        // Every path ends in a profile refresh, which in turn re-renders the rows. finallyDo hides
        // the spinner on both success and error, and any error shows the same alert.
        Subscription subscription =
                actionObservable.flatMap(res -> mReactiveDataFacade.updateProfile())
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> setProgress(false))
                .subscribe(res -> {
                    Toast.makeText(getActivity(), "Profile updated", Toast.LENGTH_SHORT).show();
                }, ex -> {
                    Utils.showAlert(getActivity(), "Can not login");
                });

        unsubscrubeOnDestroyView(subscription);
    }

    /**
     * Sends one badgeSettings request per toggled network with the switch state inverted; for
     * example, a switch turned on sends disable_<name> as false. mergeDelayError lets all requests
     * finish before reporting an error, and count waits for completion. The result is true on
     * success and false if any request failed. With no toggles, no requests are made and the
     * result is true.
     */
    public Observable<Boolean> save(String badgeId) {
        return Observable.mergeDelayError(Observable.from(mapSwitchState.keySet())
            .map(key -> {
                Boolean state = mapSwitchState.get(key);
                return mSocialProvider.badgeSettings(badgeId, DISABLE + key, !state);
            })).count()
                .map(count -> true)
                .onErrorReturn(ex -> {
                    Timber.e(ex, "badge settings save failed");
                    return false;
                });
    }

    /**
     * Puts both arguments into the bundle that onCreate reads, so a fragment created without this
     * method has no arguments.
     */
    public static SocialPanelFragment newInstance(boolean isForBadge, String badgeId) {
        SocialPanelFragment fragment = new SocialPanelFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BADGE_ID, badgeId);
        bundle.putBoolean(IS_FOR_BADGE, isForBadge);
        fragment.setArguments(bundle);

        return fragment;
    }
}

/*
 * Builds the general settings panel. It holds a messaging toggle kept in step with the profile's
 * disable_messaging setting, and a badge counter and badges button, with the button hidden in
 * single mode. It also has a logout action and buttons that open the bundled privacy policy and
 * terms in a web view. The toggle, counter and button visibility are driven by streams bound to
 * the view's lifetime, while logout is bound to the fragment's lifetime.
 */
package com.brivivel.android.app.fragments.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;

import okio.BufferedSource;
import okio.Okio;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

public class ProfileSettingsFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.private_messages_container)
    ViewGroup mPrivateMessagesContainer;

    @InjectView(R.id.badges_button)
    View badgesButton;

    @InjectView(R.id.badges_count_textview)
    TextView mBadgesCountTextView;

    @AppId
    @Inject
    String appId;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    HoustonProvider mHoustonProvider;

    @Inject
    SocialProvider mSocialProvider;

    @ForApplication
    @Inject
    SharedPreferences mSharedPreferences;

    /**
     * Created in onCreate and used by logout to sign out of each initialized social network.
     */
    private SocialNetworkManager mSocialNetworkManager;

    /**
     * Profile setting key whose stored value is a boolean string, where "true" means messaging is
     * off.
     */
    private static final String DISABLE_MESSAGING = "disable_messaging";

    public static ProfileSettingsFragment newInstance() {
        return new ProfileSettingsFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.panel_general_settings;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toggle is built in code: a Switch on API 14 and later, a CheckBox before, centered
        // vertically in the container.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        CompoundButton button;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button = new Switch(getActivity());
        } else {
            button = new CheckBox(getActivity());
        }
        mPrivateMessagesContainer.addView(button, layoutParams);

        // The toggle shows messaging enabled, the inverse of the stored flag. "true" gives
        // unchecked, while a missing key parses as false and gives checked. Null profiles are
        // skipped.
        unsubscrubeOnDestroyView(
                mReactiveDataFacade.getProfileUpdates()
                        .filter(profile -> profile != null)
                        .map(profile -> !Boolean.parseBoolean(profile.settings.get(DISABLE_MESSAGING)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(button::setChecked));

        // A change writes the inverted state back, so checking stores "false", and then reloads
        // the profile. Errors are only logged and the toggle is not reverted.
        button.setOnCheckedChangeListener((buttonView, isChecked) ->  {
            unsubscrubeOnDestroyView(mSocialProvider.profileSettings(DISABLE_MESSAGING, Boolean.toString(!isChecked))
                    .flatMap(ok -> mReactiveDataFacade.updateProfile())
                    .subscribe(ignored -> {}, ex -> Timber.e(ex, "disable messages error")));
        });

        unsubscrubeOnDestroyView(mHoustonProvider.getApplicationConfig()
                .map(c -> c.data.isSingle())
                .subscribe(isSingle -> badgesButton.setVisibility(isSingle ? View.GONE : View.VISIBLE)));

        // A null badge list is shown as a count of 0.
        unsubscrubeOnDestroyView(mReactiveDataFacade.getMyBadgesUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(badges -> mBadgesCountTextView.setText(Integer.toString(badges != null ? badges.size() : 0))))
        ;
    }

    @OnClick(R.id.badges_button)
    protected void showBadges() {
        getBaseActivity().switchContent(BadgesListFragment.newInsance());
    }

    @OnClick(R.id.logout_button)
    protected void logout() {
        // Only the first event list emission is used, with an empty list as default, and each
        // event id's preference file is cleared. lastOrDefault(null) lets the chain reach the
        // server logout even when there are no events.
        unsubscrubeOnDestroy(
                mReactiveDataFacade.getEventListUpdates()
                        .map(resp -> resp.items)
                        .firstOrDefault(Collections.emptyList())
                        .lift(new FlattenOperator<Event>())
                        .map(event -> event.id)
                        .doOnNext(s -> clearEventData(s))
                        .lastOrDefault(null)
                        .flatMap(ignored -> mSocialProvider.logout())
                        .doOnNext(ignored -> {
                            // This runs only after the server logout emits. It clears the app
                            // preferences, the file named with a null event id and each
                            // initialized social network session; if logout fails, none of this
                            // runs and the user sees an error.
                            mSharedPreferences.edit().clear().apply();
                            clearEventData(null);
                            for (SocialNetwork socialNetwork: mSocialNetworkManager.getInitializedSocialNetworks()) {
                                socialNetwork.logout();
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ignored -> {
                                    // The main activity is restarted with only the app id, and
                                    // this activity finishes.
                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                    BaseAppActivity.putArgs(intent, appId, null);
                                    startActivity(intent);
                                    getActivity().finish();
                                },
                                ex -> Utils.userError(getActivity(), ex, "Can not logout now", "can not logout")));
    }

    /**
     * File names combine app id and event id: appId "a1" and eventId "42" give storate_a1_42, and
     * a null event id gives storate_a1_null.
     */
    private void clearEventData(String eventId) {
        String prefName = String.format("storate_%s_%s", appId, eventId);
        SharedPreferences prefs = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    @OnClick(R.id.pref_button)
    protected void openPrivatePolicy() {
        openAssetResource("privacy_policy.html", getString(R.string.private_policy));
    }

    @OnClick(R.id.tos_button)
    protected void openTermsOfServices() {
        openAssetResource("terms.html", getString(R.string.terms_of_services));
    }

    /**
     * The file text is passed to WebViewFragment as page content under the given title, replacing
     * the current content.
     */
    private void openAssetResource(String name, String title) {
        // The asset is read on the io scheduler and closed after. IOException is wrapped so it
        // reaches the error callback, which only logs it.
        Async.start(() ->{
                    try (BufferedSource source = Okio.buffer(Okio.source(getActivity().getAssets().open(name)))) {
                        return source.readUtf8();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(content -> getBaseActivity().switchContent(WebViewFragment.newInstance(title, content, false)),
                        ex -> Timber.e(ex, "Error opening %s", name));
    }
}

/*
 * Builds the sliding left menu: a ListView fed by a MergeAdapter that stacks section header rows,
 * an optional search row, a FeaturesAdapter of menu features and, in the non-event layout, an
 * events adapter of checked-in events. RxJava streams drive everything. Profile updates pick a
 * UIState that toggles the account, profile and back panels. Common settings toggle the powered-by
 * panel. The first application config decides how the list is assembled. Subscriptions are tied to
 * the view or fragment lifetime, and the list gets its adapter only after that first config
 * arrives. Taps turn a Feature into a fragment through getFeatureFragment and hand it to the
 * activity's switchContent, or open MainActivity for a tapped event.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.FeaturesAdapter;
import com.brivivel.android.app.adapters.MenuEventAdapter;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.EventCodeFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.PeopleFragment;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;
import com.brivivel.android.app.fragments.base.AbstractFeatureFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.guide.AboutListFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorsFragment;
import com.brivivel.android.app.fragments.guide.MapFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.fragments.guide.SchedulePagerFragment;
import com.brivivel.android.app.fragments.guide.SpeakersFragment;
import com.brivivel.android.app.fragments.guide.SponsorsFragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.fake.AttendeeFeature;
import com.brivivel.android.app.model.features.fake.BadgesFeature;
import com.brivivel.android.app.model.features.fake.EventCodeFeature;
import com.brivivel.android.app.model.features.fake.EventFeature;
import com.brivivel.android.app.model.features.fake.PeopleFeature;
import com.brivivel.android.app.model.features.fake.TimeLineFeature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.WebViewFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.requestademo.CommonSettings;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class LeftMenuFragment extends BaseAppFragment implements Injectable {

    /**
     * Its isSingle() hides the login label and, in setupFeatures, keeps the event-code entry out
     * of the menu for good.
     */
    @Inject
    AppMetadataHelper mAppMetadataHelper;

    /**
     * Receives the merged adapter only inside the first config callback in onViewCreated, so it
     * stays empty until that config emits.
     */
    @InjectView(R.id.menu_list_view)
    protected ListView mMenuListView;

    /**
     * Visible only in the NOT_LOGINED state set by switchUIState.
     */
    @InjectView(R.id.create_account_panel)
    protected View mCreateAccountLayout;
    /**
     * Visible only in the APP state; the event-layout branch also hides it when the config data is
     * an AppConfigDetails. Its click handler checks mUIState to choose between settings and
     * finishing the activity.
     */
    @InjectView(R.id.account_settings_container)
    protected View mAccountSettingsContainer;

    /**
     * Filled by Picasso from the attendee badge icon, with a rounded transformation and a fallback
     * avatar drawable.
     */
    @InjectView(R.id.avatar_image_view)
    ImageView mAvatarImageView;

    /**
     * Shown in both event states; tapping it opens the activity screen for the current attendee,
     * if one is loaded.
     */
    @InjectView(R.id.profile_container) protected View mProfileContainer;
    /**
     * Filled from the attendee badge; hidden whenever the company text is null or empty.
     */
    @InjectView(R.id.badge_company_text_view) protected TextView mBadgeCompanyTextView;
    /**
     * Filled from the attendee badge name on each attendee emission.
     */
    @InjectView(R.id.badge_name_text_view) protected TextView mBadgeNameTextView;

    /**
     * Shown only in EVENT_MULTI; tapping it finishes the hosting activity.
     */
    @InjectView(R.id.back_to_events_list_container) View backToEventsView;
    /**
     * Its visibility follows each common settings emission through updatePoweredByVisibility.
     */
    @InjectView(R.id.powered_by_brivivel_container) View poweredByBrivivelContainer;
    /**
     * Its click listener is replaced on every attendee emission: badge settings when an attendee
     * exists, the login or profile flow when it is null.
     */
    @InjectView(R.id.profile_settings_image_view) View profileSettingsButton;
    /**
     * Hidden for single apps and shown otherwise, set once from the first config.
     */
    @InjectView(R.id.login_label) View loginLabel;

    /**
     * Passed with the tapped event's id into the intent that starts MainActivity.
     */
    @AppId
    @Inject
    protected String mAppId;

    /**
     * Source of the application config; subscribed separately for the feature list, the list
     * layout and the UI state.
     */
    @Inject
    protected HoustonProvider mHoustonProvider;

    /**
     * Used here only for checking out of an event from the confirmation dialog.
     */
    @Inject
    SocialProvider mSocialProvider;

    /**
     * Reports opened features (when their type is non-empty) and successful checkouts.
     */
    @Inject
    KeenHelper mKeenHelper;

    /**
     * Supplies, asynchronously, the fragment that either logs the user in or completes the
     * profile.
     */
    @Inject
    FlowUtils mFlowUtils;

    /**
     * Shared reactive store: this fragment triggers refreshes with the update methods and listens
     * to profile, attendee, event tuple and settings streams.
     */
    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    // visual state
    private UIState mUIState = UIState.NOT_LOGINED;

    /**
     * The four layouts of the account area at the bottom of the menu. switchUIState maps each one
     * to the visibility of four panels, and NOT_LOGINED is also the first state emitted before any
     * profile is known.
     */
    enum UIState {
        NOT_LOGINED,
        APP,
        EVENT_MULTI,
        EVENT_SINGLE
    }

    @Override
    protected int getLayoutResource() {
        // Layout that holds every view bound by the InjectView fields above.
        return R.layout.fragment_left_menu;
    }

    /**
     * Set from the first config emission and read by onItemClick to offset the selected feature
     * index; stays false until that config arrives.
     */
    private boolean isEventOrSingleEvent = false;

    /**
     * Inflates a non-clickable section title row. addTopPadding picks the layout variant with
     * extra space above, used for every header except the top one in the event layout.
     */
    private View getHeader(String title, boolean addTopPadding) {
        View headerView = LayoutInflater.from(getActivity()).inflate(
                addTopPadding ?
                        R.layout.adapter_item_feature_header_with_top_padding :
                        R.layout.adapter_item_feature_header, null);
        ((TextView) headerView.findViewById(R.id.text)).setText(title);
        return headerView;
    }

    /**
     * Padded variant, used for the YOUR EVENTS header that follows the feature rows.
     */
    private View getHeader(String title) {
        return getHeader(title, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The refreshes below run once per fragment instance, not per view, because they are tied
        // to onDestroy; their results are ignored here and arrive through the matching get
        // streams.
        super.onCreate(savedInstanceState);

        unsubscrubeOnDestroy(
                mReactiveDataFacade.updateCommonSettings()
                        .subscribe(RxUtils.nop())
        );
        unsubscrubeOnDestroy(
                mReactiveDataFacade.updateSocialSettings()
                        .subscribe(RxUtils.nop())
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Observed on the main thread because each emission changes view visibility; a null
        // settings object leaves the panel visible.
        unsubscrubeOnDestroyView(
                mReactiveDataFacade.getCommonSettings()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::updatePoweredByVisibility)
        );

        // Rows appear in the order that the addView and addAdapter calls below are made, and
        // onItemClick's index arithmetic depends on that order.
        final MergeAdapter mergeAdapter = new MergeAdapter();
        // Filled asynchronously by setupFeatures, so its data may arrive before or after it is
        // added to the merged adapter.
        final FeaturesAdapter featuresAdapter = new FeaturesAdapter(getActivity());
        setupFeatures(featuresAdapter);

        // Kept as a cold source so each profile emission can take its own first config in
        // loadStateOnProfile.
        final Observable<AppStageConfig> appConfigObs =
                mHoustonProvider.getApplicationConfig();

        //update profile
        mReactiveDataFacade.updateProfile();

        // The concat emits NOT_LOGINED at once so the logged-out layout shows before any profile
        // is loaded; after that each non-null profile is mapped to a state. Null profiles are
        // filtered out, so a null emission leaves the current state unchanged.
        unsubscrubeOnDestroyView(
                Observable.concat(
                        Observable.just(UIState.NOT_LOGINED),
                        mReactiveDataFacade
                                .getProfileUpdates()
                                .filter(LeftMenuFragment::hasProfile)
                                .flatMap(profile -> LeftMenuFragment.loadStateOnProfile(appConfigObs, profile))
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::switchUIState)
        );

        // Only the first config builds the list structure; later config emissions change the
        // feature rows through setupFeatures but never re-run this layout code.
        unsubscrubeOnDestroyView(
                mHoustonProvider.getApplicationConfig()
                        .first()
                        .subscribe(config -> {
                            // Stored for onItemClick, which needs to know whether a search row
                            // sits between the header and the features.
                            isEventOrSingleEvent = config.data.isEventOrSingleEvent();

                            if (mAppMetadataHelper.isSingle()) {
                                loginLabel.setVisibility(View.GONE);
                            } else {
                                loginLabel.setVisibility(View.VISIBLE);
                            }

                            String mainMenuTitle;
                            // Example: an event app gets "EVENT MENU" with no top padding,
                            // followed by the search row; any other app gets a padded "MAIN MENU"
                            // header.
                            if (isEventOrSingleEvent) {
                                mainMenuTitle = "EVENT MENU";
                            } else {
                                mainMenuTitle = "MAIN MENU";
                            }

                            // Added with enabled set to false so the title row cannot be selected
                            // or tapped.
                            mergeAdapter.addView(
                                    getHeader(mainMenuTitle, !config.data.isEventOrSingleEvent()),
                                    false
                            );

                            // The search row is inflated against the list for layout params but
                            // not attached. Its own click listener opens the search screen, so
                            // onItemClick ignores it because it is neither a Feature nor an event
                            // tuple.
                            if (config.data.isEventOrSingleEvent()) {
                                final View v = LayoutInflater.from(getActivity()).inflate(
                                        R.layout.left_menu_search_button,
                                        mMenuListView,
                                        false
                                );
                                mergeAdapter.addView(v);
                                v.setOnClickListener(clickedView -> getBaseActivity().switchContent(
                                        new SearchFragment(),
                                        Source.LEFT_MENU,
                                        false,
                                        true
                                ));
                            }

                            // Feature rows come right after the header in the app layout, or after
                            // header and search row in the event layout.
                            mergeAdapter.addAdapter(featuresAdapter);

                            // The app layout adds a YOUR EVENTS section listing only the events
                            // the user is checked in to.
                            if (!config.data.isEventOrSingleEvent()) {
                                // This header starts visible but is hidden and deactivated as soon
                                // as a tuple list with no checked-in events arrives.
                                final View headerView = getHeader("YOUR EVENTS");
                                mergeAdapter.addView(headerView, false);

                                // The adapter's callback receives the tapped event's tuple and
                                // asks for confirmation before checking out, naming the event from
                                // the tuple's second element.
                                final MenuEventAdapter eventsAdapter =
                                        new MenuEventAdapter(
                                                getActivity(),
                                                eventCardTuple -> {

                                                    AlertDialog.Builder builder =
                                                            new AlertDialog.Builder(getActivity());

                                                    builder.setMessage(
                                                            String.format(
                                                                    "Are you sure you want to check-out " +
                                                                            "of %s?",
                                                                    eventCardTuple.second.name
                                                            )
                                                    );
                                                    // Cancel only dismisses the dialog.
                                                    builder.setNegativeButton(android.R.string.cancel, null);
                                                    builder.setPositiveButton(
                                                            android.R.string.ok,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which
                                                                ) {
                                                                    // Tied to fragment destruction rather than view
                                                                    // destruction, so a checkout still completes if the
                                                                    // view is torn down while the request is running.
                                                                    unsubscrubeOnDestroy(
                                                                            mSocialProvider
                                                                                    .checkout(eventCardTuple.first.id)
                                                                                    .observeOn(AndroidSchedulers.mainThread())
                                                                                    .subscribe(
                                                                                            checkoutStatus -> {
                                                                                                onCheckoutSucceeded(eventCardTuple, checkoutStatus);
                                                                                            },
                                                                                            ex -> onCheckoutFailed(eventCardTuple, ex)
                                                                                    )
                                                                    );
                                                                }

                                                                // Reports the checkout and refreshes the tuple list;
                                                                // the refreshed list flows back through
                                                                // getEventTuplesListUpdates, which drops events no
                                                                // longer checked in from the adapter.
                                                                private void onCheckoutSucceeded(ReactiveDataFacade.EventCardTuple tuple, String checkoutStatus) {
                                                                    mKeenHelper.reportCheckout(tuple.first.id);
                                                                    mReactiveDataFacade.updateEventTuplesList();
                                                                }

                                                                // Failure is only logged; the user sees no message
                                                                // and the list is left as it was.
                                                                private void onCheckoutFailed(ReactiveDataFacade.EventCardTuple tuple, Throwable ex) {
                                                                    Timber.e(ex, "failed to checkout event %s", tuple.first.id);
                                                                }
                                                            }
                                                    );
                                                    // The dialog is created and shown on each tap, with
                                                    // no reuse between taps.
                                                    builder.create().show();
                                                }
                                        );
                                mergeAdapter.addAdapter(eventsAdapter);

                                // Filtering runs on the io scheduler and keeps only tuples whose
                                // attendee exists and is checked in. Example: three tuples, one
                                // checked in, so the header is shown and one event row is swapped
                                // in.
                                unsubscrubeOnDestroyView(
                                        mReactiveDataFacade.getEventTuplesListUpdates()
                                                .observeOn(Schedulers.io())
                                                .flatMap(tuples ->
                                                        Observable.from(tuples)
                                                                .filter(it -> it.first.attendee != null && it.first.attendee.checkedIn)
                                                                .toList()
                                                )
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(tuples -> {
                                                    // Hides the header when the filtered list is empty.
                                                    headerView.setVisibility(
                                                            tuples.size() > 0 ? View.VISIBLE : View.GONE
                                                    );
                                                    // setActive also removes or restores the header as
                                                    // an adapter row, shifting the positions of later
                                                    // rows.
                                                    mergeAdapter.setActive(headerView, tuples.size() > 0);
                                                    // Replaces the events adapter's data with the
                                                    // filtered list.
                                                    eventsAdapter.swap(tuples);
                                                })
                                );
                            } else {
                                // Event layout branch: the account settings panel is hidden for
                                // AppConfigDetails configs and the badge area follows the current
                                // attendee.
                                if (config.data instanceof AppConfigDetails) {
                                    mAccountSettingsContainer.setVisibility(View.GONE);
                                }
                                unsubscrubeOnDestroyView(
                                        mReactiveDataFacade.getMyAttendeeUpdates()
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(attendee -> {
                                                    // A null attendee means no badge yet, so only the
                                                    // profile settings button is rewired.
                                                    if (attendee != null) {
                                                        mBadgeNameTextView.setText(
                                                                attendee.badge.attrs.name
                                                        );

                                                        // An empty company hides the company line instead of
                                                        // leaving a blank row.
                                                        if (!TextUtils.isEmpty(attendee.badge.attrs.company)) {
                                                            mBadgeCompanyTextView.setText(
                                                                    attendee.badge.attrs.company
                                                            );
                                                            mBadgeCompanyTextView.setVisibility(View.VISIBLE);
                                                        } else {
                                                            mBadgeCompanyTextView.setVisibility(View.GONE);
                                                        }

                                                        // An empty icon string becomes null because Picasso
                                                        // rejects an empty path but treats a null one as
                                                        // "show the placeholder".
                                                        String avatarUrl = attendee.badge.attrs.icon;
                                                        if ("".equals(avatarUrl)) {
                                                            avatarUrl = null;
                                                        }

                                                        // fit() scales to the measured view size; the
                                                        // transformation rounds the image using the
                                                        // round_radius and event_icon_border dimensions.
                                                        Picasso.with(getActivity())
                                                                .load(avatarUrl)
                                                                .error(R.drawable.left_menu_profile_avatar)
                                                                .placeholder(R.drawable.left_menu_profile_avatar)
                                                                .fit()
                                                                .error(R.drawable.left_menu_profile_avatar)
                                                                .placeholder(R.drawable.left_menu_profile_avatar)
                                                                .transform(new RoundedTransformation(
                                                                        getResources().getDimensionPixelSize(R.dimen.round_radius),
                                                                        getResources().getDimensionPixelSize(R.dimen.event_icon_border)
                                                                ))
                                                                .into(mAvatarImageView);

                                                        // Captures this attendee's badge id, so the listener
                                                        // must be replaced on every emission to stay
                                                        // current.
                                                        profileSettingsButton.setOnClickListener(v ->
                                                                getBaseActivity().switchContent(
                                                                        EventBadgeSettings.newInstance(
                                                                                attendee.badge.id
                                                                        ),
                                                                        Source.LEFT_MENU,
                                                                        false,
                                                                        true
                                                                )
                                                        );
                                                    } else {
                                                        // Each tap starts a new login or profile lookup and
                                                        // switches to whatever fragment it yields.
                                                        profileSettingsButton.setOnClickListener(v ->
                                                                unsubscrubeOnDestroyView(
                                                                        mFlowUtils.loginOrCompleteProfileFragment()
                                                                                .observeOn(AndroidSchedulers.mainThread())
                                                                                .subscribe(
                                                                                        nextFragment ->
                                                                                                getBaseActivity().switchContent(
                                                                                                        nextFragment
                                                                                                )
                                                                                )
                                                                )
                                                        );
                                                    }
                                                }, ex -> {
                                                    // Any error on the attendee stream is shown as an
                                                    // alert, and that subscription then stops receiving
                                                    // updates.
                                                    Utils.showAlert(getActivity(), ex.getLocalizedMessage());
                                                })
                                );
                            }

                            // The adapter is set only after every header, row and sub-adapter is
                            // added, so the list never sees a half-built structure.
                            mMenuListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                            //and after header list view setups items
                            mMenuListView.setAdapter(mergeAdapter);
                        })
        );
    }

    /**
     * Only an explicit false for showPoweredBy hides the panel; a null settings object keeps it
     * visible.
     */
    private void updatePoweredByVisibility(CommonSettings commonSettings) {
        boolean enabled = true;

        if ((commonSettings != null) && !commonSettings.showPoweredBy) {
            enabled = false;
        }

        poweredByBrivivelContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Used as a filter so that null profiles never reach loadStateOnProfile.
     */
    private static Boolean hasProfile(Profile p) {
        return p != null;
    }

    /**
     * Takes the first config per profile and maps it to a state: a single app gives EVENT_SINGLE,
     * otherwise the application stage type gives APP and any other type gives EVENT_MULTI.
     */
    private static Observable<UIState> loadStateOnProfile(final Observable<AppStageConfig> appConfigObs, final Profile p) {

        return appConfigObs
                .first()
                .map(
                        appConfig -> {
                            if (appConfig.data.isSingle()) {
                                return UIState.EVENT_SINGLE;
                            } else {
                                if (appConfig.data.getType() == ConfigDetails.AppStageType.application) {
                                    return UIState.APP;
                                } else {
                                    return UIState.EVENT_MULTI;
                                }
                            }

                        }
                );
    }

    /**
     * Keeps the feature rows in step with both the config and the event tuple list, rebuilding the
     * whole list on each change.
     */
    private void setupFeatures(final FeaturesAdapter featuresAdapter) {

        Observable<Boolean> loadEventCodeFeature;
        // Single apps never show the event-code entry.
        if (mAppMetadataHelper.isSingle()) {
            loadEventCodeFeature = Observable.just(false);
        } else {
            // Starts with false so the features can render before the tuple list arrives;
            // combineLatest emits only after every source has emitted once.
            loadEventCodeFeature = Observable.concat(
                    Observable.just(false),
                    mReactiveDataFacade.getEventTuplesListUpdates()
                            .flatMap(LeftMenuFragment::checkNoVisibleEvents)
            );
        }

        // Each new config or tuple result rebuilds the full feature list on the main thread and
        // swaps it into the adapter.
        unsubscrubeOnDestroyView(
                Observable.combineLatest(
                        mHoustonProvider.getApplicationConfig(),
                        loadEventCodeFeature,
                        Pair::new
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(LeftMenuFragment::buildFeatures)
                        .subscribe(featuresAdapter::swap)
        );
    }

    // true when there is at least one hidden event the user hasn't attended
    private static Observable<Boolean> checkNoVisibleEvents(List<ReactiveDataFacade.EventCardTuple> eventsTuples) {
        // isEmpty gives true when no tuple passes the filter, and negate turns that into false.
        // Example: a hidden, unattended event plus a public one leaves one match, so the result is
        // true and the event-code entry appears.
        return Observable
                .from(eventsTuples)
                .filter(LeftMenuFragment::isNotAttendedAvailable)
                .isEmpty()
                .map(LeftMenuFragment::negate);
    }

    private static Boolean isHiddenVisibility(ReactiveDataFacade.EventCardTuple eventCard) {
        // Compares the tuple's visibility to the literal "hidden"; it is reached only through
        // Utils.nullSafe with false as the fallback.
        return eventCard.second.visibility.equals("hidden");
    }

    private static Boolean isNotAttendedAvailable(ReactiveDataFacade.EventCardTuple eventCard) {
        // Both conditions must hold: the event is hidden and the tuple's event is not marked
        // attended.
        return Utils.nullSafe(() -> isHiddenVisibility(eventCard), false) && !eventCard.first.attended;
    }

    private static Boolean negate(Boolean value) {
        // Exists so the negation can be passed as a method reference to map.
        return !value;
    }

    /**
     * Merges the config's features with synthetic entries that have no config counterpart.
     */
    private static List<Feature> buildFeatures(Pair<AppStageConfig, Boolean> p) {
        final AppStageConfig appStageConfig = p.first;
        final boolean needLoadEventCode = p.second;

        List<Feature> features;
        // Copies into a new list so sorting and insertion never touch the config's own list; a
        // null list gives an empty menu aside from the synthetic entries.
        if (appStageConfig.data.features != null) {
            features = new ArrayList<>(appStageConfig.data.features);
        } else {
            features = new ArrayList<>();
        }
        // Sort features for Views
        Collections.sort(features, new DataUtils.PriorityComparator());

        // Add fake features
        if (appStageConfig.data.isEventOrSingleEvent()) {
            // The event layout always starts with the timeline and then the attendee entry, ahead
            // of the priority-sorted features.
            features.add(0, new TimeLineFeature());
            features.add(1, new AttendeeFeature());
        } else {
            // Insertion order matters here. Example: sorted features [A, B] with needLoadEventCode
            // true become [EventCode, A, B], then [Event, EventCode, A, B].
            if (needLoadEventCode) {
                features.add(0, new EventCodeFeature());
            }
            features.add(0, new EventFeature());
        }

        return features;
    }

    @OnItemClick(R.id.menu_list_view)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Feature rows open a fragment in this activity; event tuple rows start a new activity;
        // other rows are ignored.
        if (parent.getAdapter().getItem(position) instanceof Feature) {
            Feature feature = (Feature) parent.getAdapter().getItem(position);
            try {
                // Any exception from getFeatureFragment, such as an unknown feature type or a web
                // view feature with no data, lands in the catch below.
                BaseFragment fragment = getFeatureFragment(mKeenHelper, feature, getBaseActivity());
                getBaseActivity().switchContent(fragment, Source.LEFT_MENU, true, false);

                // getAdapter(position) returns the sub-adapter that owns this position; it must be
                // the FeaturesAdapter, because that adapter is the only one yielding Feature
                // items.
                final FeaturesAdapter adapter = (FeaturesAdapter) (((MergeAdapter) parent
                        .getAdapter()).getAdapter(position));
                // Subtracts the header row, plus the search row in the event layout. Example: in
                // the event layout, position 3 gives 3 - 1 - 1 = 1, the second feature.
                adapter.setSelectedIndex(position - 1 - (!isEventOrSingleEvent ? 0 : 1));
            } catch (Exception e) {
                e.printStackTrace();
                // Appending "" turns a null message into the text "null" instead of passing null
                // to the alert.
                Utils.showAlert(getActivity(), e.getLocalizedMessage() + "");
            }
        } else {
            if (parent.getAdapter().getItem(position) instanceof ReactiveDataFacade.EventCardTuple) {
                Event event = ((ReactiveDataFacade.EventCardTuple) parent.getAdapter().getItem(position)).first;
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // The new activity gets the app id and the tapped event's id as its arguments.
                BaseAppActivity.putArgs(intent, mAppId, event.id);
                startActivity(intent);
            }
        }

    }

    /**
     * Reports the feature when its type is non-empty, then picks a fragment by walking an
     * instanceof chain from top to bottom. The first match wins, so a feature class that extends
     * another class in the chain must be checked above it.
     */
    public static BaseFragment getFeatureFragment(KeenHelper keenHelper, Feature feature, BaseAppActivity activity) {
        if (!TextUtils.isEmpty(feature.type)) {
            keenHelper.reportFeature(feature);
        }
        BaseFragment fragment;
        // Exhibit map and news both use the pager with the true flag; Twitter uses the pager
        // without it.
        if (feature instanceof ExhibitMapFeature) {
            fragment = PagerFragment.newInstance(feature, true);
        } else if (feature instanceof MapFeature) {
            fragment = MapFragment.newInstance(feature.id, feature.name);
        } else if (feature instanceof ExhibitorsFeature) {
            fragment = AbstractFeatureFragment.create((ExhibitorsFeature) feature, ExhibitorsFragment.class, activity);
        } else if (feature instanceof NewsFeature) {
            fragment = PagerFragment.newInstance(feature, true);
        } else if (feature instanceof ScheduleFeature) {
            fragment = SchedulePagerFragment.newInstance(feature);
        } else if (feature instanceof SpeakersFeature) {
            fragment = AbstractFeatureFragment.create((SpeakersFeature) feature, SpeakersFragment.class, activity);
        } else if (feature instanceof TwitterFeature) {
            fragment = PagerFragment.newInstance(feature);
        } else if (feature instanceof TimeLineFeature) {
            fragment = new TimeLineFragment();
        } else if (feature instanceof PeopleFeature) {
            fragment = PeopleFragment.newInstance();
        } else if (feature instanceof SponsorsFeature) {
            fragment = AbstractFeatureFragment.create((SponsorsFeature) feature, SponsorsFragment.class, activity);
        } else if (feature instanceof AboutFeature) {
            fragment = AbstractFeatureFragment.create((AboutFeature) feature, AboutListFragment.class, activity);
        } else if (feature instanceof EventFeature) {
            fragment = EventsListFragment.newInstance();
        } else if (feature instanceof BadgesFeature) {
            fragment = BadgesListFragment.newInsance();
        } else if (feature instanceof AttendeeFeature) {
            fragment = new AttendeeFragment();
        } else if (feature instanceof WebViewFeature) {
            // A web view feature without its webview data cannot be opened and throws; onItemClick
            // turns this into an alert.
            if (((WebViewFeature) feature).webview == null) {
                throw new IllegalStateException("WebView is empty!");
            } else {
                fragment = WebViewFeatureFragment.newInstance(
                        feature.name,
                        ((WebViewFeature) feature).webview.url
                );
            }
        } else if (feature instanceof EventCodeFeature) {
            fragment = EventCodeFragment.newInstance();
        } else {
            // Unmatched feature classes throw and are reported to the user by onItemClick.
            throw new IllegalStateException("Can't find Fragment for this feature: " + feature);
        }
        return fragment;
    }

    @OnClick({R.id.login_create_image_view})
    protected void onProfileClicked() {
        unsubscrubeOnDestroyView(
                mFlowUtils.loginOrCompleteProfileFragment()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::switchToFragment)
        );

    }

    private void switchToFragment(BaseAppFragment nextFragment) {
        // Uses the same switchContent flags as the search and badge settings screens, which differ
        // from the flags used for feature screens.
        getBaseActivity().switchContent(nextFragment, Source.LEFT_MENU, false, true);
    }

    @OnClick(R.id.powered_by_brivivel_container)
    public void onPoweredByBrivivelClick() {
        // Opens the powered-by screen with the same switchContent flags as feature screens.
        getBaseActivity().switchContent(PoweredByBrivivelFragment.newInstance(), Source.LEFT_MENU, true, false);
    }

    @OnClick(R.id.account_settings_container)
    public void onAccoutSettingsClick() {
        // Only the APP state opens app settings; in any other state the tap finishes the activity.
        if (mUIState == UIState.APP) {
            getBaseActivity().switchContent(AppSettingsFragment.newInstance(), Source.LEFT_MENU, true, false);
        } else {
            getBaseActivity().finish();
        }
    }

    @OnClick(R.id.back_to_events_list_container)
    public void onBackToEventsListClick() {
        // Finishing returns to whatever activity launched this one.
        getBaseActivity().finish();
    }

    @OnClick(R.id.profile_container)
    public void onProfileClick() {
        // Takes only the current attendee; a null attendee is filtered out, so a tap before it
        // loads does nothing.
        unsubscrubeOnDestroyView(
                mReactiveDataFacade.getMyAttendeeUpdates()
                        .first()
                        .filter(LeftMenuFragment::isAttendeeLoaded)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::openAttendeeFragment, this::showProfileError)
        );
    }

    private static Boolean isAttendeeLoaded(Attendee liveAttendee) {
        // Used as the filter that drops null attendees before openAttendeeFragment runs.
        return liveAttendee != null;
    }

    private void openAttendeeFragment(Attendee liveAttendee) {
        // Opens the activity screen keyed by the attendee's id.
        BaseFragment fragment = AttendeeActivityFragment.newInstance(liveAttendee.id);
        getBaseActivity().switchContent(fragment, Source.LEFT_MENU, false, true);
    }

    private void showProfileError(Throwable ex) {
        // Any error on the attendee lookup is shown as an alert with its message.
        Utils.showAlert(getActivity(), ex.getMessage());
    }

    private void switchUIState(UIState uiState) {
        // Stored for onAccoutSettingsClick before the panels change.
        mUIState = uiState;

        // Each case sets all four panels explicitly, so nothing from the previous state carries
        // over.
        switch (uiState) {
            case NOT_LOGINED:
                mCreateAccountLayout.setVisibility(View.VISIBLE);
                mAccountSettingsContainer.setVisibility(View.GONE);
                mProfileContainer.setVisibility(View.GONE);
                backToEventsView.setVisibility(View.GONE);
                break;
            case APP:
                mCreateAccountLayout.setVisibility(View.GONE);
                mAccountSettingsContainer.setVisibility(View.VISIBLE);
                mProfileContainer.setVisibility(View.GONE);
                backToEventsView.setVisibility(View.GONE);
                break;
            case EVENT_MULTI:
                mProfileContainer.setVisibility(View.VISIBLE);
                backToEventsView.setVisibility(View.VISIBLE);
                mCreateAccountLayout.setVisibility(View.GONE);
                mAccountSettingsContainer.setVisibility(View.GONE);
                break;
            case EVENT_SINGLE:
                backToEventsView.setVisibility(View.GONE);
                mProfileContainer.setVisibility(View.VISIBLE);
                mCreateAccountLayout.setVisibility(View.GONE);
                mAccountSettingsContainer.setVisibility(View.GONE);
                break;
        }
    }
}

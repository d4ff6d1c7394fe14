/*
 * Shows the details of one event and a check-in button whose label, icon, color and click action
 * depend on login state, the check-in window and the ticketing setup. onCreate builds a cached
 * stream that pairs the matching event tuple with a logged-in flag. onViewCreated subscribes to
 * that stream and redraws the whole card on each emission. Taps lead to signup, an event password
 * screen, an Eventbrite login screen or the badge list, and the callbacks onEnterAccessCode,
 * onEventbriteResponse and onBadgeSelected carry the flow on. A chosen badge sends a check-in
 * request; on success the event list is refreshed and the event opens in MainActivity.
 */
package com.brivivel.android.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteAttendeeReceiver;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.HeaderView;
import com.brivivel.android.app.widget.ProgressLayout;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class EventCardFragment
        extends BaseAppFragment
        implements Injectable, BadgesListFragment.BadgeSelectListener, EventbriteAttendeeReceiver {

    /**
     * Argument key under which newInstance stores the event id that onCreate reads back.
     */
    protected static final String EVENT_ID = "eventId";

    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;

    @InjectView(R.id.header_view) HeaderView mHeaderView;

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject KeenHelper mKeenHelper;
    @Inject SocialProvider mSocialProvider;
    @ForApplication @Inject SharedPreferences mAppSharedPreferences;

    @InjectView(R.id.venue) TextView venue;

    @InjectView(R.id.mapImageView) ImageView staticMapImageView;

    @InjectView(R.id.location) TextView location;

    @InjectView(R.id.description) TextView description;

    @InjectView(R.id.buy_tickets) View mBuyTicketsButton;

    @InjectView(R.id.check_in_button) BrivivelButton mCheckInButton;

    @Inject @AppId String appId;

    /**
     * Read from the arguments in onCreate, then matched against tuple.first.id and sent with every
     * check-in request and with the intent that opens the event.
     */
    private String mEventId;

    /**
     * Set only by onEventbriteResponse and never cleared in this class; while non-null,
     * onBadgeSelected takes the Eventbrite check-in path instead of the plain one.
     */
    private EventbriteAttendee mEventbriteAttendee;

    /**
     * Built once in onCreate, so it outlives each view; cache shares one upstream subscription and
     * replays stored items to later subscribers, which lets a view created again redraw from data
     * already received.
     */
    private Observable<Pair<ReactiveDataFacade.EventCardTuple, Boolean>> mCardLoginedPair;

    /**
     * The arguments carry only the event id, built into a bundle by Utils.fromStringPair.
     */
    public static EventCardFragment newInstance(String eventId) {
        EventCardFragment f = new EventCardFragment();
        f.setArguments(Utils.fromStringPair(EVENT_ID, eventId));
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance.
        mEventId = getArguments().getString(EVENT_ID);

        // Any non-null profile counts as logged in; an error becomes false instead of failing the
        // combined stream.
        Observable<Boolean> isLoginedObservable = mReactiveDataFacade
                .getProfileUpdates()
                .map(profile -> profile != null)
                .onErrorReturn(ex -> false);

        Observable<ReactiveDataFacade.EventCardTuple> eventCardTupleObservable = mReactiveDataFacade
                .getEventTuplesListUpdates()
                .map(list -> {
                    // Linear search by id in which the first match wins; if no tuple matches, the
                    // exception thrown inside map becomes onError on the combined stream, which
                    // the error handler in onViewCreated turns into an alert and a back press.
                    for (ReactiveDataFacade.EventCardTuple tuple: list) {
                        if (tuple.first.id.equals(mEventId)) {
                            return tuple;
                        }
                    }

                    throw new IllegalStateException("No such event");
                });

        // combineLatest emits once both sources have emitted at least once and again whenever
        // either one changes, so the card redraws on profile or list updates; results go to the
        // main thread because the subscriber touches views.
        mCardLoginedPair =
                Observable.combineLatest(
                        eventCardTupleObservable,
                        isLoginedObservable,
                        (tuple, logined) -> new Pair<>(tuple, logined))
                .observeOn(AndroidSchedulers.mainThread())
                .cache(1)
        ;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_event_card;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The spinner shows until the first pair arrives, when the subscriber switches the layout
        // to content.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        // Computed once per view and captured for rounding the map image on every emission.
        final int imageRadius = getResources().getDimensionPixelSize(R.dimen.extra_small_margin);

        unsubscrubeOnDestroyView(
                mCardLoginedPair
                        .subscribe(pair -> {
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);

                            ReactiveDataFacade.EventCardTuple tuple = pair.first;
                            boolean isLogined = pair.second;
                            Timber.d("update for event card, tule %s, isLogined = %b", tuple, isLogined);

                            Event event = tuple.first;
                            EventCard eventCard = tuple.second;

                            // True only when the card has Eventbrite ticketing and its settings
                            // require login; it picks the Eventbrite icon and color and the
                            // Eventbrite login path below.
                            final boolean eventbright = eventCard.hasEventbrite() && eventCard.ticketing.settingsRequireLogin;

                            Timber.d("Setup check in button");
                            // Branch order decides the result: a logged-in user already checked in
                            // sees Open event even outside the check-in window, and the window
                            // checks run before the login check, so a logged-out user outside the
                            // window gets the alert rather than signup.
                            if (isLogined && event.attendee != null && event.attendee.checkedIn) {
                                Timber.d("isLogined && event.attendee != null && event.attendee.checkedIn");
                                mCheckInButton.setText("Open event");
                                mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_ok));
                                mCheckInButton.setBackgroundDrawableColor(getResources().getColor(R.color.brivivel_blue));
                                mCheckInButton.setOnClickListener((v) -> {
                                    openEvent();
                                });
                            } else {
                                Timber.d("eventCard.startCheckins: " + eventCard.startCheckins);
                                Timber.d("eventCard.startCheckinsDate : " + eventCard.startCheckinsDate);

                                // This case applies only when startCheckins equals "date" and a
                                // date is set; for example, with startCheckinsDate one hour ahead,
                                // the label reads "Check in starts in" plus the relative span, and
                                // a tap shows the opening date with year and abbreviations.
                                if (eventCard.startCheckins != null && eventCard.startCheckinsDate != null
                                        && eventCard.startCheckins.equals("date")
                                        && System.currentTimeMillis() < eventCard.startCheckinsDate.getTime()) {
                                    Timber.d("checkin is not available yet...");
                                    mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_checkin_starts_in));
                                    mCheckInButton.setBackgroundDrawableColor(0xFF9BCEED);
                                    mCheckInButton.setText("Check in starts in " + Utils.getRelativeTimeSpanString(eventCard.startCheckinsDate.getTime()));
                                    mCheckInButton.setOnClickListener((v) -> {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Alert");
                                        builder.setMessage("This event opens for check in\non " +
                                                DateUtils.formatDateTime(getActivity(), eventCard.startCheckinsDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_YEAR |
                                                                DateUtils.FORMAT_ABBREV_ALL));
                                        builder.setPositiveButton(android.R.string.ok, null);
                                        builder.create().show();
                                    });
                                } else if (eventCard.endCheckins != null && eventCard.endCheckinsDate != null
                                        && eventCard.endCheckins.equals("date")
                                        && System.currentTimeMillis() > eventCard.endCheckinsDate.getTime()) {
                                    // Mirrors the start case: endCheckins must equal "date", an
                                    // end date must be set and the current time must be past it; a
                                    // tap only shows an alert.
                                    Timber.d("checkin is already closed...");
                                    mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_checkin_closed));
                                    mCheckInButton.setBackgroundDrawableColor(0xFF9BCEED);
                                    mCheckInButton.setText("Check in is now closed");
                                    mCheckInButton.setOnClickListener((v) -> {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Alert");
                                        builder.setMessage("This event is now closed and\nno longer accepting check ins.");
                                        builder.setPositiveButton(android.R.string.ok, null);
                                        builder.create().show();
                                    });
                                } else if (!isLogined) {
                                    // Logged out and inside the window: a tap starts profile
                                    // creation through login().
                                    Timber.d("!isLogined");
                                    mCheckInButton.setText("Check In");
                                    mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_ok));
                                    mCheckInButton.setBackgroundDrawableColor(getResources().getColor(R.color.brivivel_blue));
                                    mCheckInButton.setOnClickListener((v) -> {
                                        login();
                                    });
                                } else {
                                    Timber.d("loginned...");

                                    // When attended is true, event.attendee and its badge must be
                                    // non-null, because the badge id is read at once; a tap checks
                                    // in with that badge and reports isFirstTime as false.
                                    if (event.attended) {
                                        Timber.d("event.attended");
                                        final String badgeId = event.attendee.badge.id;
                                        mCheckInButton.setText("Check In");
                                        if (eventbright) {
                                            mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_event_card_eventbrite));
                                            mCheckInButton.setBackgroundDrawableColor(0xFFEE6632);
                                        } else {
                                            mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_ok));
                                            mCheckInButton.setBackgroundDrawableColor(getResources().getColor(R.color.brivivel_blue));
                                        }
                                        mCheckInButton.setOnClickListener((v) -> {
                                            checkInWithBadge(badgeId, false);
                                        });
                                    } else {
                                        Timber.d("not attended");

                                        if (eventbright) {
                                            Timber.d("eventbright");

                                            // Buy tickets visibility is set only on this path; on
                                            // every other path it keeps whatever state it already
                                            // had.
                                            mBuyTicketsButton.setVisibility(eventCard.ticketing.settingsSellTickets
                                                    ? View.VISIBLE : View.GONE);

                                            mCheckInButton.setText("Check In");
                                            mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_event_card_eventbrite));
                                            mCheckInButton.setBackgroundDrawableColor(0xFFEE6632);

                                            mCheckInButton.setOnClickListener((v) -> {
                                                // Protected events open the password screen first,
                                                // with the Eventbrite flag true, the ticketing event
                                                // id and request code 31; otherwise the Eventbrite
                                                // login opens with request code 42. A false from
                                                // nullSafe counts as not protected.
                                                if (Utils.nullSafe(() -> eventCard.visibility.equals("protected"), false)) {
                                                    final EventPasswordFragment access = EventPasswordFragment
                                                            .newInstance(eventCard.eventCode, true, eventCard.ticketing.eventId);
                                                    access.setTargetFragment(EventCardFragment.this, 31);
                                                    getBaseActivity().switchContent(access);
                                                } else {
                                                    final EventbriteLoginFragment eventbriteLogin = EventbriteLoginFragment
                                                            .newInstance(mEventId, eventCard.ticketing.eventId);
                                                    eventbriteLogin.setTargetFragment(EventCardFragment.this, 42);
                                                    getBaseActivity().switchContent(eventbriteLogin);
                                                }
                                            });
                                        } else {
                                            Timber.d("not eventbright");

                                            mCheckInButton.setText("Check In");
                                            mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_ok));
                                            mCheckInButton.setBackgroundDrawableColor(getResources().getColor(R.color.brivivel_blue));
                                            mCheckInButton.setOnClickListener((v) -> {
                                                // Same password gate without the Eventbrite flag or
                                                // ticketing id; unprotected events go straight to
                                                // the badge list with no prefilled data.
                                                if (Utils.nullSafe(() -> eventCard.visibility.equals("protected"), false)) {
                                                    final EventPasswordFragment access = EventPasswordFragment
                                                            .newInstance(eventCard.eventCode, false, null);
                                                    access.setTargetFragment(EventCardFragment.this, 31);
                                                    getBaseActivity().switchContent(access);
                                                } else {
                                                    openBadgeSelector(null);
                                                }
                                            });
                                        }
                                    }
                                }
                            }

                            // Set on every emission whatever branch ran, and it reads
                            // eventCard.ticketing on tap, so ticketing must be present whenever
                            // the button can be pressed.
                            mBuyTicketsButton.setOnClickListener((v) -> {
                                Utils.openEventbriteBuyTicketsPage(getBaseActivity(), eventCard.ticketing.eventId);
                            });

                            // Venue and address fill their views when given and hide them
                            // otherwise, as the helper's name states.
                            Utils.setValueOrHide(eventCard.venue, venue);
                            Utils.setValueOrHide(eventCard.address, location);

                            // Empty about text leaves the description text as it was and only adds
                            // padding on all four sides.
                            if (!TextUtils.isEmpty(eventCard.about)) {
                                description.setText(eventCard.about);
                            } else {
                                int padding = getResources().getDimensionPixelSize(R.dimen.extra_small_margin);
                                description.setPadding(padding, padding, padding, padding);
                            }

                            // Any exception while filling the header falls back to its
                            // placeholder, so a header problem does not reach the stream's error
                            // handler.
                            try {
                                mHeaderView.setVisibility(View.VISIBLE);
                                // The literal is the color used when no APP_COLOR is stored.
                                mHeaderView.setEventCard(eventCard, mAppSharedPreferences.getInt(BaseAppActivity.APP_COLOR, 0xFF249CDD));
                            } catch (Exception e) {
                                mHeaderView.showPlaceholder();
                            }

                            // The map URL is built from the view's measured size at the time of
                            // each emission, centered on and marked at the event coordinates at
                            // zoom 13.
                            int w = staticMapImageView.getMeasuredWidth();
                            int h = staticMapImageView.getMeasuredHeight();
                            String staticMapUrl = Utils.StatiGoogleMapBuilder.create(w, h, 2)
                                    .zoom(13)
                                    .center(eventCard.lat, eventCard.lng)
                                    .addMarker(eventCard.lat, eventCard.lng)
                                    .build();
                            // Picasso loads the map image into the view with corners rounded by
                            // imageRadius.
                            Picasso.with(getActivity())
                                    .load(staticMapUrl)
                                    .transform(new RoundedTransformation(imageRadius, 0))
                                    .into(staticMapImageView);
                        }, (ex) -> {
                            // Every stream error, including the "No such event" exception from
                            // onCreate, shows an alert and leaves this screen.
                            Timber.e(ex, "failed to show eventCard");
                            Utils.showAlert(getActivity(), "Even can not be shown");
                            getBaseActivity().onBackPressed();
                        })
        );
    }

    /**
     * The badge list gets this fragment as its listener for onBadgeSelected; with an attendee, its
     * data becomes a ProfileDataBundle that prefills the list.
     */
    private void openBadgeSelector(EventbriteAttendee eventbriteAttendee) {
        final BadgesListFragment fragment = BadgesListFragment.newInsance(EventCardFragment.this);
        if (eventbriteAttendee != null) {
            final ProfileDataBundle initialData = ProfileDataBundle.fromEventbriteAttendee(eventbriteAttendee);
            fragment.setInitialData(initialData);
        }
        getBaseActivity().switchContent(fragment);
    }

    private void login() {
        // Opens the first signup step through FlowUtils in place of a direct login screen.
        FlowUtils.showCreateProfileFragment(new SignupStep1Fragment(), getBaseActivity());
    }

    private void openEvent() {
        // pop this card and the screen below it before opening the event; the first press
        // detaches this fragment, so the activity is held here
        final BaseAppActivity activity = getBaseActivity();
        activity.onBackPressed();
        activity.onBackPressed();

        // The new MainActivity gets the app id and this event id through putArgs.
        final Intent intent = new Intent(activity, MainActivity.class);
        BaseAppActivity.putArgs(intent, appId, mEventId);
        activity.startActivity(intent);
    }

    /**
     * Plain check-in for this event; isFirstTime is only passed on to the analytics report after
     * success.
     */
    private void checkInWithBadge(String badgeId, final boolean isFirstTime) {
        metaCheckin(mSocialProvider.checkin(mEventId, badgeId), isFirstTime);
    }

    /**
     * Eventbrite check-in sends the attendee's email, order id and barcode along with the badge
     * and event ids, and is always reported as a first check-in.
     */
    private void checkInWithEventbrite(String badgeId, final EventbriteAttendee er) {
        metaCheckin(mSocialProvider.eventbriteCheckin(badgeId, er.email, er.orderId, er.barcode, mEventId), true);
    }

    /**
     * The event list refresh runs in doOnNext, before the success handler opens the event, so the
     * card stream sees the new attendee state. Both handlers check getActivity() because the
     * response may arrive after the fragment has detached.
     */
    private void metaCheckin(Observable<String[]> checkinObs, final boolean isFirstTime) {
        // This subscription is not tied to the view, so the request finishes and refreshes the
        // list even if the view is gone meanwhile.
        checkinObs.observeOn(AndroidSchedulers.mainThread())
                .doOnNext((any) -> mReactiveDataFacade.updateEventTuplesList())
                .subscribe((resp) -> {
                    // The check-in is reported before the activity check, so it is counted even
                    // when the fragment has detached.
                    mKeenHelper.reportCheckin(mEventId, isFirstTime);
                    if (getActivity() != null) {
                        openEvent();
                    }
                }, (ex) -> {
                    if (getActivity() != null) {
                        Utils.showAlert(getActivity(), "error: " + ex.getMessage());
                    }
                    Timber.e(ex, "error while checkin");
                });
    }

    @Override
    public void onBadgeSelected(String badgeId) {
        // The attendee stored by onEventbriteResponse picks the path; without one, the plain
        // check-in runs as a first check-in.
        if (mEventbriteAttendee != null) {
            checkInWithEventbrite(badgeId, mEventbriteAttendee);
        } else {
            checkInWithBadge(badgeId, true);
        }
    }

    @Override
    public void onEventbriteResponse(EventbriteAttendee response) {
        // Kept so that the badge picked next goes through the Eventbrite check-in with this
        // attendee's details.
        mEventbriteAttendee = response;
        openBadgeSelector(mEventbriteAttendee);
    }

    @Override
    public String getTitle(Context context) {
        return "About Event";
    }

    /**
     * With paramIsEventbrite, goes on to the Eventbrite login for paramEventID with request code
     * 42, as the unprotected Eventbrite tap does; otherwise opens the badge list with no prefilled
     * data.
     */
    public void onEnterAccessCode(boolean paramIsEventbrite, String paramEventID) {
        if (paramIsEventbrite) {
            final EventbriteLoginFragment access = EventbriteLoginFragment.newInstance(mEventId, paramEventID);
            access.setTargetFragment(EventCardFragment.this, 42);
            getBaseActivity().switchContent(access);
        } else {
            openBadgeSelector(null);
        }
    }
}

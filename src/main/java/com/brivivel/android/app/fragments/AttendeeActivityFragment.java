/*
 * Shows one attendee's profile screen: a header with badge details and avatar, optional Twitter
 * and LinkedIn buttons, a send-message button, and a list of that attendee's activity stories.
 * onCreate reads the attendee id from the arguments and builds a cached flag saying whether this
 * is the logged-in user's own profile. The attendee observable is derived from that flag, and
 * onViewCreated subscribes the header, the social buttons, chat clicks and the timeline to it. The
 * timeline streams again whenever the map of all attendee badges changes, patches each story's
 * badge from that map, and drops hidden items for the current user. Subscriptions that belong to
 * the view go to unsubscrubeOnDestroyView, and those that belong to the fragment go to
 * unsubscrubeOnDestroy.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnItemClick;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.timeline.SocialAdapterContainer;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.attendee.AttendeeActivityItemsResponse;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.model.timeline.UserTimelineContent;
import com.brivivel.android.app.providers.ItemStreamer;
import com.brivivel.android.app.providers.ItemStreamerProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.TimeLineAgregator;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.functions.Functions;

import timber.log.Timber;

public class AttendeeActivityFragment extends BaseAppFragment
        implements Injectable, SocialAdapterContainer {

    /**
     * Argument key under which newInstance stores the attendee id and onCreate reads it back.
     */
    protected static final String ATTENDEE_ID = "id";

    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.photo_image_view) ImageView mBadgeIconImageView;
    @InjectView(R.id.name_text_view) TextView mBadgeNameTextView;
    @InjectView(R.id.position_text_view) TextView mBadgePositionTextView;
    @InjectView(R.id.company_text_view) TextView mBadgeCompanyTextView;
    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;
    @InjectView(R.id.swipe_layout) SwipeRefreshLayout mSwipeRefreshLayout;

    @InjectView(R.id.linked_in_button)
    BrivivelButton mLinkedinButton;
    @InjectView(R.id.twitter_button)
    BrivivelButton mTwitterButton;
    @InjectView(R.id.send_message_button)
    View sendMessageButton;
    @InjectView(R.id.social_buttons_container)
    LinearLayout mSocialButtonsContainer;

    /**
     * The send-message button and the social container are toggled together; showSocialButtons
     * hides both on the user's own profile.
     */
    @InjectViews({R.id.send_message_button, R.id.social_buttons_container})
    List<View> myViews;

    @Inject SocialProvider mSocialProvider;
    @Inject ItemStreamerProvider mItemStreamerProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject FlowUtils mFlowUtils;
    @Inject KeenHelper mKeenHelper;
    @Inject ObjectMapper mMapper;

    /**
     * Created once in onCreate and attached to each new ListView in onViewCreated, so it outlives
     * the view and keeps its items across view recreation.
     */
    private TimeLineAdapter mTimeLineAdapter;
    /**
     * Pages the attendee's activity through fetchActivity, which receives the cursor from the
     * streamer.
     */
    private ItemStreamer<AttendeeActivityItem, AttendeeActivityItemsResponse> mStreamer;

    /**
     * Built in onCreate from isMyselfObservable and subscribed several times in onViewCreated: for
     * the header, the social buttons and chat clicks.
     */
    private Observable<Attendee> mAttendeeObservable;
    private Observable<Boolean> isMyselfObservable;
    private SocialNetworkManager mSocialNetworkManager;

    /**
     * Set only by onOwnAttendeeLoaded and never reset; onPrepareOptionsMenu reads it to show or
     * hide the Settings item.
     */
    private boolean mIsOurAttendee = false;
    private String attendeeId;

    /**
     * The arguments carry only the attendee id; the fragment loads everything else itself.
     */
    public static AttendeeActivityFragment newInstance(String attendeeId) {
        final AttendeeActivityFragment f = new AttendeeActivityFragment();
        f.setArguments(Utils.fromStringPair(ATTENDEE_ID, attendeeId));

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        attendeeId = getArguments().getString(ATTENDEE_ID);
        mKeenHelper.reportViewActivityScreenOf(attendeeId);

        // The streamer must exist before onViewCreated, because streamWithBadges calls its
        // getStream.
        mStreamer = mItemStreamerProvider.createStreamer(this::fetchActivity);
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);

        // first() takes only the first own-attendee value, so later logins or logouts do not flip
        // the flag. cache() replays that single result to each of its subscribers: the filter
        // below, mAttendeeObservable and the social-settings combine.
        isMyselfObservable = mReactiveDataFacade.getMyAttendeeUpdates()
                .first()
                .map(this::isMyself)
                .cache();

        // The attendee source is chosen only after the flag is known, so the header waits for the
        // first own-attendee update.
        mAttendeeObservable = isMyselfObservable.flatMap(this::loadAttendee);

        mTimeLineAdapter = new TimeLineAdapter(mSocialProvider, mMapper,  false, this, mReactiveDataFacade, mFlowUtils);

        // The identity filter passes only true, so onOwnAttendeeLoaded runs only on the user's own
        // profile. This subscription lives for the whole fragment, not just the view.
        unsubscrubeOnDestroy(isMyselfObservable
                .filter(Functions.identity())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOwnAttendeeLoaded));
    }

    /**
     * attendeeId is read at call time; onCreate sets it before the streamer is created.
     */
    private Observable fetchActivity(String cursor) {
        return mSocialProvider.activityFetch(cursor, attendeeId);
    }

    /**
     * A null attendee, meaning no logged-in user, gives false. For example, me.id "42" and
     * attendeeId "42" give true.
     */
    private Boolean isMyself(Attendee me) {
        return me != null && me.id.equals(attendeeId);
    }

    /**
     * On the own profile this follows live own-attendee updates, so edits appear in the header.
     * For anyone else, cache() lets every subscriber in onViewCreated share one attendeeFetch
     * instead of each starting its own request.
     */
    private Observable loadAttendee(Boolean isMe) {
        return isMe
                ? mReactiveDataFacade.getMyAttendeeUpdates()
                : mSocialProvider.attendeeFetch(attendeeId).cache();
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, now that mIsOurAttendee is true.
     */
    private void onOwnAttendeeLoaded(Boolean ignored) {
        mIsOurAttendee = true;
        getBaseActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_attendee_activity, container, false);

        final ListView listView = (ListView) rootView.findViewById(R.id.list);
        // The header is inflated against the list for its layout params but not attached. It is
        // added here, before onViewCreated sets the adapter.
        final View headerView = inflater.inflate(R.layout.fragment_attendee_activity_header, listView, false);
        listView.addHeaderView(headerView);

        ButterKnife.inject(this, rootView);

        // The progress state stays until showAttendee or showSocialButtons switches to content, or
        // showAttendeeError switches to error.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setAdapter(mTimeLineAdapter);

        unsubscrubeOnDestroyView(mAttendeeObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showAttendee, this::showAttendeeError));

        // combineLatest emits only after all three sources have emitted. It emits again on each
        // attendee update or social-settings change, which rebuilds the buttons.
        unsubscrubeOnDestroyView(Observable
                .combineLatest(
                        mAttendeeObservable,
                        isMyselfObservable,
                        mReactiveDataFacade.getSocialSettings(),
                        AttendeeActivityFragment::combineSocialSettings)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSocialButtons, AttendeeActivityFragment::logAttendeeError));

        // Each attendee emission opens a click stream on the send button that maps every click to
        // that attendee. No observeOn is used because view clicks already arrive on the main
        // thread.
        unsubscrubeOnDestroyView(mAttendeeObservable
                .flatMap(this::chatClicks)
                .subscribe(this::onChatClicked, AttendeeActivityFragment::logChatClickError));

        // getAttendeeAllUpdates emits the list of all attendees; each list becomes a map from
        // attendee id to badge.
        final Observable<Map<String, Badge>> updatedBadgesObservable = mReactiveDataFacade
                .getAttendeeAllUpdates()
                .doOnNext(AttendeeActivityFragment::logAttendeesLoaded)
                .flatMap(AttendeeActivityFragment::toBadgesMap);

        // switchMap drops the previous activity stream whenever a new badge map arrives, so
        // stories are patched only with the newest badges.
        final Observable<List<AttendeeActivityItem>> updatedActivityTimeline
                = updatedBadgesObservable
                .switchMap(this::streamWithBadges);

        // Combining with own-attendee updates filters the list again when the current user
        // changes, not only when activity changes.
        final Observable<List<TimeLineItem>> onProfileTimeline = Observable
                .combineLatest(
                        updatedActivityTimeline,
                        mReactiveDataFacade.getMyAttendeeUpdates(),
                        Pair::create)
                .map(AttendeeActivityFragment::filterHidden)
                .observeOn(AndroidSchedulers.mainThread());

        unsubscrubeOnDestroyView(onProfileTimeline
                .subscribe(mTimeLineAdapter::setItems, AttendeeActivityFragment::logActivityError));

        // Pull-to-refresh only clears the spinner; it does not reload anything.
        mSwipeRefreshLayout.setOnRefreshListener(() -> mSwipeRefreshLayout.setRefreshing(false));
        // These are color resource ids, one for each stage of the spinner animation.
        mSwipeRefreshLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);
    }

    private void showAttendee(Attendee attendee) {
        // attendee.badge and its attrs must be non-null; a null in either throws, and the error
        // handler shows the error state.
        final Attributes attrs = attendee.badge.attrs;

        Utils.setValueOrHide(attrs.name, mBadgeNameTextView);
        Utils.setValueOrHide(attrs.position, mBadgePositionTextView);
        Utils.setValueOrHide(attrs.company, mBadgeCompanyTextView);

        Utils.loadAvatarOrDefault(getActivity(), attrs.icon, mBadgeIconImageView);

        // Content becomes visible as soon as the header is filled, whether or not the timeline has
        // loaded.
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    private void showAttendeeError(Throwable ex) {
        mProgressLayout.switchState(ProgressLayout.State.ERROR, "Can not load attendee details");
        Timber.e(ex, "can not load attendee");
    }

    /**
     * Holds the texts, icons and network for one social button, so setupSocialButton and
     * connectAction treat Twitter and LinkedIn the same way. disconnectedStatus doubles as the
     * verb offered when not connected, such as "Follow" or "Connect", and disconnectAction is the
     * verb offered when connected.
     */
    static class SocialActionBundle{
        final String name;
        final String connectedStatus;
        final String disconnectedStatus;
        final String disconnectAction;
        final int connectedIconRes;
        final int disconnectedIconRes;
        final SocialNetwork socialNetwork;

        private SocialActionBundle(String name, String connectedStatus,
                                   String disconnectedStatus,
                                   String disconnectAction, int connectedIconRes,
                                   int disconnectedIconRes,
                                   SocialNetwork socialNetwork) {
            this.name = name;
            this.connectedStatus = connectedStatus;
            this.disconnectedStatus = disconnectedStatus;
            this.disconnectAction = disconnectAction;
            this.connectedIconRes = connectedIconRes;
            this.disconnectedIconRes = disconnectedIconRes;
            this.socialNetwork = socialNetwork;
        }
    }

    /**
     * The own-profile check comes first, so the own profile yields null settings even when
     * settings exist; showSocialButtons treats null as "hide everything". For other attendees,
     * missing settings are replaced by a default SocialSettings, so a null never means "not my
     * profile".
     */
    private static Pair combineSocialSettings(Attendee attendee, Boolean isMe, SocialSettings socSettings) {
         if (isMe) {
            socSettings = null;
        } else if (socSettings == null) {
            socSettings = new SocialSettings();
        }
         return Pair.create(attendee, socSettings);

    }

    /**
     * A null second value hides the container and both views in myViews. Otherwise, each network
     * enabled in the settings sets up its button, and setupSocialButton's subscriber later makes
     * the container visible.
     */
    private void showSocialButtons(Pair pair) {
        final Attendee attendee = (Attendee) pair.first;
        SocialSettings socialSettings = (SocialSettings) pair.second;

        if (socialSettings == null) {
            mSocialButtonsContainer.setVisibility(View.GONE);
            ButterKnife.apply(myViews, Utils.visibilityAction(View.GONE));
        }
        else {
            // Maps each network key to the attendee's id on that network. A missing key yields
            // null, which makes setupSocialButton hide that button.
            final Map<String, String> socialMap = attendee.profile.social;

            if (socialSettings.twitterConnections) {
                // twitter
                setupSocialButton(attendee.badge.attrs.name,
                        socialMap.get("twitter"),
                        mTwitterButton,
                        new SocialActionBundle("Twitter",
                                "Following",
                                "Follow",
                                "Unfollow",
                                R.drawable.ic_friending_twitter_active,
                                R.drawable.ic_friending_twitter,
                                mSocialNetworkManager.getTwitterSocialNetwork()),
                        () -> {
                            try {
                                Map<String, String> twitterSettings = mMapper.readValue(
                                        attendee.profile.settings.get("twitter_metadata"),
                                        mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class)
                                );

                                String nickname = twitterSettings.get("nickname");

                                Intent browserIntent =
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(String.format("https://twitter.com/%s", nickname)));
                                AttendeeActivityFragment.this.getActivity().startActivity(browserIntent);
                            } catch (Exception e) {
                                Utils.userError(getActivity(), e, "Can not open profile page", "twitter profile open error");
                            }
                        });
            }

            if (socialSettings.linkedinConnections) {
                setupSocialButton(attendee.badge.attrs.name,
                        socialMap.get("linkedin"),
                        mLinkedinButton,
                        new SocialActionBundle(
                                "Linked in",
                                "Connected",
                                "Connect",
                                "Disconnect",
                                R.drawable.ic_profile_linkedin_active,
                                R.drawable.ic_profile_linkedin,
                                mSocialNetworkManager.getLinkedInSocialNetwork()),
                        () -> {
                            try {
                                // The LinkedIn metadata holds a full profile address under
                                // profileURL, which is parsed and opened as is, with no prefix
                                // added.
                                Map<String, String> linkedinSettings = mMapper.readValue(
                                        attendee.profile.settings.get("linkedin_metadata"),
                                        mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class)
                                );

                                String nickname = linkedinSettings.get("profileURL");

                                Intent browserIntent =
                                        new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(nickname));
                                AttendeeActivityFragment.this.getActivity().startActivity(browserIntent);
                            } catch (Exception e) {
                                Utils.userError(getActivity(), e, "Can not open profile page", "linkedin profile open error");
                            }
                        });
            }
        }
        // This also switches to content, so the screen appears even if this stream emits before
        // showAttendee.
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    private static void logAttendeeError(Throwable ex) {
        Timber.e(ex, "can not load attendee");
    }

    /**
     * The subscription is made on the main thread, since listeners are attached to the view. Each
     * click becomes the attendee captured here.
     */
    private Observable<Attendee> chatClicks(Attendee attendee) {
        return ViewObservable
                .clicks(sendMessageButton, false)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(e -> attendee);
    }

    /**
     * The chat opening runs through mFlowUtils.loginedAction with the activity. Inside it, the
     * first own-attendee value gives the sender's badge id, so ChatFragment receives the other
     * attendee's badge id, the user's own badge id and the other attendee's name. Both
     * subscriptions end with the view.
     */
    private void onChatClicked(Attendee attendee) {
        unsubscrubeOnDestroyView(mFlowUtils.loginedAction(
                () -> unsubscrubeOnDestroyView(mReactiveDataFacade.getMyAttendeeUpdates()
                        .first()
                        .map(me -> ChatFragment.newInstance(attendee.badge.id, me.badge.id, attendee.badge.attrs.name))
                        .subscribe(f -> getBaseActivity().switchContent(f),
                                ex-> Timber.e(ex, "Can not open chat"))),
                getBaseActivity()));
    }

    private static void logChatClickError(Throwable ex) {
        Timber.e(ex, "chat message click handler error");
    }
    private static void logAttendeesLoaded(List attendees) {
        Timber.d("Attendee all loaded, ", attendees);
    }

    /**
     * Emits one map only after the whole list has been read. If two attendees share an id, the
     * later one's badge wins.
     */
    private static Observable toBadgesMap(List list) {
        return Observable
                .from(list)
                .toMap(a -> ((Attendee)a).id, a-> ((Attendee)a).badge);
    }


    /**
     * The lookup falls back to the attendee's own badge when the map has no entry; for example, an
     * id missing from the map keeps the badge the story already had. doOnNext changes the items in
     * place before they pass downstream, and only UserTimelineContent items are touched.
     */
    private Observable streamWithBadges(Map badgesMap){
        final Func1<Attendee, Badge> f = a -> {
            Badge result = (Badge) badgesMap.get(a.id);
            if (result == null)
                result = a.badge;
            return result;
        };

        return mStreamer.getStream().doOnNext(items -> {
            for (final AttendeeActivityItem item : items) {
                if (item instanceof UserTimelineContent) {
                    ((UserTimelineContent) item).replaceBadge(f);
                }
            }
        });
    }

    /**
     * pair.first is the activity list and pair.second the current attendee, which may be null; in
     * that case a null id is passed to the filter.
     */
    private static List<TimeLineItem> filterHidden(Pair pair) {
        final String myId = pair.second != null ? ((Attendee) pair.second).id : null;
        return TimeLineAgregator.filterHidden((List) pair.first, myId);
    }

    private static void logActivityError(Throwable ex) {
        Timber.e(ex, "attendee activity error");
    }


    @Override
    public String getTitle(Context context) {
        return "Profile";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 1 is the key shared by onPrepareOptionsMenu and onOptionsItemSelected.
        MenuItem item =menu.add(Menu.NONE, 1, Menu.NONE, "Settings");
        item.setIcon(R.drawable.ic_action_attendee_settings);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The item stays hidden until onOwnAttendeeLoaded sets the flag and invalidates the menu.
        menu.findItem(1).setVisible(mIsOurAttendee);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // Uses the first own-attendee value; a null, when there is no logged-in user, is
            // filtered out so nothing opens. Errors are shown as an alert.
            unsubscrubeOnDestroyView(mReactiveDataFacade.getMyAttendeeUpdates()
                    .first()
                    .filter(AttendeeActivityFragment::isNotNull)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::openBadgeSettings, this::showOptionsError));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static Boolean isNotNull(Attendee a) {
        return a != null;
    }

    private void openBadgeSettings(Attendee a) {
        getBaseActivity().switchContent(EventBadgeSettings.newInstance(a.badge.id));
    }

    private void showOptionsError(Throwable ex) {
        Utils.showAlert(getActivity(), ex.getMessage());
    }

    /**
     * Runs once when the buttons are built and again after every connect attempt, through
     * connectAction's finallyDo, so the button state is rebuilt from scratch each time. An empty
     * or null network id hides the button and returns without touching the container.
     */
    private void setupSocialButton(final String attendeeName, final String snId, final BrivivelButton button,
                                   final SocialActionBundle  bundle, Action0 showProfileCont) {
        if (TextUtils.isEmpty(snId)) {
            button.setVisibility(View.GONE);
            return;
        }

        // Only when the network session is already connected does this log in and ask whether snId
        // is a friend. Otherwise it assumes "not a friend" without any network call.
        final Observable<Boolean>  isFriendAllready = (bundle.socialNetwork.isConnected() ?
                SocialManagerUtils.loginObservable(bundle.socialNetwork)
                    .flatMap(i -> SocialManagerUtils.checkFriendObservable(bundle.socialNetwork, snId))
                : Observable.just(false))
                .doOnNext(AttendeeActivityFragment::logAlreadyConnected)
                .cache();


        // Errors are logged and then swallowed by resuming with an empty stream, so a failed check
        // leaves the button as it was instead of showing an error.
        unsubscrubeOnDestroyView(isFriendAllready
                .doOnError(ex-> logFriendCheckError(bundle, ex))
                .onErrorResumeNext(Observable.<Boolean>empty())
                .subscribe(isFriend -> {
                    // The container becomes visible as soon as any one button gets a status.
                    mSocialButtonsContainer.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    button.setEnabled(true);

                    if (isFriend) {
                        button.setText(bundle.connectedStatus);
                        button.setImageDrawable(getResources().getDrawable(bundle.connectedIconRes));
                    }
                    else {
                        button.setText(bundle.disconnectedStatus);
                        button.setImageDrawable(getResources().getDrawable(bundle.disconnectedIconRes));
                    }

                    // The second dialog entry is the action: "Unfollow" or "Disconnect" when
                    // connected, "Follow" or "Connect" otherwise.
                    final List<String> list = Arrays.asList("Show profile",
                            isFriend ? bundle.disconnectAction : bundle.disconnectedStatus);

                    button.setOnClickListener((v -> new AlertDialog.Builder(v.getContext())
                            .setTitle("Alert")
                            .setAdapter(new ArrayAdapter<>(
                                            v.getContext(),
                                            android.R.layout.select_dialog_item,
                                            list),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                             // Index 0 is "Show profile"; any other index is the
                                             // connect or disconnect action.
                                             if (which == 0) {
                                                 showProfileCont.call();
                                             }
                                             else
                                                 connectAction(attendeeName, button, bundle, showProfileCont, snId, isFriend);

                                        }
                                    })
                            .create().show()));
                }));
    }

    private static void logAlreadyConnected(Boolean connected) {
        Timber.d("already connected = %b", connected);
    }

    private static void logFriendCheckError(SocialActionBundle bundle, Throwable ex) {
        Timber.e(ex, "isFriend request failed for sn %s", bundle.socialNetwork.getClass());
    }

    private void connectAction(final String attendeeName, final BrivivelButton button,
                               SocialActionBundle bundle, Action0 showProfileCont, String snId, Boolean isFriend) {
        // The button stays disabled while the action runs; setupSocialButton enables it again in
        // finallyDo.
        button.setEnabled(false);
        Observable<Integer> actionObs;
        // The add or remove observable is only built here; it is not subscribed until the user
        // confirms and the login succeeds.
        if (isFriend)
            actionObs = SocialManagerUtils.removeFirendObservable(bundle.socialNetwork, snId);
        else
            actionObs = SocialManagerUtils.addFirendObservable(bundle.socialNetwork, snId);

        // The steps are: a yes/no dialog, a filter that keeps only "yes", a login, then the add or
        // remove call, with results on the main thread. The prompt reads, for example, "Do you
        // want to Unfollow" followed by the name. finallyDo rebuilds the button however the chain
        // ends.
        unsubscrubeOnDestroyView(SocialManagerUtils.showYesNoDialog(
                button.getContext(), bundle.name,
                String.format("Do you want to %s %s",
                        isFriend ? bundle.disconnectAction : bundle.disconnectedStatus, attendeeName))
                .filter(AttendeeActivityFragment::asBoolean)
                .flatMap(a -> loginFor(bundle, a))
                .flatMap(a -> passThrough(actionObs, a))
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> setupSocialButton(attendeeName, snId, button, bundle, showProfileCont))
                .subscribe(a -> startSnCheck(bundle, a),
                        e -> logConnectionError(snId, bundle, e)));
    }

    /**
     * Used as the filter predicate, so only a "yes" answer moves on to the login.
     */
    private static Boolean asBoolean(Boolean answer) {
        return answer;
    }

    /**
     * The answer is ignored; it only orders the login after the dialog.
     */
    private static Observable<Integer> loginFor(SocialActionBundle bundle, Boolean ignored) {
        return SocialManagerUtils.loginObservable(bundle.socialNetwork);
    }

    /**
     * The login result is ignored; it only orders the social action after the login.
     */
    private static Observable<Integer> passThrough(final Observable<Integer> o, Integer ignored) {
        return o;
    }

    /**
     * The activity may be gone by the time the result arrives. The check routine is tied to the
     * fragment's lifetime rather than the view's.
     */
    private void startSnCheck(SocialActionBundle bundle, Integer a) {
        Activity activity = getActivity();
        if (activity != null)
            unsubscrubeOnDestroy(SocialManagerUtils.startSNcheckRoutine(activity, bundle.socialNetwork, mReactiveDataFacade, mSocialProvider, mMapper));
    }

    private void logConnectionError(String snId, SocialActionBundle bundle, Throwable e) {
        // The alert and log are skipped when the fragment has been detached, since there is no
        // activity to show the alert in.
        Activity activity = getActivity();
        if (activity != null) {
            Utils.showAlert(activity, "Connection failed");
            Timber.e(e, "can not add firent %s to SN %s", snId, bundle.socialNetwork);
        }
    }

    /**
     * Lets the timeline adapter, through SocialAdapterContainer, turn pull-to-refresh off and on
     * again.
     */
    @Override
    public void disableSwipeToRefresh(boolean disable) {
        mSwipeRefreshLayout.setEnabled(!disable);
    }

    @OnItemClick(R.id.list) protected void onActivityItemClick(int position) {
        // Positions count the header. With one header, a click at position 3 gives item 2, and a
        // click on the header gives -1, which is ignored.
        final int realPos = position - mListView.getHeaderViewsCount();
        if (realPos >= 0) {
            final BaseAppActivity baseAppActivity = getBaseActivity();
            final TimeLineItem item = mTimeLineAdapter.getItem(realPos);

            // Only stories whose target is a post or a photo open details; any other item does
            // nothing.
            if (item instanceof AbstractStory) {
                final AbstractStory story = ((AbstractStory)item);
                final AbstractTimeLineContentEntry target = story.entry.target;

                if (target instanceof TimeLinePostContentEntry) {
                    final TimeLinePostContentEntry post = (TimeLinePostContentEntry) target;
                    baseAppActivity.switchContent(PostDetailsFragment.newInstance(post.id, false));
                }
                else if (target instanceof TimeLinePhotoContentEntry) {
                    final TimeLinePhotoContentEntry photo = (TimeLinePhotoContentEntry) target;
                    // The photo viewer receives a one-element id array, starting at index 0.
                    baseAppActivity.switchContent(PhotoDetailsFragment.newInstance(new String[]{photo.id}, 0));
                }
            }
        }
    }

}

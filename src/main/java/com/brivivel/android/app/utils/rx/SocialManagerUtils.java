/*
 * Wraps the callback-based social network library in RxJava 1 observables and builds a profile
 * consistency check on top of them. A manager fragment is created once per activity and found
 * again by its tag. Each operation observable sends one library request when subscribed. Its
 * success callback becomes a single onNext followed by onCompleted, and its error callback becomes
 * a RuntimeException built in one helper. Every operation except login always registers the
 * network's logout as an unsubscribe action; login registers it only when it has to start a login.
 * The check routine pairs the network's current person with the stored profile, then attaches the
 * network, accepts it, or asks the user through a yes/no dialog before swapping accounts.
 */
package com.brivivel.android.app.utils.rx;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkException;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.androidsocialnetworks.lib.listener.OnCheckIsFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnPostingCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestAddFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestRemoveFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;
import com.brivivel.android.app.R;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

public class SocialManagerUtils {

    /**
     * Tag under which the manager fragment is added and later looked up. Both the add and the
     * lookup must use this same value, or a second manager is created.
     */
    public static final String SN_MANAGER_TAG = "SN_MANAGER_TAG";

    /**
     * Returns the activity's manager fragment, building and adding it only when no fragment with
     * the tag exists yet, so repeated calls from fragments of the same activity share one manager.
     * The host fragment must be attached, since both the fragment manager and the builder come
     * from its activity.
     */
    @SuppressWarnings("ConstantConditions")
    public static SocialNetworkManager initializeSocialManager(Fragment hostFragment) {
        FragmentManager fragmentManager = hostFragment.getActivity().getSupportFragmentManager();
        SocialNetworkManager mSocialNetworkManager = (SocialNetworkManager) fragmentManager.findFragmentByTag(SN_MANAGER_TAG);
        if (mSocialNetworkManager == null) {
            // Configure instance of SN manager
            SocialNetworkManager.Builder snMgrBuilder = SocialNetworkManager.Builder.from(hostFragment.getActivity());
            ///TWITTER
            String twitter_consumer_key = hostFragment.getString(R.string.twitter_key);
            String twitter_consumer_secret = hostFragment.getString(R.string.twitter_secret);
            snMgrBuilder.twitter(twitter_consumer_key, twitter_consumer_secret);
            snMgrBuilder.googlePlus();
            snMgrBuilder.facebook();
            // LinkedIn takes a consumer key, a secret and a permissions string, all read from the
            // host fragment's string resources like the Twitter pair above.
            snMgrBuilder.linkedIn(
                    hostFragment.getString(R.string.linkedin_consumer_key)
                    , hostFragment.getString(R.string.linkedin_consumer_secret)
                    , hostFragment.getString(R.string.linked_in_permissions)
            );
            mSocialNetworkManager = snMgrBuilder.build();

            // The manager is itself a fragment, so it is added to the activity under the tag; that
            // is what lets the lookup above find it on later calls. commit schedules the
            // transaction rather than running it at once, and the built instance is returned
            // directly.
            fragmentManager.beginTransaction().add(mSocialNetworkManager, SN_MANAGER_TAG).commit();

        }
        return mSocialNetworkManager;
    }

    /**
     * Emits the network's ID once the user is logged in. When the network already reports a
     * connection, it emits at once without a login request; otherwise it starts the library's
     * login flow and emits the ID passed to the success callback.
     */
    public static Observable<Integer> loginObservable(final SocialNetwork socialNetwork) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                // A subscriber that is already gone gets neither a login request nor a logout
                // action.
                if (subscriber.isUnsubscribed()) {
                    return;
                }
                if (socialNetwork.isConnected()) {
                    subscriber.onNext(socialNetwork.getID());
                    subscriber.onCompleted();
                } else {
                    // Only the login path registers logout on unsubscribe, so a network that was
                    // already connected is not logged out when this subscription ends.
                    subscriber.add(Subscriptions.create(socialNetwork::logout));
                    socialNetwork.requestLogin(new OnLoginCompleteListener() {
                        @Override
                        public void onLoginSuccess(int socialNetworkID) {
                            subscriber.onNext(socialNetworkID);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                            subscriber.onError(createSocialException(socialNetworkID, "login", errorMessage));
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests the network's current person, emits it once and completes. Logout is registered as
     * an unsubscribe action before the request starts.
     */
    public static Observable<SocialPerson> requestPersonObservable(final SocialNetwork socialNetwork) {
        return Observable.create(new Observable.OnSubscribe<SocialPerson>() {
            @Override
            public void call(final Subscriber<? super SocialPerson> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::logout));
                socialNetwork.requestCurrentPerson(new OnRequestSocialPersonCompleteListener() {
                    @Override
                    public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
                        subscriber.onNext(socialPerson);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "request person", errorMessage));
                    }
                });

            }
        });
    }

    /**
     * Builds the one error type used by every observable here. Example: ID 2, operation "remove
     * friend" and message "timeout" give "remove friend failed for sn 2, reason: timeout".
     */
    private static RuntimeException createSocialException(int socialNetworkID, String operationName, String errorMessage) {
        return new RuntimeException(String.format("%s failed for sn %d, reason: %s", operationName, socialNetworkID, errorMessage));
    }

    /**
     * Posts a text message and emits the network ID on success. A success that arrives after the
     * subscriber has unsubscribed is dropped, while the error callback passes its error on without
     * that check.
     */
    public static Observable<Integer> sendMessageObservable(final SocialNetwork socialNetwork, final String message) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::logout));
                socialNetwork.requestPostMessage(message, new OnPostingCompleteListener() {
                    @Override
                    public void onPostSuccessfully(int socialNetworkID) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(socialNetworkID);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "post message", errorMessage));
                    }
                });
            }
        });
    }

    /**
     * Same flow as the text post, but uploads the given file together with the message.
     */
    public static Observable<Integer> sendPhotoObservable(final SocialNetwork socialNetwork, final String message, final File photoToUpload) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::logout));
                socialNetwork.requestPostPhoto(photoToUpload, message, new OnPostingCompleteListener() {
                    @Override
                    public void onPostSuccessfully(int socialNetworkID) {

                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(socialNetworkID);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "post message", errorMessage));
                    }
                });
            }

        });
    }

    /**
     * Sends a friend request for the given person ID and emits the network ID when the library
     * reports it complete; the userID in the callback is not used.
     */
    public static Observable<Integer> addFirendObservable(final SocialNetwork socialNetwork, final String personId) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::logout));
                socialNetwork.requestAddFriend(personId, new OnRequestAddFriendCompleteListener() {
                    @Override
                    public void onRequestAddFriendComplete(int socialNetworkID, String userID) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(socialNetworkID);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "post photo", errorMessage));
                    }
                });
            }
        });
    }

    /**
     * Mirror of the friend request that asks the network to remove the person; it emits the
     * network ID on completion.
     */
    public static Observable<Integer> removeFirendObservable(final SocialNetwork socialNetwork, final String personId) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::logout));
                socialNetwork.requestRemoveFriend(personId, new OnRequestRemoveFriendCompleteListener() {
                    @Override
                    public void onRequestRemoveFriendComplete(int socialNetworkID, String userID) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(socialNetworkID);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "remove friend", errorMessage));
                    }
                });
            }
        });
    }

    /**
     * Emits once whether the given person is a friend on this network, then completes.
     */
    public static Observable<Boolean> checkFriendObservable(final SocialNetwork socialNetwork, final String personId) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::logout));
                OnCheckIsFriendCompleteListener onCheckIsFriendCompleteListener = new OnCheckIsFriendCompleteListener() {
                    @Override
                    public void onCheckIsFriendComplete(int socialNetworkID, String userID, boolean isFriend) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(isFriend);
                            // onNext may make the downstream unsubscribe, for example with a take
                            // of one item, so the state is checked again before completing.
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onCompleted();
                            }
                        }

                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "check is Friend", errorMessage));
                    }
                };
                // The library rejects a second check while one is in flight by throwing with that
                // exact message. In that case the running check is cancelled and retried once with
                // the same listener. Any other SocialNetworkException, or a failure of the retry,
                // propagates out of this subscribe call.
                try {
                    socialNetwork.requestCheckIsFriend(personId, onCheckIsFriendCompleteListener);
                } catch (SocialNetworkException e) {
                    if ("Request is already running".equals(e.getMessage())) {
                        // Cancel the running check and start it again
                        socialNetwork.cancelCheckIsFriendRequest();
                        socialNetwork.requestCheckIsFriend(personId, onCheckIsFriendCompleteListener);
                    } else {
                        throw e;
                    }
                }

            }
        });
    }


    //Compare user's snId in profile and social networks
    public static Subscription startSNcheckRoutine(final Context context, SocialNetwork socialNetwork, final ReactiveDataFacade reactiveDataFacade, final SocialProvider socialProvider, final ObjectMapper objectMapper) {
        // Zip pairs the single person with the first profile emission; because the person
        // observable emits at most once, at most one pair reaches flatMap. Each result string is
        // logged at debug level, and errors from the person request or the profile stream at error
        // level. The returned Subscription lets the caller stop the routine, which reaches the
        // logout action registered by the person observable.
        return Observable.zip(
                requestPersonObservable(socialNetwork),
                reactiveDataFacade.getProfileUpdates(),
                Pair::new)
                .flatMap(personProfilePair -> {
                    SocialPerson person = personProfilePair.first;
                    Profile profile = personProfilePair.second;
                    // The library's numeric network ID is mapped to the app's network enum, whose
                    // name is the key into the profile's social map.
                    com.brivivel.android.app.model.SocialNetwork appNetwork = Utils.getBrivivelSocialNetworkById(socialNetwork.getID());
                    String profileSnId = profile.social.get(appNetwork.name());
                    // Three cases follow. An empty stored ID means the network is newly attached,
                    // so the person is connected to the profile and the profile is reloaded. A
                    // stored ID equal to person.id, or a stored ID on the only attached network,
                    // is accepted as it is. Any other stored ID means another account of this
                    // network is attached, and the user is asked before swapping. Failures in the
                    // connect chains become result strings rather than errors.
                    if (TextUtils.isEmpty(profileSnId)) {
                        // Newly attached SN
                        return Utils
                                .profileConnectAndFill(person, socialNetwork, socialProvider, objectMapper)
                                .flatMap(ok1 -> reactiveDataFacade.updateProfile())
                                .map(u -> "new SN connected")
                                .onErrorReturn(throwable -> "new SN connect failed");
                    } else if (profileSnId.equals(person.id) || isLast(appNetwork.name(), profile.social)) {
                        // Nothing to do, SN is ok
                        return Observable.from("SN is the same, OK");
                    } else {
                        // Difference SN, need to swap actions
                        return showYesNoDialog(context, "Swap social network", "Do you want to change this account")
                                .flatMap(reconnect -> {
                                    // Yes disconnects the stored account first, then connects the
                                    // current person and reloads the profile. Any failure in that
                                    // chain becomes the "SN reconnection failed" message instead
                                    // of an error, so the routine still ends normally.
                                    if (reconnect) {
                                        //disconnect
                                        return socialProvider
                                                .profileDisconnect(appNetwork, profileSnId)
                                                //attach new sn, update profile
                                                .flatMap(u -> Utils
                                                        .profileConnectAndFill(person, socialNetwork, socialProvider, objectMapper))
                                                .flatMap(u -> reactiveDataFacade.updateProfile())
                                                .map(u -> "SN reconnected")
                                                .onErrorReturn(throwable -> "SN reconnection failed");
                                    } else {
                                        // No and cancelling the dialog both end here, leaving the
                                        // profile untouched.
                                        return Observable.from("User dont want to reconnect SN");
                                    }
                                });
                    }
                })
                .subscribe(Timber::d,
                        throwable -> Timber.e(throwable, "Error while SN check routine"));
    }

    /**
     * True when no network other than name has a non-empty ID in the map. Example: {X:"42", Y:""}
     * with name X gives true, while {X:"42", Y:"7"} gives false. An empty map also gives true, and
     * the loop stops at the first other attached network it finds.
     */
    private static boolean isLast(String name, Map<String, String> social) {
        boolean isLast = true;
        for (String key : social.keySet()) {
            if (!key.equals(name) && !TextUtils.isEmpty(social.get(key))) {
                isLast = false;
                break;
            }
        }
        return isLast;
    }

    /**
     * Shows a yes/no dialog and emits the choice once. Subscription is moved to the Android main
     * thread because the dialog is built and shown inside call. The context must be one that can
     * show dialogs, such as an activity.
     */
    public static Observable<Boolean> showYesNoDialog(final Context context, final String title, final String message) {
        //returns true if yes, false if no
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // Both buttons and the cancel listener report through this one action, which skips
                // delivery once the subscriber has unsubscribed.
                Action1<Boolean> complete = yes -> {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(yes);
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                };
                // Cancelling the dialog, as with the back key, is treated the same as no, so the
                // observable emits whether the dialog is closed by either button or by cancelling.
                new AlertDialog
                        .Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Yes", (dialog, which) -> complete.call(true))
                        .setNegativeButton(android.R.string.no, (dialog, which) -> complete.call(false))
                        .setOnCancelListener(dialog -> complete.call(false))
                        .create().show();

            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }
}

/*
 * RxJava 1 helpers that turn Android and network callbacks, such as shared preference changes,
 * OkHttp calls and Picasso image loads, into Observables. They also page through revisioned data
 * recursively, publish social profile metadata, and supply small reusable functions, operators and
 * transformers. The methods are static and independent of one another, except that
 * loadAllfromLastRev calls itself for each following page. Observables built with create attach
 * their cleanup to the subscriber before starting work, so unsubscribing cancels the call or
 * removes the listener.
 */
package com.brivivel.android.app.utils.rx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.observables.AndroidObservable;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.BooleanSubscription;
import rx.subscriptions.Subscriptions;
import rx.util.async.Async;

import timber.log.Timber;

public class RxUtils {

    /**
     * Collects the account id, name and nickname, falling back to the name when the nickname is
     * empty, and adds profileURL only for the LinkedIn id. It serializes the map with Jackson and
     * sends it under the key "<network name>_metadata". A serialization failure is returned as an
     * error Observable rather than thrown.
     */
    public static Observable<String> saveSocialMetadata(SocialPerson me, int provider, SocialProvider socialService, ObjectMapper mapper) {
        Map<String, String> settings = new HashMap<>();
        String key = Utils.getBrivivelSocialNetworkById(provider).name() + "_metadata";
        settings.put("accountID", me.id);
        settings.put("name", me.name);
        String nickname = me.nickname;
        if (TextUtils.isEmpty(nickname)) {
            nickname = me.name;
        }
        settings.put("nickname", nickname);
        if (provider == Utils.LINKEDIN_ID) {
            settings.put("profileURL", me.profileURL);
        }
        Observable<String> resp;
        if (key != null) {
            try {
                String metaJson = mapper.writeValueAsString(settings);
                resp = socialService.profileSettings(key, metaJson);
            } catch (JsonProcessingException ex) {
                resp = Observable.error(ex);
            }
        } else {
            resp = Observable.from("Not ok");
        }

        return resp;
    }

    @Deprecated
    public static <T, R> List<R> traverse(List<T> list, Func1<Observable<T>, Observable<R>> transform) {
        if (list == null) {
            list = Collections.emptyList();
        }

        return transform.call(Observable.from(list)).toList().toBlocking().single();
    }

    public static Observable<String> getSharedPrefUpdateObservable(
            final SharedPreferences preferences, final String expectedPrefKey) {

        // Each subscriber gets its own listener, which emits the key only when the changed key
        // matches. The stream never completes on its own.
        return Observable.create(subscriber -> {
            final SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (sharedPreferences, key) -> {
                        Timber.d("%s updated, %s expected", key, expectedPrefKey);
                        if (expectedPrefKey.equals(key)) {
                            subscriber.onNext(expectedPrefKey);
                        }
                    };

            // The unregistration is attached before the listener is registered, so unsubscribing
            // at any point afterwards removes it.
            subscriber.add(Subscriptions.create(() ->
                    preferences.unregisterOnSharedPreferenceChangeListener(listener)));

            preferences.registerOnSharedPreferenceChangeListener(listener);

        });
    }

    public static Observable<Bitmap> loadImage(final Context context, final String url) {
        // The Picasso load runs on the io scheduler. Checked exceptions are wrapped so they reach
        // subscribers through onError.
        return Async.start(() -> {
            try {
                return Picasso.with(context).load(url).get();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }, Schedulers.io());
    }

    public static Func1<Object, Boolean> notNull = o -> o != null;

    /**
     * A null input throws a NullPointerException when it is unboxed.
     */
    public static final Func1<Boolean, Boolean> not = input -> !input;

    public static <T> Func1<List<T>, List<T>> emptyIfNull() {
        return input -> input == null ? Collections.emptyList() : input;
    }

    public static <T> Observable.Operator<T, List<T>> flatten() {
        return new FlattenOperator<>();
    }

    /**
     * Fetches the items after lastRev and emits them, then fetches again from the largest revision
     * in that page. The stream stops at the first empty page. For example, if a page holds
     * revisions "a", "c" and "b", the next fetch uses "c", and an empty result there ends the
     * stream after three items.
     */
    public static <T> Observable<T> loadAllfromLastRev(final String lastRev,
                                                       final Func1<String, Observable<List<T>>> fetchFunc,
                                                       final Func1<T, String> revisionGetter) {


        // Revisions are compared as strings, so the order is lexicographic: "9" sorts after "10".
        // A null revision throws a NullPointerException.
        final Comparator<T> comparator = (lhs, rhs) ->
                revisionGetter.call(lhs).compareTo(revisionGetter.call(rhs));

        return fetchFunc.call(lastRev).flatMap(items -> {
            Observable<T> result;
            if (items.size() == 0) {
                result = Observable.empty();
            } else {
                String maxRevison = revisionGetter.call(Collections.max(items, comparator));
                Observable<T> current = Observable.from(items);
                // fetchFunc is called as soon as a page arrives. Because of concat, the Observable
                // it returns is subscribed only after the current page's items have been emitted.
                Observable<T> next = RxUtils.loadAllfromLastRev(maxRevison, fetchFunc, revisionGetter);
                result = Observable.concat(current, next);
            }
            return result;
        });
    }


    /**
     * Emits exactly one Response and then completes, or emits the IOException from a failed call.
     * The callbacks run on OkHttp's threads, and the subscriber takes ownership of the response.
     */
    public static Observable<Response> fromOkCall(final Call call) {
        return Observable.create(subscriber -> {

            // Cancellation is registered before the call is enqueued, so an early unsubscribe
            // still cancels the request.
            subscriber.add(BooleanSubscription.create(call::cancel));

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(e);
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Exceptions thrown by downstream onNext handlers are routed to onError
                    // instead of escaping into OkHttp.
                    try {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(response);
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onCompleted();
                            }
                        }
                    } catch (Exception ex) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(ex);
                        }
                    }
                }
            });
        });
    }


    public static <T> Observable.Operator<T, T> doOnUnsubscribe(final Action0 action) {
        // Passes the subscriber through unchanged and only attaches the action, which runs when
        // the chain unsubscribes.
        return subscriber -> {
            subscriber.add(Subscriptions.create(action));
            return subscriber;
        };
    }

    /**
     * Ignores every event, including errors, so failures on streams subscribed with it go
     * unnoticed.
     */
    public static Observer<Object> nop() {
        return new Observer<Object>() {
            public void onCompleted() {
            }

            public void onError(Throwable e) {
            }

            public void onNext(Object args) {
            }
        };
    }

    public static <T> Observable<T> explainErrors(Observable<T> observable) {
        // A JsonRpcException becomes an ExplainedException that carries the server's message. Any
        // other error is wrapped in a RuntimeException. Throwing inside the resume function makes
        // the returned Observable fail with that exception.
        return observable.onErrorResumeNext(error -> {
            if (error instanceof JsonRpcException) {
                String message = ((JsonRpcException) error).mRpcError.message;
                throw new ExplainedException(message, error);
            }
            throw new RuntimeException(error);
        });
    }

    public static <T> Observable.Transformer<T, T> bindFragment(final Object fragment) {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<? extends T> observable) {
                // The unchecked cast narrows the wildcard type so the result can be used with
                // compose.
                return AndroidObservable.bindFragment(fragment, (Observable<T>) observable);
            }
        };
    }


}

/*
 * Stores the results of registered queries as JSON in shared preferences, keyed by item, and
 * republishes them as observables. Callers first register each key with addItem, which records the
 * query, the Jackson type used to read the JSON back, and which preferences file to use.
 * getUpdatesFor emits the stored value, or runs update when nothing readable is stored, and then
 * re-reads the value on every preference change for that key. update feeds the previous value into
 * the query and writes the result on the write handler's thread. A memory cache keyed by the last
 * JSON string lets repeated reads skip deserialization.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

/**
 * Engine for storing updatable simple data in shared preferences
 * It emits new updates by observable
 */
public class ReactivePersistanceEngine {

    protected static final String TAG = "Persistance";
    @ForApplication
    @Inject
    protected SharedPreferences mApplicationSharedPreferences;
    @Inject
    protected SharedPreferences mSharedPreferences;
    @Inject
    protected ObjectMapper mMapper;
    @Inject
    protected Handler writeHandler;

    // Read and written from the io, write handler and main threads; the memory cache holds nulls.
    private final Map<String, Object> mMemoryCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Registry of keys. getPrefs, getCached and update look keys up here without a null check, so
     * a key must be added before any of them is called with it.
     */
    private Map<String, PersistableItem> mPersistableItemMap = new ConcurrentHashMap<>();
    /**
     * Start time of the latest update per key. A result is written only if its request is still
     * the latest; for example, calls at 100 and 105 ms leave 105 stored, so the first call's
     * result is discarded.
     */
    private Map<String, Long> mRequestTimes = new ConcurrentHashMap<>();
    /**
     * Last JSON string written or parsed per key, matched against the preference string to decide
     * whether the memory cache is current.
     */
    private Map<String, String> mLastSharedPrefValues = new ConcurrentHashMap<>();

    public <T, A> void addItem(String itemPrefKey, Updatable<T, A> query, JavaType javaType) {
        mPersistableItemMap.put(itemPrefKey, new PersistableItem(query, javaType));
    }

    public <T, A> void addItem(String itemPrefKey, Updatable<T, A> query, JavaType javaType, boolean isApplicationWide) {
        mPersistableItemMap.put(itemPrefKey, new PersistableItem(query, javaType, isApplicationWide));
    }

    /**
     * The wrapped query ignores the action argument.
     */
    public <T> void addItem(String itemPrefKey, final Func1<T, Observable<T>> query, JavaType javaType) {
        mPersistableItemMap.put(itemPrefKey, new PersistableItem(
                (Updatable) (cached, action) -> query.call((T)cached),
                javaType));
    }

    /**
     * The wrapped query ignores both the previous value and the action.
     */
    public void addItem(String itemPrefKey, final Func0<Observable<?>> query, JavaType javaType) {
        mPersistableItemMap.put(itemPrefKey, new PersistableItem(
                (Updatable) (cached, action) -> query.call(),
                javaType));
    }

    /**
     * If nothing is saved or the stored value cannot be parsed, update runs; if that also fails,
     * the initial part completes empty. replay(1) with refCount shares one subscription and gives
     * late subscribers the last value.
     */
    public Observable getUpdatesFor(final String key) {
        Observable initial = getCached(key)
                .onErrorResumeNext(ex -> update(key))
                .onErrorResumeNext(Observable.empty());
        Observable updates = RxUtils.getSharedPrefUpdateObservable(getPrefs(key), key)
                .observeOn(Schedulers.computation())
                .concatMap(any -> getCached(key).onErrorResumeNext(Observable.empty()));
        return Observable.concat(initial, updates)
                .replay(1)
                .refCount();
    }

    public Observable update(final String key, Object action) {
        final long requestTime = System.currentTimeMillis();
        mRequestTimes.put(key, requestTime);

        Updatable query = mPersistableItemMap.get(key).updatable;

        // A missing or unreadable cached value is passed to the query as null.
        Observable updated = getCached(key)
                .onErrorReturn(ex -> null)
                .flatMap(prev -> query.update(prev, action))
                .observeOn(AndroidSchedulers.handlerThread(writeHandler))
                .doOnNext(res -> {
                    if (mRequestTimes.get(key).equals(requestTime)) {
                        try {
                            String s = mMapper.writeValueAsString(res);
                            // Memory cache and last string are set before the commit, so the
                            // preference-change read triggered by it hits the memory cache instead
                            // of parsing.
                            mMemoryCache.put(key, res);
                            mLastSharedPrefValues.put(key, s);
                            // commit is retried until it returns true, blocking the write
                            // handler's thread meanwhile.
                            while (!getPrefs(key).edit().putString(key, s).commit()) {
                                Timber.d("changes did'n commited for %s, retrying", key);
                            }
                        } catch (JsonProcessingException e) {
                            Timber.e(e, "can not save updated result %s for key %s", res, key);
                        }
                    } else {
                        Timber.d("result received, but request is outdated. key=%s", key);
                    }
                }).observeOn(Schedulers.computation()).cache();

        // Subscribing here starts the update even if the caller never subscribes; cache() makes
        // the caller's subscription reuse this run rather than call the query again.
        updated.subscribe(ok -> {}, new Action1<Throwable>() {
            @Override
            public void call(Throwable ex) {
                Timber.e(ex, "error happened while updating '%s'", key);
            }
        });
        return updated;
    }

    public Observable update(String key) {
        return update(key, null);
    }

    private Observable<Object> getCached(String key) {
        String s = null;
        if (getPrefs(key).contains(key)) {
            s = getPrefs(key).getString(key, null);
            // Jackson writes a null result as the literal string "null", so that value yields null
            // without parsing.
            if ("null".equals(s)) {
                return Observable.from((Object) null);
            }
        }
        if (s == null) {
            return Observable.error(new RuntimeException("nothing was saved yet"));
        } else if (s.equals(mLastSharedPrefValues.get(key))) {
            // The string matches what was last written or parsed, so the in-memory object is
            // returned.
            return Observable.from(mMemoryCache.get(key));
        }

        final String f = s;

        return Async.start(() -> {
            try {
                Object res = mMapper.readValue(f, mPersistableItemMap.get(key).javaType);
                mMemoryCache.put(key, res);
                mLastSharedPrefValues.put(key, f);
                return res;
            } catch (Exception e) {
                Log.e(TAG, "error happend", e);
                // The unparseable value is removed, so the next read reports nothing saved and
                // getUpdatesFor falls back to update.
                getPrefs(key).edit().remove(key).apply();
                throw new RuntimeException(e);
            }
        }, Schedulers.io());
    }

    public SharedPreferences getPrefs(String key) {
        return mPersistableItemMap.get(key).isApplicationWide ? mApplicationSharedPreferences : mSharedPreferences;
    }

    public interface Updatable<T, A> {
        Observable<T> update(T previous, A action);
    }

    private class PersistableItem {
        final Updatable updatable;
        final JavaType javaType;
        final boolean isApplicationWide;

        public PersistableItem(Updatable updatable, JavaType javaType) {
            this(updatable, javaType, false);
        }

        public PersistableItem(Updatable updatable, JavaType javaType, boolean isApplicationWide) {
            this.updatable = updatable;
            this.javaType = javaType;
            this.isApplicationWide = isApplicationWide;
        }
    }

}

package com.brivivel.android.app.providers;

import android.content.Context;
import android.util.Log;

import com.brivivel.android.app.annotations.ApiKey;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.persistance.PersistanceManager;
import com.brivivel.android.app.rest.RestClient;
import com.brivivel.android.app.rpc.RpcRequest;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Notification;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Api for viewing config for various stages.
 */
@Singleton
public class HoustonProvider {

    /**
     * Each emitted value triggers loading
     * the latest config from network.
     */
    private final PublishSubject<Void> requests = PublishSubject.create();
    /**
     * Errors from loads started by refresh() are pushed here, except 304 Not Modified. Failures of
     * the first timed load never reach this subject.
     */
    private final PublishSubject<Throwable> errors = PublishSubject.create();

    @ApiKey
    @Inject String mApiKey;

    @EventId
    @Inject String mEventId;

    @Inject Context context;
    @Inject RestClient apiClient;
    @Inject ObjectMapper mMapper;
    @Inject AppMetadataHelper mAppMetadataHelper;

    @Inject
    PersistanceManager preferences;

    private Observable<AppStageConfig> mConfigObservable;

    /**
     * Obtain application configuration. First emission is the cached
     * version then a fresher version.
     */
    public synchronized Observable<AppStageConfig> getApplicationConfig() {
        // Created once and shared. The method is synchronized so concurrent first callers cannot
        // build two observables.
        if (mConfigObservable == null) {
            mConfigObservable = createAppObservable();
            requests.onNext(null);
        }

        return mConfigObservable;
    }

    /**
     * Returns pre-configured observable to obtain application configuration.
     * New request is triggered on each call to {@link #refresh()} method.
     *
     * First emission gets cached version if exists
     * Second emission either cached version or fresh one.
     * Further emissions happen only when you call {@link #refresh()} method.
     */
    private Observable<AppStageConfig> createAppObservable() {

        // get saved snapshot from storage
        Observable<AppStageConfig> savedSnapshot = Observable.just(getSavedConfig());

        // Drops a null snapshot, so subscribers get no value rather than null when nothing is
        // stored.
        Observable<AppStageConfig> saved = savedSnapshot
                .filter(HoustonProvider::hasConfig);

        // The first network attempt gets 3 seconds. On timeout or error it completes empty, so the
        // cached value stays current and no error reaches subscribers.
        Observable<AppStageConfig> fromNetworkFirst = loadLatest()
                .timeout(3, TimeUnit.SECONDS)
                .onErrorResumeNext(Observable.empty());

        // Each requests value starts a new load. A failure is reported through errors() and
        // replaced with the stored config, so this stream keeps running after a failed refresh.
        Observable<AppStageConfig> fromNetwork = requests.flatMap(empty ->
                // get fresh snapshot from network and store it to storage
                loadLatest().doOnError(ex -> {
                    if (!checkNotModified(ex)) {
                        errors.onNext(ex);
                    }
                })
                        // or return saved one if request fails (none when nothing is saved)
                        .onErrorResumeNext(Observable.from(getSavedConfig()).filter(HoustonProvider::hasConfig))
        );

        // obtain local one first, then try to load from network,
        // then wait for requests; when refresh method is called try to load from
        // network, send the fresh value, the saved one if it was not modified
        // (status code = 304) or the local one if the request fails.
        return Observable
                .concat(
                        saved,
                        Observable.merge(
                                fromNetworkFirst,
                                fromNetwork
                        )
                )
                .observeOn(AndroidSchedulers.mainThread())
                .replay(1) // replay to support late subscribers
                .refCount();
    }

    /**
     * Returns Boolean so it can serve as a filter predicate.
     */
    private static Boolean hasConfig(AppStageConfig config) {
        return config != null;
    }

    /**
     * Loads only from network.
     */
    public Observable<AppStageConfig> pullAndCache() {
        // Network only, with a 10 second limit. Errors go to the caller, and a successful result
        // is stored by loadLatest().
        return loadLatest()
                .timeout(10, TimeUnit.SECONDS);
    }

    /**
     * True only for a RetrofitError carrying a response with status 304. Errors without a response
     * give false.
     */
    private boolean checkNotModified(Throwable ex) {
        if (ex instanceof RetrofitError) {
            RetrofitError retrofitError = (RetrofitError) ex;
            if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 304) {
                return true;
            }
        }

        return false;
    }

    private AppStageConfig getSavedConfig() {

        Log.d("app config provider", "reading saved config");

        AppStageConfig config = preferences.getAppConfig();
        // The bundled asset is used only when nothing is stored and there is no event id or the
        // app is single. The parsed asset is saved, so later reads come from preferences. A read
        // failure is logged and null is returned.
        if (config == null && (mEventId == null || mAppMetadataHelper.isSingle())) {
            try (InputStream is = context.getAssets().open("config.json")) {
                config = mMapper.readValue(is, AppStageConfig.class);
                preferences.saveApplicationConfig(config);
            } catch (Exception e) {
                Timber.e(e, "can not read config from assets");
            }
        }

        return config;
    }

    private Observable<AppStageConfig> loadLatest() {

        Log.d("app config provider", "loading from network");

        // The stored version is sent as text, so the server can answer 304 when it has nothing
        // newer.
        String lastVersion  = "" + preferences.getCurrentApplicationVersion();

        return appStageConfig(lastVersion)
                .doOnNext(any -> Log.d("app config provider",
                        "config loaded from network"))
                .doOnNext(config -> preferences.saveApplicationConfig(config))
                .onErrorResumeNext(ex -> {
                    // A 304 yields the stored config. Any other error is rethrown wrapped in
                    // RuntimeException.
                    if (!checkNotModified(ex)) {
                        throw new RuntimeException(ex);
                    }
                    return Observable.from(preferences.getAppConfig());
                });
    }

    public Observable<Boolean> refresh() {
        // Emits true at once, then false after the next config following this request. skip(1)
        // drops the value replayed by replay(1), and materialize makes an error also end with
        // false. cache shares one run among subscribers.
        Observable<Boolean> loadingStatus = Observable.concat(
                Observable.from(true),
                getApplicationConfig()
                        .skip(1) // skip until next value comes after refresh request
                        .first()
                        .materialize()
                        .map(config -> false) // complete regardless of operation outcome
        )
                .cache()
                .observeOn(AndroidSchedulers.mainThread())
        ;

        // this would pull api and populate
        // cache for the provider.
        requests.onNext(null);

        return loadingStatus;
    }

    /**
     * Any non-200 status or error yields false, so this never emits an error.
     */
    public Observable<Boolean> requestADemo(String name, String email, String company, String phone) {
        return apiClient.requestADemo(new RpcRequest("hub.requestDemo", name, email, company, phone))
                .map(response -> response.getStatus() == 200)
                .onErrorReturn(ex -> {
                    Timber.e(ex, "request a demo failed");
                    return false;
                });
    }

    public Observable<Throwable> errors() {
        return errors.asObservable();
    }

    /**
     * The event id is sent as null for single apps.
     */
    private Observable<AppStageConfig> appStageConfig(String lastVersion) {
        return apiClient.latestSnapshot(
                            new RpcRequest("hub.snapshot.fetch"),
                            mApiKey,
                            mAppMetadataHelper.isSingle() ? null : mEventId,
                            lastVersion);
    }

    public Observable<Map<String, EventCardResponse>> eventCards(Map<String, Integer> versions) {
        return apiClient.eventCards(
                new RpcRequest("hub.snapshot.eventCard", versions),
                mApiKey);
    }
}

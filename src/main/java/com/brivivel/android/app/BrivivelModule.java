/*
 * Provides the app-wide services of one app id to its dependency graph. These are the ids and
 * flags read through AppMetadataHelper, the app preferences, the JSON mapper, a background writer
 * thread and the HTTP stack. The REST clients all come from one RestAdapter, which shares one
 * OkHttpClient and one ObjectMapper. Since the application caches one graph per app id, each
 * singleton here exists once per app id.
 */
package com.brivivel.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.brivivel.android.app.annotations.ApiKey;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.rest.BuilderClient;
import com.brivivel.android.app.rest.RestClient;
import com.brivivel.android.app.rest.RssClient;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.JacksonConverter;

/**
 * The application graph of one app id: its ids and flags, the app-wide preferences, JSON, HTTP
 * and the REST clients.
 */
@Module(library = true)
public class BrivivelModule {

    /**
     * The application context passed in by the application class. It is used for preferences and
     * handed out to anything that asks for a Context.
     */
    private final Context mContext;
    private final String mAppId;

    public BrivivelModule(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    @Provides
    Context provideContext() {
        return mContext;
    }

    @Provides
    @AppId
    String provideAppId() {
        return mAppId;
    }

    /**
     * The API key and the single-event flag are read from AppMetadataHelper on every injection,
     * because these two providers are not singletons.
     */
    @Provides
    @ApiKey
    String provideApiKey(AppMetadataHelper appMetadataHelper) {
        return appMetadataHelper.getApiKey();
    }

    @Provides
    @IsSingle
    boolean provideIsSingle(AppMetadataHelper appMetadataHelper) {
        return appMetadataHelper.isSingle();
    }

    @Provides
    @Singleton
    @ForApplication
    SharedPreferences provideApplicationPreferences() {
        // App-wide preferences are named "application_" plus the app id, so two app ids never
        // share stored values.
        return mContext.getSharedPreferences("application_" + mAppId, Context.MODE_PRIVATE);
    }

    @Provides
    @Singleton
    ObjectMapper provideObjectMapper() {
        // Unknown JSON properties are ignored rather than failing deserialization, so extra fields
        // in a server response do not break parsing.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * The thread that writes cached data to the preferences.
     */
    @Provides
    @Singleton
    Handler provideWriteHandler() {
        // The thread must be started before getLooper. Otherwise getLooper has no running looper
        // to return, and posted writes would never run.
        HandlerThread thread = new HandlerThread("persistence-writer");
        thread.start();
        return new Handler(thread.getLooper());
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient() {
        return new OkHttpClient();
    }

    @Provides
    @Singleton
    RestAdapter provideRestAdapter(OkHttpClient client, ObjectMapper mapper, AppMetadataHelper appMetadataHelper) {
        // The endpoint comes from the app metadata. Responses are converted by the shared
        // ObjectMapper, so the relaxed unknown-property rule applies to every REST call.
        return new RestAdapter.Builder()
                .setEndpoint(appMetadataHelper.getServerUrl())
                .setClient(new OkClient(client))
                .setConverter(new JacksonConverter(mapper))
                .build();
    }

    @Provides
    @Singleton
    RestClient provideRestClient(RestAdapter restAdapter) {
        // Retrofit builds the client interfaces from RestClient, BuilderClient and RssClient at
        // runtime, all over the same adapter, endpoint and HTTP client.
        return restAdapter.create(RestClient.class);
    }

    @Provides
    @Singleton
    BuilderClient provideBuilderClient(RestAdapter restAdapter) {
        return restAdapter.create(BuilderClient.class);
    }

    @Provides
    @Singleton
    RssClient provideRssClient(RestAdapter restAdapter) {
        return restAdapter.create(RssClient.class);
    }
}

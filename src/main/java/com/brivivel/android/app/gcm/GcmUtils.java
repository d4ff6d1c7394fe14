package com.brivivel.android.app.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.brivivel.android.app.providers.SocialProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

/**
 * Checks Play Services and registers the device for GCM with the backend.
 */
public class GcmUtils {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String EXTRA_MESSAGE = "message";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(Activity activity) {
        boolean checkPlayServices = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Only SUCCESS returns true. A recoverable error shows the resolution dialog and still
        // returns false, so registration waits for a later call.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The outcome of this dialog is delivered to the activity's onActivityResult under
                // this request code.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Timber.d("This device is not supported.");
            }
        } else {
            checkPlayServices = true;
        }
        return checkPlayServices;
    }

    public static void attemptToRegisterGCM(final Activity context, SocialProvider socialProvider) {
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices(context)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context.getApplicationContext());
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            getRegistrationId(context, preferences);
            Observable<String> observable = registerGCMObservable(gcm);
            observable.flatMap(socialProvider::registerGCM)
                .retry(3)
                .timeout(10, TimeUnit.MINUTES)
                .subscribe(
                        s -> {
                            // The id is stored only after the server accepts it. It is saved
                            // together with the version code so getRegistrationId can detect an
                            // app update.
                            final int appVersion = getAppVersion(context);
                            preferences.edit().putInt(PROPERTY_APP_VERSION, appVersion).putString(PROPERTY_REG_ID, s).commit();
                        },
                        e -> Timber.e(e, "Can not register GCM")
                );
        } else {
            Timber.i("No valid Google Play Services APK found.");
        }
    }

    private static Observable<String> registerGCMObservable(final GoogleCloudMessaging gcm) {
        return Async.start(() -> {
            try {
                return gcm.register(SENDER_ID);
            } catch (IOException e) {
                // The callable cannot throw checked exceptions. Wrapping turns the IOException
                // into onError for the chain.
                throw new RuntimeException(e);
            }

        }, Schedulers.io());
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private static String getRegistrationId(Context context, SharedPreferences prefs) {
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Timber.d("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Timber.d("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The package name is this app's own, so lookup failure is rethrown unchecked instead
            // of returning a fallback version.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}

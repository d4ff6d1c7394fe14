/*
 * Reads the app's build-time settings from resources and the package manager, and lets system
 * properties override the server address, social mode and guide-list mode. Instances hold a
 * context. The static serverUrl also works without a context and is shared with Utils to build
 * back-end links, so the property override applies there too. getFileForIcon caches the launcher
 * icon as a PNG in internal storage on its first call.
 */
package com.brivivel.android.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brivivel.android.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * The app's settings: ids, flags, name, icon and the server address.
 */
public class AppMetadataHelper {

    /**
     * System property keys; when one is set, its string value replaces the resource value.
     */
    private static final String SERVER_PROPERTY = "brivivel.server";
    private static final String SOCIAL_PROPERTY = "brivivel.social";
    private static final String GUIDE_LIST_PROPERTY = "brivivel.guide_list";

    private final Context mContext;

    @Inject
    public AppMetadataHelper(Context context) {
        // Holding the application context, when there is one, keeps an injected activity from
        // being retained by this helper.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getAppId() {
        return mContext.getString(R.string.builder_app_id);
    }

    public String getApiKey() {
        return mContext.getString(R.string.api_key);
    }

    public boolean isSingle() {
        return mContext.getResources().getBoolean(R.bool.is_single);
    }

    /**
     * The is_social setting, or the brivivel.social system property when it is set ("false" runs
     * the app as a guide app).
     */
    public boolean isSocial() {
        // The resource value becomes "true" or "false" and serves as the property default, so the
        // resource wins when the property is unset. Any property value other than "true" (ignoring
        // case) gives false.
        return Boolean.parseBoolean(System.getProperty(SOCIAL_PROPERTY,
                String.valueOf(mContext.getResources().getBoolean(R.bool.is_social))));
    }

    /**
     * The is_guide_list setting, or the brivivel.guide_list system property when it is set ("true"
     * opens a guide app on the list dashboard).
     */
    public boolean isGuideList() {
        // Same override rule as isSocial: an unset property falls back to the resource.
        return Boolean.parseBoolean(System.getProperty(GUIDE_LIST_PROPERTY,
                String.valueOf(mContext.getResources().getBoolean(R.bool.is_guide_list))));
    }

    public String getApplicationName() {
        return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }

    public Drawable getApplicationIconDrawable() {
        return mContext.getApplicationInfo().loadIcon(mContext.getPackageManager());
    }

    public String getServerUrl() {
        return serverUrl(mContext);
    }

    /**
     * The server_url setting, or the brivivel.server system property when it is set. Without a
     * context only the property (or its default) is known.
     */
    static String serverUrl(Context context) {
        // With a null context, as from the static map builder, the default is a local address
        // instead of the server_url resource.
        String fallback = context != null ? context.getString(R.string.server_url) : "http://localhost:8765";
        return System.getProperty(SERVER_PROPERTY, fallback);
    }

    /**
     * A file holding the app's icon, written from the application icon the first time.
     */
    public static File getFileForIcon(String appId, Context context) {
        // The name includes the app id, so each id gets its own file; an existing file is returned
        // as it is and never rewritten.
        File file = new File(context.getFilesDir(), "icon_" + appId + ".png");
        if (!file.exists()) {
            Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
            // Other drawable types are skipped, and the returned file then does not exist. A
            // failed write is only logged and can leave a partial file that later calls reuse.
            if (icon instanceof BitmapDrawable) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    ((BitmapDrawable) icon).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException ex) {
                    Timber.e(ex, "can not write the app icon");
                }
            }
        }
        return file;
    }
}

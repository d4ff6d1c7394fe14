/*
 * Stores one config snapshot as JSON, plus its version string, under two preference keys written
 * by a single commit. getAppConfig parses the JSON back, while getCurrentApplicationVersion reads
 * only the version, so the version can be checked without parsing the config.
 */
package com.brivivel.android.app.persistance;

import android.content.SharedPreferences;

import com.brivivel.android.app.model.config.AppStageConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Keeps the latest config snapshot (as JSON) and its version in the stage's preferences.
 */
public class PersistanceManager {

    private static final String APP_CONFIG = "app_config";
    private static final String APP_CONFIG_VERSION = "app_config_version";

    @Inject SharedPreferences mPreferences;
    @Inject ObjectMapper mMapper;

    /**
     * The stored config, or null when none is stored or it cannot be read.
     */
    public AppStageConfig getAppConfig() {
        String json = mPreferences.getString(APP_CONFIG, null);
        if (json == null) {
            return null;
        }
        try {
            return mMapper.readValue(json, AppStageConfig.class);
        } catch (Exception ex) {
            Timber.e(ex, "can not read the stored config");
            return null;
        }
    }

    public void saveApplicationConfig(AppStageConfig config) {
        try {
            // Both keys go through one editor commit, so the stored version always belongs to the
            // stored JSON. If serialization throws, the chain stops before commit and neither key
            // is written.
            mPreferences.edit()
                    .putString(APP_CONFIG, mMapper.writeValueAsString(config))
                    .putString(APP_CONFIG_VERSION, config.version)
                    .commit();
        } catch (Exception ex) {
            Timber.e(ex, "can not store the config");
        }
    }

    /**
     * The version of the stored config; empty when none is stored.
     */
    public String getCurrentApplicationVersion() {
        return mPreferences.getString(APP_CONFIG_VERSION, "");
    }
}

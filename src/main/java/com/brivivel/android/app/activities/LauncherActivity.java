/*
 * Opens the main screen in the app's own scope, then leaves.
 */
package com.brivivel.android.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;

/**
 * Launcher entry: starts MainActivity with the app id from the settings and no event id.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        // A null event id puts MainActivity in the app scope rather than the scope of an event.
        BaseAppActivity.putArgs(intent, getString(R.string.builder_app_id), null);
        startActivity(intent);
        // Finishing keeps the launcher off the back stack, so Back from the main screen exits the
        // app instead of returning here.
        finish();
    }
}

/*
 * Shows a single fragment rebuilt from its class name and arguments inside its own activity with
 * an Up button. The static intent builder packs the app and event ids with the fragment's class
 * and arguments. onCreate rebuilds the fragment from those extras only on first creation.
 */
package com.brivivel.android.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;

/**
 * Shows one fragment, given by class name and arguments, over the app (from a push or a bookmark).
 */
public class ModalEventActivity extends BaseAppActivity {

    /**
     * Intent extra keys, prefixed with the class name so they cannot clash with the keys that
     * putArgs writes.
     */
    private static final String FRAGMENT_CLASS = "ModalEventActivity.FRAGMENT_CLASS";
    private static final String FRAGMENT_ARGS = "ModalEventActivity.FRAGMENT_ARGS";

    /**
     * Only the fragment's class name and its arguments Bundle travel in the intent, so any state
     * not in its arguments is lost. The class must also be one Fragment.instantiate can create.
     */
    public static Intent intent(Context context, String appId, String eventId, BaseAppFragment fragment) {
        Intent intent = new Intent(context, ModalEventActivity.class);
        putArgs(intent, appId, eventId);
        intent.putExtra(FRAGMENT_CLASS, fragment.getClass().getName());
        intent.putExtra(FRAGMENT_ARGS, fragment.getArguments());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // Fragment.instantiate creates the fragment by reflection and attaches the stored
            // arguments; the cast requires a BaseFragment subclass.
            BaseFragment fragment = (BaseFragment) Fragment.instantiate(this,
                    getIntent().getStringExtra(FRAGMENT_CLASS),
                    getIntent().getBundleExtra(FRAGMENT_ARGS));
            // Added without the back stack, so the first Back press finishes the activity.
            switchContent(fragment, false, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled exactly like Back, so it closes this activity instead of navigating to a
        // parent screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Builds the main screen once on first creation and lets the fragment manager restore it
 * afterwards. The first content depends on the app metadata and the injected event id. Opening the
 * notification centre through the toggle marks everything in it as seen, and the fragment can
 * report new notifications back through setHasNewNotifications.
 */
package com.brivivel.android.app.activities;

import android.os.Bundle;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseNavigationDrawerActivity;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardListFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.gcm.GcmUtils;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.AppMetadataHelper;

import javax.inject.Inject;

/**
 * The app's main screen: left menu, notification centre and the first content chosen by app type.
 */
public class MainActivity extends BaseNavigationDrawerActivity {

    @Inject AppMetadataHelper mMetadataHelper;
    @Inject SocialProvider mSocialProvider;
    /**
     * Null when the activity runs in the app scope rather than for an event.
     */
    @EventId @Inject String mEventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragments are only added on first creation; after a re-creation the fragment manager has
        // already restored them, and adding again would create duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.left_menu_frame, new LeftMenuFragment())
                    .replace(R.id.right_menu_frame, new NotificationCenterFragment())
                    .commit();

            BaseFragment first;
            // A non-social app always gets a guide dashboard, as a list or a grid. A social app
            // opens the timeline when an event is set or the app is single-event; otherwise it
            // opens the events list. For example, social with a null event id and not single gives
            // EventsListFragment.
            if (!mMetadataHelper.isSocial()) {
                first = mMetadataHelper.isGuideList() ? GuideDashboardListFragment.newInstance() : new GuideDashboardFragment();
            } else if (mEventId != null || mMetadataHelper.isSingle()) {
                first = TimeLineFragment.newInstance();
            } else {
                first = EventsListFragment.newInstance();
            }
            // The first content is neither navigate-up nor on the back stack, so Back from it
            // leaves the activity.
            switchContent(first, false, false);
        }

        // Runs on every creation, including re-creations.
        GcmUtils.attemptToRegisterGCM(this, mSocialProvider);
    }

    /**
     * Opening the notification centre marks its notifications as seen.
     */
    @Override
    public boolean toogleNotificationCenter() {
        // The seen state is only updated when the toggle reports that the centre was opened;
        // closing it changes nothing.
        boolean opened = super.toogleNotificationCenter();
        if (opened) {
            NotificationCenterFragment center = (NotificationCenterFragment)
                    getSupportFragmentManager().findFragmentById(R.id.right_menu_frame);
            if (center != null) {
                center.markAllSeen();
            }
        }
        return opened;
    }

    /**
     * Stores the flag in the base activity's state and asks for the options menu to be rebuilt, so
     * the notification icon reflects the new value.
     */
    public void setHasNewNotifications(boolean hasNew) {
        mHasNewNotifications = hasNew;
        supportInvalidateOptionsMenu();
    }
}

/*
 * Adds a two-sided drawer layout on top of BaseAppActivity, with a navigation drawer on the start
 * side and a notification-center drawer on the end side, both driven by one ActionBarDrawerToggle.
 * While either drawer is open the other is locked closed, and it is unlocked again once its
 * partner closes. Content switches coming from the left menu are posted after a short delay and
 * cancelled on pause. The home button pops the back stack or opens and closes drawers, and the
 * drawer indicator is hidden whenever content is pushed onto the back stack; that state is saved
 * and restored across recreation. Back presses close open drawers first and, in social apps with
 * an event, return to the timeline before leaving.
 */
package com.brivivel.android.app.activities.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.AppMetadataHelper;

import javax.inject.Inject;

public abstract class BaseNavigationDrawerActivity extends BaseAppActivity {

    /**
     * Delay in milliseconds passed to postDelayed before a left-menu selection is applied.
     */
    private static final int DELAY_BEFORE_SWITCH_CONTENT = 250;

    private static final String SAVED_STATE_IS_DRAWER_INDICATOR_ENABLED =
            "BaseNavigationDrawerActivity.SAVED_STATE_IS_DRAWER_INDICATOR_ENABLED";


    /**
     * Comes from the activity module built in BaseAppActivity; a null value turns off the
     * return-to-timeline behavior in onBackPressed.
     */
    @EventId @Inject String eventId;

    @Inject AppMetadataHelper mAppMetadataHelper;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Created with the activity, so it posts to the thread that constructs the activity; it holds
     * only the pending left-menu switch.
     */
    private Handler mDrawerHandler = new Handler();


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Must run first, because the superclass builds the object graph and injects the metadata
        // helper that is used just below.
        super.onCreate(savedInstanceState);

        setContentView(mAppMetadataHelper.isSocial() ?
                R.layout.activity_main : R.layout.activity_guide);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.left_menu_drawer_shadow, Gravity.START);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_action_bar_navigation_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                // After a close, each side is unlocked only if the opposite side is not open,
                // undoing the lock set in onDrawerOpened.
                supportInvalidateOptionsMenu();
                if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                }
                if (!mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // When one side opens, the other is locked closed, so the two drawers cannot be
                // open at the same time.
                supportInvalidateOptionsMenu();
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                }
                if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                }
            }
        };

        // Registers the toggle, so it receives drawer events and the callbacks above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops any left-menu switch still waiting to run, so no fragment transaction fires after
        // the activity has paused.
        mDrawerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        // With back-stack entries, home acts as back; otherwise it closes whichever drawer is
        // open, checking the start side first, and opens the start drawer only when both are
        // closed.
        if (itemId == android.R.id.home) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                onBackPressed();
            } else {
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // The order matters: open drawers are closed first, then a social event screen on
        // non-timeline root content swaps back to a new timeline instead of leaving, and only
        // otherwise does the default back run.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
        } else if (eventId != null
                && mAppMetadataHelper.isSocial()
                && mContent != null
                && !(mContent instanceof TimeLineFragment)
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            switchContent(TimeLineFragment.newInstance(), true, false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onContentSwitched(boolean addToBackStack) {
        // Pushed content hides the drawer indicator so the toggle shows the up affordance, and
        // root content shows the drawer indicator again.
        if (addToBackStack) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public void switchContent(final BaseFragment fragment, final Source source, final boolean isNavigateUp,
                              final boolean addToBackStack) {
        // Only left-menu selections are delayed; every other source goes straight to the
        // superclass.
        if (source == Source.LEFT_MENU) {
            mDrawerLayout.closeDrawer(Gravity.START);
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END);
            }
            // Cancelling the earlier post means that several quick taps in the menu result in a
            // single switch, to the last fragment chosen.
            mDrawerHandler.removeCallbacksAndMessages(null);
            // switch only after the drawer has had time to close
            mDrawerHandler.postDelayed(
                    () -> BaseNavigationDrawerActivity.this
                            .switchFragment(fragment, isNavigateUp, addToBackStack), DELAY_BEFORE_SWITCH_CONTENT);
        } else {
            super.switchContent(fragment, source, isNavigateUp, addToBackStack);
        }
    }

    /**
     * Toggle notification center
     * @return true if the notification center was opened
     */
    public boolean toogleNotificationCenter() {
        boolean opened;

        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        // The start drawer is always closed first; the end drawer then flips, so the result is
        // false when it was open and true when it has just been opened.
        if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
            opened = false;
        } else {
            mDrawerLayout.openDrawer(Gravity.END);
            opened = true;
        }

        return opened;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Visibility follows mShowNotificationIcon, and the click listener and new-notification
        // bubble are set again on every menu refresh triggered by supportInvalidateOptionsMenu.
        MenuItem actionToggleNotifications = menu.findItem(R.id.notification_center);
        actionToggleNotifications.setVisible(mShowNotificationIcon);
        if (mShowNotificationIcon) {
            View counterView = MenuItemCompat.getActionView(actionToggleNotifications);
            counterView.setOnClickListener((final View view) -> toogleNotificationCenter());
            View counterBubble = counterView.findViewById(R.id.has_new_notifications);
            counterBubble.setVisibility(mHasNewNotifications ? View.VISIBLE : View.GONE);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether the indicator or the up affordance was showing, since onContentSwitched is
        // not replayed on recreation.
        outState.putBoolean(SAVED_STATE_IS_DRAWER_INDICATOR_ENABLED, mDrawerToggle.isDrawerIndicatorEnabled());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to showing the drawer indicator when the key is missing.
        mDrawerToggle.setDrawerIndicatorEnabled(savedInstanceState.getBoolean(
                SAVED_STATE_IS_DRAWER_INDICATOR_ENABLED, true));
    }

}

/*
 * Gives activities one content slot, the content_frame container, that fragments replace. It keeps
 * a reference to the current content fragment and updates the title, the notification-icon flag,
 * the subclass hook and the options menu after every change. All switchContent overloads end in
 * switchFragment, and Back pops the fragment back stack before it falls back to the default
 * behaviour.
 */
package com.brivivel.android.app.activities.base;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.ui.Source;

import javax.inject.Inject;

/**
 * Holds the content fragment in R.id.content_frame and switches it, with or without the back
 * stack.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The fragment currently in content_frame. It is kept in step on switch, on Back and on
     * re-creation.
     */
    protected BaseFragment mContent;

    @Inject protected KeenHelper mKeenHelper;

    /**
     * Recomputed from the current content after every change. mHasNewNotifications is set by
     * subclasses.
     */
    protected boolean mShowNotificationIcon;
    protected boolean mHasNewNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager has already restored the content.
        if (savedInstanceState != null) {
            mContent = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            mShowNotificationIcon = mContent != null && mContent.isNotificationMenuVisible();
        }
    }

    /**
     * A null fragment falls back to the current content. A null title leaves the action bar title
     * unchanged.
     */
    public void setupTitle(BaseFragment currentFragment) {
        if (currentFragment == null) {
            currentFragment = mContent;
        }
        String title = currentFragment != null ? currentFragment.getTitle(this) : null;
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Called after each content change; addToBackStack tells whether there is content to go back to.
     */
    protected void onContentSwitched(boolean addToBackStack) {
    }

    /**
     * The plain overload adds the change to the back stack, so Back returns to the previous
     * content.
     */
    public void switchContent(BaseFragment fragment) {
        switchContent(fragment, Source.FRAGMENT, false, true);
    }

    public void switchContent(BaseFragment fragment, boolean isNavigateUp, boolean addToBackStack) {
        switchContent(fragment, Source.FRAGMENT, isNavigateUp, addToBackStack);
    }

    /**
     * All overloads end here and pass straight on to switchFragment.
     */
    public void switchContent(BaseFragment fragment, Source source, boolean isNavigateUp, boolean addToBackStack) {
        switchFragment(fragment, isNavigateUp, addToBackStack);
    }

    /**
     * Replaces the content. isNavigateUp drops the whole back stack first (a top-level screen);
     * addToBackStack lets Back return to the current content.
     */
    public void switchFragment(BaseFragment fragment, boolean isNavigateUp, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping with a null name and the inclusive flag empties the whole back stack, so the new
        // content becomes the root and Back leaves the activity.
        if (isNavigateUp && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();

        // mContent is assigned right away, even though the commit runs later, so the title and the
        // notification flag are taken from the new fragment object.
        mContent = fragment;
        afterContentSwitch(addToBackStack);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // The immediate pop runs synchronously, so the lookup on the next line already finds
            // the restored fragment.
            fragmentManager.popBackStackImmediate();
            mContent = (BaseFragment) fragmentManager.findFragmentById(R.id.content_frame);
            // The remaining entry count tells the hook whether further Back presses still stay
            // inside the activity.
            afterContentSwitch(fragmentManager.getBackStackEntryCount() > 0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The flag is set before the menu is invalidated, so the rebuilt menu sees the new content's
     * notification setting.
     */
    private void afterContentSwitch(boolean hasBackStack) {
        mShowNotificationIcon = mContent != null && mContent.isNotificationMenuVisible();
        setupTitle(mContent);
        onContentSwitched(hasBackStack);
        supportInvalidateOptionsMenu();
    }
}

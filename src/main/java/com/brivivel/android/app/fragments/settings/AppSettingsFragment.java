/*
 * A settings screen that nests two panels as child fragments and opens the bookmarks on a button
 * tap; its title is fixed.
 */
package com.brivivel.android.app.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.bookmarks.BookmarkEventFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

/**
 * Account settings of a multi-event app: linked networks, the bookmarks of the user's events and
 * the general settings panel.
 */
public class AppSettingsFragment extends BaseAppFragment {

    public static AppSettingsFragment newInstance() {
        return new AppSettingsFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_app_settings;
    }

    @Override
    public String getTitle(Context context) {
        // The context is ignored, so the title does not follow the app's locale.
        return "Settings";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Panels are added only on first creation. After recreation the child fragment manager
        // restores both, and adding them again would put a second copy in each container.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.social_settings_panel, SocialPanelFragment.newInstance(false, null))
                    .add(R.id.general_settings_panel, ProfileSettingsFragment.newInstance())
                    .commit();
        }
    }

    @OnClick(R.id.bookmarks_button)
    void openBookmarks() {
        getBaseActivity().switchContent(BookmarkEventFragment.newInstance());
    }
}

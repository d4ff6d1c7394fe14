/*
 * Two overridable defaults for a content screen: no title of its own (null) and no notification
 * centre button. Subclasses override either one to change it.
 */
package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * A screen that can be the activity's content.
 */
public class BaseFragment extends Fragment {

    /**
     * The action bar title while this fragment is the content; null keeps the default title.
     */
    public String getTitle(Context context) {
        return null;
    }

    /**
     * Whether the action bar shows the notification centre button while this is the content.
     */
    public boolean isNotificationMenuVisible() {
        return false;
    }
}

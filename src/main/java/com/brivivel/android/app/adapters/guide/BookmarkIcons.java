package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.widget.TextView;

import com.brivivel.android.app.R;

/**
 * The bookmark mark drawn left of a row's name, as on the details screens.
 */
final class BookmarkIcons {

    private BookmarkIcons() {
    }

    static void show(Context context, TextView name, boolean bookmarked) {
        if (bookmarked) {
            name.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            name.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            // Recycled rows keep their old drawable, so it is cleared explicitly.
            name.setCompoundDrawables(null, null, null, null);
        }
    }
}

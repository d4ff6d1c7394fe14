/*
 * Rows of events that have bookmarks, each with an icon, a name and a bookmark count. One marker
 * value in the icon field swaps in the app icon given to the constructor.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Events with bookmarks: the event's icon, name and bookmark count. The row whose icon is
 * "APP_ICOIN" stands for the app itself and shows the app's icon.
 */
public class BookmarkEventsAdapter extends ImmutableListCustomViewAdapter<BookmarkEventsAdapter.BookmarkedEvent,
        BookmarkEventsAdapter.ViewHolder> {

    /**
     * A marker value compared against each item's iconUrl, not an address to load.
     */
    private static final String APP_ICON = "APP_ICOIN";

    /**
     * The app's icon, used only for rows carrying the marker.
     */
    private final Uri mAppIcon;

    public BookmarkEventsAdapter(Context context, List<BookmarkedEvent> items, Uri appIcon) {
        super(context, R.layout.adapter_item_bookmark_event, items, ViewHolder.class);
        mAppIcon = appIcon;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, BookmarkedEvent item, int position, View convertView, ViewGroup parent) {
        // Calling equals on the constant means a null iconUrl simply takes the else branch.
        if (APP_ICON.equals(item.iconUrl)) {
            // Both branches show the event placeholder while the image loads and if it fails, and
            // fit the image to the view's size.
            Picasso.with(getContext()).load(mAppIcon).placeholder(R.drawable.placeholder_event)
                    .error(R.drawable.placeholder_event).fit().into(viewHolder.icon);
        } else {
            Picasso.with(getContext()).load(item.iconUrl).placeholder(R.drawable.placeholder_event)
                    .error(R.drawable.placeholder_event).fit().into(viewHolder.icon);
        }
        viewHolder.name.setText(item.name);
        // Converted to text because TextView.setText(int) would treat the number as a string
        // resource id.
        viewHolder.count.setText(String.valueOf(item.count));
    }

    /**
     * A plain value row: icon source, display name and bookmark count.
     */
    public static class BookmarkedEvent {
        public final String iconUrl;
        public final String name;
        public final int count;

        public BookmarkedEvent(String iconUrl, String name, int count) {
            this.iconUrl = iconUrl;
            this.name = name;
            this.count = count;
        }
    }

    public static class ViewHolder {
        @InjectView(R.id.icon) ImageView icon;
        @InjectView(R.id.name) TextView name;
        @InjectView(R.id.count) TextView count;
    }
}

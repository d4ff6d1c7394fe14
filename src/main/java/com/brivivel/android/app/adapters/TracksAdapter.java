/*
 * Binds Track items into adapter_item_track rows: the title, a bar coloured from the track's
 * colour string, and a check mark that follows the track's isChecked flag. Items come from the
 * constructor or later through swap. A changed isChecked value shows only after the adapter is
 * notified and the rows are bound again.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Track;

import java.util.List;

/**
 * Tracks of a schedule: colour bar, title, and a check mark on the tracks the filter selects.
 */
public class TracksAdapter extends ImmutableListCustomViewAdapter<Track, TracksAdapter.ViewHolder> {

    public TracksAdapter(Context context) {
        super(context, R.layout.adapter_item_track, ViewHolder.class);
    }

    public TracksAdapter(Context context, List<Track> items) {
        super(context, R.layout.adapter_item_track, items, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder viewHolder, Track item, int position, View convertView, ViewGroup parent) {
        viewHolder.title.setText(item.title);
        // A null or empty colour gives a transparent bar. Any other value goes to
        // Color.parseColor, which accepts forms such as "#3366CC" and throws
        // IllegalArgumentException on text it cannot read.
        viewHolder.trackView.setBackgroundColor(TextUtils.isEmpty(item.color) ? Color.TRANSPARENT : Color.parseColor(item.color));
        // INVISIBLE keeps the check mark's layout space, unlike GONE, so a row keeps its layout
        // when the check mark is hidden.
        viewHolder.check.setVisibility(item.isChecked ? View.VISIBLE : View.INVISIBLE);
    }

    public static class ViewHolder {
        @InjectView(R.id.track_view) View trackView;
        @InjectView(R.id.title_text_view) TextView title;
        @InjectView(R.id.check) ImageView check;
    }
}

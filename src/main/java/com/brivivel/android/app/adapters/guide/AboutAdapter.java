/*
 * Shows AboutItem entries by title in adapter_item_about rows, using the base adapter to create
 * and recycle holders. The list given to the constructor is shown as it is, and a null list is
 * shown as empty.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.AboutItem;

import java.util.List;

/**
 * About pages, by title.
 */
public class AboutAdapter extends ImmutableListCustomViewAdapter<AboutItem, AboutAdapter.ViewHolder> {

    public AboutAdapter(Context context, List<AboutItem> items) {
        super(context, R.layout.adapter_item_about, items, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder viewHolder, AboutItem item, int position, View convertView, ViewGroup parent) {
        // Set on every bind, so a recycled row shows the current item's title.
        viewHolder.title.setText(item.title);
    }

    public static class ViewHolder {
        @InjectView(R.id.title_text_view) TextView title;
    }
}

/*
 * Binds Place rows through BookmarkableAdapter: the name and the address, with the bookmark icon
 * drawn on the name view and the row handed to a bookmark controller.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

/**
 * Place rows (name, address, bookmark icon); a long press on a row bookmarks it.
 */
public class PlacesAdapter extends BookmarkableAdapter<Place, PlacesAdapter.ViewHolder> {

    public PlacesAdapter(Context context, List<Place> items, HelperRepository helperRepository, String appStageId) {
        super(context, R.layout.adapter_item_bookmarkable_place, items, ViewHolder.class, helperRepository, appStageId);
    }

    @Override
    protected void bindView(ViewHolder viewHolder, Place item, int position, View convertView, ViewGroup parent) {
        viewHolder.name.setText(item.name);
        Utils.setValueOrHide(item.address, viewHolder.address);
        // Called after the name text is set, on that same view, so the icon sits beside the
        // current name; the row view is passed on to the bookmark controller.
        bindBookmark(item, viewHolder.name, convertView);
    }

    public static class ViewHolder {
        @InjectView(R.id.name_text_view) TextView name;
        @InjectView(R.id.address_text_view) TextView address;
    }
}

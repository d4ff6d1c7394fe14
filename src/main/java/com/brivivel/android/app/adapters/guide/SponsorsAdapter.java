/*
 * Binds Sponsor rows through BookmarkableAdapter: the cropped origin image of the logo loaded by
 * Picasso, the company as the name, and the bookmark icon on the name view.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.repository.HelperRepository;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Sponsor rows (logo, name, bookmark icon); a long press on a row bookmarks it.
 */
public class SponsorsAdapter extends BookmarkableAdapter<Sponsor, SponsorsAdapter.ViewHolder> {

    public SponsorsAdapter(Context context, List<Sponsor> items, HelperRepository helperRepository, String appStageId) {
        super(context, R.layout.adapter_item_bookmarkable_sponsor, items, ViewHolder.class, helperRepository, appStageId);
    }

    @Override
    protected void bindView(ViewHolder viewHolder, Sponsor item, int position, View convertView, ViewGroup parent) {
        Picasso.with(getContext())
                .load(item.logo != null && item.logo.origin != null ? item.logo.origin.cropUrl : null)
                .fit().centerInside().noFade()
                .error(R.drawable.placeholder_sponsors)
                .placeholder(R.drawable.placeholder_sponsors)
                .into(viewHolder.photo);
        viewHolder.name.setText(item.company);
        // The bookmark icon is drawn beside the company name set just before.
        bindBookmark(item, viewHolder.name, convertView);
    }

    public static class ViewHolder {
        @InjectView(R.id.photo_image_view) ImageView photo;
        @InjectView(R.id.name_text_view) TextView name;
    }
}

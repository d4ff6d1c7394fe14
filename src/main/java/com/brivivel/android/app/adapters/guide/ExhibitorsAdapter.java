/*
 * Binds Exhibitor rows through BookmarkableAdapter. Picasso loads the logo into the photo view,
 * the company and booth go through Utils.setValueOrHide, and bindBookmark puts the bookmark icon
 * on the name view and hands the row to a bookmark controller.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Exhibitor rows (logo, name, booth, bookmark icon); a long press on a row bookmarks it.
 */
public class ExhibitorsAdapter extends BookmarkableAdapter<Exhibitor, ExhibitorsAdapter.ViewHolder> {

    public ExhibitorsAdapter(Context context, List<Exhibitor> items, HelperRepository helperRepository, String appStageId) {
        super(context, R.layout.adapter_item_bookmarkable_exhibitor, items, ViewHolder.class, helperRepository, appStageId);
    }

    @Override
    protected void bindView(ViewHolder viewHolder, Exhibitor item, int position, View convertView, ViewGroup parent) {
        // With no logo the URL is null, so Picasso starts no request and shows the placeholder;
        // the same drawable is shown when a download fails. fit() scales the image to the view's
        // measured size, and noFade skips the fade-in animation.
        Picasso.with(getContext())
                .load(item.logo == null ? null : item.logo.getURL())
                .fit().centerInside().noFade()
                .error(R.drawable.placeholder_exhibitors)
                .placeholder(R.drawable.placeholder_exhibitors)
                .into(viewHolder.photo);
        Utils.setValueOrHide(item.company, viewHolder.name);
        Utils.setValueOrHide(item.booth, viewHolder.booth);
        // The bookmark icon goes on the name view, which holds the company, not on the booth view.
        bindBookmark(item, viewHolder.name, convertView);
    }

    public static class ViewHolder {
        @InjectView(R.id.photo_image_view) ImageView photo;
        @InjectView(R.id.name) TextView name;
        @InjectView(R.id.booth) TextView booth;
    }
}

/*
 * Binds Speaker rows through BookmarkableAdapter. Picasso loads the photo with a speaker
 * placeholder, the name is built from the first and last names, the position and company go
 * through Utils.setValueOrHide, and bindBookmark adds the bookmark icon to the name view.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Speaker rows (photo, name, position, company, bookmark icon); a long press on a row bookmarks it.
 */
public class SpeakersAdapter extends BookmarkableAdapter<Speaker, SpeakersAdapter.ViewHolder> {

    public SpeakersAdapter(Context context, List<Speaker> items, HelperRepository helperRepository, String appStageId) {
        super(context, R.layout.adapter_item_bookmarkable_speaker, items, ViewHolder.class, helperRepository, appStageId);
    }

    @Override
    protected void bindView(ViewHolder viewHolder, Speaker item, int position, View convertView, ViewGroup parent) {
        // A speaker with no photo gives a null URL, so Picasso makes no request and shows the
        // placeholder, which also stands in when loading fails.
        Picasso.with(getContext())
                .load(item.photo == null ? null : item.photo.getURL())
                .noFade()
                .fit().centerInside()
                .error(R.drawable.placeholder_speakers)
                .placeholder(R.drawable.placeholder_speakers)
                .into(viewHolder.photo);
        // Joins the two parts with one space, so "Jo" and "Kim" give "Jo Kim".
        viewHolder.name.setText(String.format("%s %s", item.firstName, item.lastName));
        Utils.setValueOrHide(item.position, viewHolder.position);
        Utils.setValueOrHide(item.company, viewHolder.company);
        // The icon goes on the name view, after the joined name has been set there.
        bindBookmark(item, viewHolder.name, convertView);
    }

    public static class ViewHolder {
        @InjectView(R.id.photo_image_view) ImageView photo;
        @InjectView(R.id.name_text_view) TextView name;
        @InjectView(R.id.position_text_view) TextView position;
        @InjectView(R.id.company_text_view) TextView company;
    }
}

package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Exhibitor rows (logo, name, booth, bookmark icon); a long press on a row bookmarks it.
 */
public class ExhibitorsAdapter extends ImmutableListCustomViewAdapter<Exhibitor, ExhibitorsAdapter.ViewHolder>
        implements BaseBookmarkController.OnBookmarksNeedInvalidateListener {

    private final HelperRepository mHelperRepository;
    private final String mAppStageId;

    public ExhibitorsAdapter(Context context, List<Exhibitor> items, HelperRepository helperRepository, String appStageId) {
        super(context, R.layout.adapter_item_bookmarkable_exhibitor, items, ViewHolder.class);
        mHelperRepository = helperRepository;
        mAppStageId = appStageId;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, Exhibitor item, int position, View convertView, ViewGroup parent) {
        Picasso.with(getContext())
                .load(item.logo == null ? null : item.logo.getURL())
                .fit().centerInside().noFade()
                .error(R.drawable.placeholder_exhibitors)
                .placeholder(R.drawable.placeholder_exhibitors)
                .into(viewHolder.photo);
        Utils.setValueOrHide(item.company, viewHolder.name);
        Utils.setValueOrHide(item.booth, viewHolder.booth);
        BookmarkIcons.show(getContext(), viewHolder.name, mHelperRepository.briefcaseHelper.isBookmarked(item));

        new GeneralBookmarkController(mHelperRepository.briefcaseHelper, mAppStageId, item, convertView)
                .setOnBookmarksNeedInvalidateListener(this);
    }

    @Override
    public void onBookmarksNeedInvalidate() {
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        @InjectView(R.id.photo_image_view) ImageView photo;
        @InjectView(R.id.name) TextView name;
        @InjectView(R.id.booth) TextView booth;
    }
}

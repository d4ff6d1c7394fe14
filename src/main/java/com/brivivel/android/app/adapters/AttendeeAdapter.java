/*
 * Binds attendees into rows. Each row is tied to a bookmark controller that uses the briefcase
 * helper and the stage id, and a change in bookmarks redraws the whole list.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

import java.util.List;

/**
 * Attendee rows (avatar, name, position, company); a long press on a row bookmarks the attendee.
 */
public class AttendeeAdapter extends ImmutableListCustomViewAdapter<Attendee, AttendeeAdapter.ViewHolder>
        implements BaseBookmarkController.OnBookmarksNeedInvalidateListener {

    /**
     * Only its briefcaseHelper is used, to build a bookmark controller for each row.
     */
    private final HelperRepository mHelperRepository;
    /**
     * The stage id, an event id or the app id, that scopes bookmarks.
     */
    private final String mAppStageId;

    /**
     * Starts with no items; the null list is handed on to the base adapter.
     */
    public AttendeeAdapter(Context context, HelperRepository helperRepository, String appStageId) {
        this(context, null, helperRepository, appStageId);
    }

    public AttendeeAdapter(Context context, List<Attendee> items, HelperRepository helperRepository, String appStageId) {
        super(context, R.layout.adapter_item_bookmarkable_attendee, items, ViewHolder.class);
        mHelperRepository = helperRepository;
        mAppStageId = appStageId;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, Attendee item, int position, View convertView, ViewGroup parent) {
        // All row text is read from the attendee's badge attributes. Position and company are
        // hidden when there is no value, so an empty field leaves no blank line.
        viewHolder.name.setText(item.badge.attrs.name);
        Utils.setValueOrHide(item.badge.attrs.position, viewHolder.position);
        Utils.setValueOrHide(item.badge.attrs.company, viewHolder.company);
        Utils.loadAvatarOrDefault(getContext(), item.badge.attrs.icon, viewHolder.avatar);

        // A new controller is built on every bind for the row view being reused, so the row always
        // acts on the attendee it currently shows.
        new GeneralBookmarkController(mHelperRepository.briefcaseHelper, mAppStageId, item, convertView)
                .setOnBookmarksNeedInvalidateListener(this);
    }

    @Override
    public void onBookmarksNeedInvalidate() {
        // A bookmark change refreshes every row, so each row's bookmark state is redrawn.
        notifyDataSetChanged();
    }

    /**
     * Fields are filled by ButterKnife from the view ids in each annotation.
     */
    public static class ViewHolder {
        @InjectView(R.id.avatar_image_view) ImageView avatar;
        @InjectView(R.id.name_text_view) TextView name;
        @InjectView(R.id.position_text_view) TextView position;
        @InjectView(R.id.company_text_view) TextView company;
    }
}

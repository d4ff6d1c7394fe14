/*
 * Shows each badge's name, company and avatar, with an events count looked up by badge id in a map
 * supplied by the caller.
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
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.utils.Utils;

import java.util.List;
import java.util.Map;

/**
 * The user's badges with the number of events each one attended.
 */
public class BadgesAdapter extends ImmutableListCustomViewAdapter<Badge, BadgesAdapter.ViewHolder> {

    /**
     * Number of events per badge, keyed by badge id.
     */
    private final Map<String, Integer> mEventsCount;

    public BadgesAdapter(Context context, List<Badge> badges, Map<String, Integer> eventsCount) {
        super(context, R.layout.adapter_item_badge, badges, ViewHolder.class);
        mEventsCount = eventsCount;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, Badge item, int position, View convertView, ViewGroup parent) {
        viewHolder.name.setText(item.attrs.name);
        Utils.setValueOrHide(item.attrs.company, viewHolder.company);
        Utils.loadAvatarOrDefault(getContext(), item.attrs.icon, viewHolder.avatar);
        // A badge missing from the map shows 0. For example, for the map {"b1"=3}, badge "b1"
        // shows "Events: 3" and badge "b2" shows "Events: 0".
        Integer count = mEventsCount.get(item.id);
        viewHolder.events.setText(String.format("Events: %d", count != null ? count : 0));
    }

    public static class ViewHolder {
        @InjectView(R.id.avatar_image_view) ImageView avatar;
        @InjectView(R.id.name_text_view) TextView name;
        @InjectView(R.id.company_text_view) TextView company;
        @InjectView(R.id.events_count_text_view) TextView events;
    }
}

/*
 * Binds event cards into rows showing the name, the venue (hidden when empty) and the icon, loaded
 * with a placeholder.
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
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Event rows of the events list: icon, name and venue of each event card.
 */
public class EventCardAdapter extends ImmutableListCustomViewAdapter<ReactiveDataFacade.EventCardTuple,
        EventCardAdapter.ViewHolder> {

    public EventCardAdapter(Context context, List<ReactiveDataFacade.EventCardTuple> items) {
        super(context, R.layout.adapter_item_event_card, items, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder viewHolder, ReactiveDataFacade.EventCardTuple item, int position,
                            View convertView, ViewGroup parent) {
        // Each item is a tuple; only its second element, the card, is shown.
        final EventCard card = item.second;
        viewHolder.name.setText(card.name);
        // The venue line is hidden when the card has no venue.
        Utils.setValueOrHide(card.venue, viewHolder.venue);
        // The icon's crop URL is read through Utils.nullSafe rather than by direct field access.
        // The event placeholder shows while loading and on error, and the image is fitted to the
        // view.
        Picasso.with(getContext())
                .load(Utils.nullSafe(() -> card.icon.origin.cropUrl))
                .placeholder(R.drawable.placeholder_event)
                .error(R.drawable.placeholder_event)
                .fit()
                .into(viewHolder.icon);
    }

    /**
     * View references bound by ButterKnife from the row layout.
     */
    public static class ViewHolder {
        @InjectView(R.id.icon) ImageView icon;
        @InjectView(R.id.name) TextView name;
        @InjectView(R.id.venue) TextView venue;
    }
}

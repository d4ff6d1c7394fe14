/*
 * Shows event rows, each with the card's name, a rounded icon loaded with Picasso and a checkout
 * control. Items are ReactiveDataFacade.EventCardTuple values whose second element is the
 * EventCard that gives the name and icon. A tap on checkout passes the whole tuple to the
 * CheckoutListener given at construction.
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
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

public class MenuEventAdapter extends ImmutableListCustomViewAdapter<ReactiveDataFacade.EventCardTuple,
                                                                MenuEventAdapter.EventViewHolder> {
    /**
     * Set once in the constructor and called from the checkout click of every row.
     */
    private final CheckoutListener mCheckoutListener;

    /**
     * Receives the tuple of the tapped row, not only its card.
     */
    public interface CheckoutListener {
        void checkout(ReactiveDataFacade.EventCardTuple eventTuple);
    }

    public MenuEventAdapter(Context context, CheckoutListener checkoutListener) {
        super(context, R.layout.adapter_item_menu_event, EventViewHolder.class);
        mCheckoutListener = checkoutListener;
    }

    @Override
    protected void bindView(EventViewHolder viewHolder, ReactiveDataFacade.EventCardTuple item, int position,
                            View convertView, ViewGroup parent) {
        viewHolder.name.setText(item.second.name);

        final EventCard card = item.second;
        // The crop URL chain is passed to Utils.nullSafe as a lambda instead of being read
        // directly, so a card without an icon or origin is handled there. Both the placeholder and
        // the error image are placeholder_event. The rounding is built from the small_margin and
        // event_icon_border dimensions in pixels.
        Picasso.with(getContext())
                .load(Utils.nullSafe(() -> card.icon.origin.cropUrl))
                .placeholder(R.drawable.placeholder_event)
                .error(R.drawable.placeholder_event)
                .fit()
                .transform(new RoundedTransformation(
                        getContext().getResources().getDimensionPixelSize(R.dimen.small_margin),
                        getContext().getResources().getDimensionPixelSize(R.dimen.event_icon_border)))
                .into(viewHolder.icon);

        // A new listener is set on each bind, so a recycled row's checkout always reports the
        // tuple it currently shows.
        viewHolder.checkoutView.setOnClickListener(v ->
                mCheckoutListener.checkout(item));
    }

    public static class EventViewHolder {
        @InjectView(R.id.name) public TextView name;
        @InjectView(R.id.icon) public ImageView icon;
        @InjectView(R.id.checkout) View checkoutView;
    }
}

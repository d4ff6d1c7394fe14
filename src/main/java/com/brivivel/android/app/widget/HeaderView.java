/*
 * A horizontal banner of an icon and a title, filled in one of three ways that each set the
 * background, icon and title together. setApperence shows this app's own icon and label on a
 * colour from the app configuration, setEventCard shows an event's name and a remotely loaded
 * icon, and showPlaceholder clears both. Each call overwrites what the previous one showed, so one
 * banner can be reused across screens.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * The banner at the top of a screen: the app (its icon and name on the app colour) or an event
 * (its icon and name on the given colour).
 */
public class HeaderView extends LinearLayout {

    /**
     * Used both as the fallback when the configured colour can't be resolved and as the
     * placeholder colour.
     */
    private static final int DEFAULT_COLOR = 0xFF249CDD;

    private final ImageView mIconView;
    private final TextView mTitleView;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp on all four sides, converted to pixels for the screen's density.
        int padding = Utils.dipToPixels(context, 16);
        setPadding(padding, padding, padding, padding);
        LayoutInflater.from(context).inflate(R.layout.widget_header_view, this, true);
        mIconView = (ImageView) findViewById(R.id.header_view_icon);
        mTitleView = (TextView) findViewById(R.id.header_view_title);
    }

    public void setApperence(AppConfigDetails.Appearance appearance) {
        setApperence(appearance, true);
    }

    /**
     * The app banner in the appearance colour; showTitle adds the app's name.
     */
    public void setApperence(AppConfigDetails.Appearance appearance, boolean showTitle) {
        int color = Utils.getColor(getContext(), appearance.color);
        // When Utils.getColor returns -1, DEFAULT_COLOR is used instead.
        setBackgroundColor(color != -1 ? color : DEFAULT_COLOR);
        // The icon and label come from this app's own package entry, not from the appearance
        // object.
        mIconView.setImageDrawable(getContext().getApplicationInfo().loadIcon(getContext().getPackageManager()));
        mIconView.setVisibility(VISIBLE);
        mTitleView.setText(getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()));
        mTitleView.setVisibility(showTitle ? VISIBLE : GONE);
    }

    public void setEventCard(EventCard eventCard, int color) {
        setBackgroundColor(color);
        // Made visible before the load starts and filled later by Picasso; for an event with no
        // icon the path is null, which makes no request.
        mIconView.setVisibility(VISIBLE);
        Picasso.with(getContext())
                .load(eventCard.icon != null ? eventCard.icon.getURL() : null)
                .into(mIconView);
        mTitleView.setText(eventCard.name);
        mTitleView.setVisibility(VISIBLE);
    }

    /**
     * An empty banner in the default colour, for when there is nothing to show.
     */
    public void showPlaceholder() {
        setBackgroundColor(DEFAULT_COLOR);
        // Cleared as well as hidden, so nothing of the previous banner stays in the view.
        mIconView.setImageDrawable(null);
        mIconView.setVisibility(View.GONE);
        mTitleView.setText(null);
        mTitleView.setVisibility(View.GONE);
    }
}

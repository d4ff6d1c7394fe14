/*
 * Binds feature tiles for a dashboard grid, showing a resource icon chosen per feature by
 * FeaturesUtils and the feature's name.
 */
package com.brivivel.android.app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.utils.FeaturesUtils;

/**
 * Feature tiles of a guide dashboard page: the feature's icon over its name.
 */
public class FeaturesGridAdapter extends ImmutableListCustomViewAdapter<Feature, FeaturesGridAdapter.ViewHolder> {

    /**
     * No items are passed here, only the activity, the tile layout and the holder class.
     */
    public FeaturesGridAdapter(BaseAppActivity activity) {
        super(activity, R.layout.adapter_item_feature_grid, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder viewHolder, Feature item, int position, View convertView, ViewGroup parent) {
        // The icon is a drawable resource id that FeaturesUtils works out for each feature, not an
        // image loaded from a URL.
        viewHolder.icon.setImageResource(FeaturesUtils.getIconResource(getContext(), item));
        viewHolder.name.setText(item.name);
    }

    /**
     * View references bound by ButterKnife from the tile layout.
     */
    public static class ViewHolder {
        @InjectView(R.id.icon_image_view) ImageView icon;
        @InjectView(R.id.name_text_view) TextView name;
    }
}

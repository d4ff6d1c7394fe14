/*
 * Binds a list of Feature items into rows that show an icon and a name, and highlights one row.
 * FeaturesUtils supplies each item's icon resource. The index given to setSelectedIndex decides
 * which row gets the selected color on both icon and text. Every other row gets the normal color.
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
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.utils.FeaturesUtils;
import com.brivivel.android.app.utils.Utils;

public class FeaturesAdapter
        extends ImmutableListCustomViewAdapter<Feature, FeaturesAdapter.FeatureViewHolder> {

    public FeaturesAdapter(Context context) {
        super(context, R.layout.adapter_item_feature, FeatureViewHolder.class);

    }

    @Override
    protected void bindView(FeatureViewHolder viewHolder, Feature item, int position, View convertView, ViewGroup
            parent) {
        // The tint is chosen on every bind, so a recycled row that was highlighted loses the color
        // when it now shows another position.
        if (mSelectedIndex == position) {
            Utils.setImageViewOverrideColor(viewHolder.iconImageView,
                    getContext().getResources().getColor(R.color.left_menu_item_selected));
        } else {
            Utils.setImageViewOverrideColor(viewHolder.iconImageView,
                    getContext().getResources().getColor(R.color.left_menu_item_normal));
        }
        viewHolder.iconImageView.setImageResource(FeaturesUtils.getIconResource(getContext(), item));
        viewHolder.nameTextView.setText(item.name);
        if (mSelectedIndex == position) {
            viewHolder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.left_menu_item_selected));
        } else {
            viewHolder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.left_menu_item_normal));
        }

    }

    /**
     * Stores the index and calls notifyDataSetChanged so every visible row rebinds and the old
     * highlight is cleared; an index outside the list highlights nothing.
     */
    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        notifyDataSetChanged();
    }

    public static class FeatureViewHolder {
        @InjectView(R.id.icon_image_view)
        ImageView iconImageView;
        @InjectView(R.id.name_text_view)
        TextView nameTextView;
    }

    /**
     * An int field starts at 0, so the first row is highlighted until setSelectedIndex is called.
     */
    private int mSelectedIndex;
}

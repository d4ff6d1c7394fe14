/*
 * Binds RssFeed entries into adapter_item_news rows: the title, the content snippet, and an image
 * that Picasso loads only when the entry has an image URL. The adapter starts with an empty list
 * and is filled through swap.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.rss.RssFeed;
import com.squareup.picasso.Picasso;

/**
 * Entries of a news feed: title, snippet, and the first picture of the entry when it has one.
 */
public class NewsAdapter extends ImmutableListCustomViewAdapter<RssFeed.RssEntry, NewsAdapter.ViewHolder> {

    public NewsAdapter(Context context) {
        super(context, R.layout.adapter_item_news, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder viewHolder, RssFeed.RssEntry item, int position, View convertView, ViewGroup parent) {
        viewHolder.title.setText(item.title);
        viewHolder.text.setText(item.contentSnippet);
        // A null or empty URL hides the image with GONE, so the text takes its space. Visibility
        // is set in both branches because a recycled row may still carry the other state.
        if (TextUtils.isEmpty(item.imageURL)) {
            viewHolder.image.setVisibility(View.GONE);
        } else {
            viewHolder.image.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(item.imageURL).fit().centerCrop().into(viewHolder.image);
        }
    }

    public static class ViewHolder {
        @InjectView(R.id.title_text_view) TextView title;
        @InjectView(R.id.text) TextView text;
        @InjectView(R.id.photo_image_view) ImageView image;
    }
}

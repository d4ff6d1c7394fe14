/*
 * Binds twitter4j Status objects into tweet rows: the author's avatar through
 * Utils.loadAvatarOrDefault, the display name, the screen name, the tweet text, and a relative
 * time built from the creation date.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

import twitter4j.Status;

/**
 * Tweets: the author's picture, name and @name, the text and its age.
 */
public class TwitterAdapter extends ImmutableListCustomViewAdapter<Status, TwitterAdapter.ViewHolder> {

    public TwitterAdapter(Context context, List<Status> items) {
        super(context, R.layout.adapter_item_tweet, items, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder viewHolder, Status item, int position, View convertView, ViewGroup parent) {
        Utils.loadAvatarOrDefault(getContext(), item.getUser().getProfileImageURL(), viewHolder.avatar);
        viewHolder.name.setText(item.getUser().getName());
        // The screen name is prefixed with an at sign, so "abc" shows as "@abc".
        viewHolder.screenName.setText("@" + item.getUser().getScreenName());
        viewHolder.text.setText(item.getText());
        // getCreatedAt gives a Date, and getTime turns it into milliseconds since the epoch for
        // Utils.getRelativeTimeSpanString. The text is computed at bind time, so it changes only
        // when the row is bound again.
        viewHolder.time.setText(Utils.getRelativeTimeSpanString(item.getCreatedAt().getTime()));
    }

    public static class ViewHolder {
        @InjectView(R.id.badge_icon) ImageView avatar;
        @InjectView(R.id.name_text_view) TextView name;
        @InjectView(R.id.screen_name_text_view) TextView screenName;
        @InjectView(R.id.text) TextView text;
        @InjectView(R.id.time_text_view) TextView time;
    }
}

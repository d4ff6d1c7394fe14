/*
 * Builds the reply rows of a thread from a list of replies. The constructor filters the list once
 * through visibleReplies and hands the result to the base adapter with the row layout and the
 * holder class. bindView then fills that holder's injected views from one reply at a time.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The replies of a post or photo thread: the author's avatar and name, the text and its age.
 * Hidden replies are left out.
 */
public class RepliesAdapter extends ImmutableListCustomViewAdapter<TimelineDetails.Reply, RepliesAdapter.ReplyViewHolder> {

    public RepliesAdapter(Context context, List<TimelineDetails.Reply> replies) {
        super(context, R.layout.adapter_item_reply, visibleReplies(replies), ReplyViewHolder.class);
    }

    /**
     * Copies the replies that are not hidden into a new list, keeping their order, and gives an
     * empty list for null input. A reply counts as visible when its hidden field is null or its
     * status is false, so only an explicit true status drops it.
     */
    private static List<TimelineDetails.Reply> visibleReplies(List<TimelineDetails.Reply> replies) {
        List<TimelineDetails.Reply> visible = new ArrayList<>();
        if (replies != null) {
            for (TimelineDetails.Reply reply : replies) {
                if (reply.hidden == null || !reply.hidden.status) {
                    visible.add(reply);
                }
            }
        }
        return visible;
    }

    @Override
    protected void bindView(ReplyViewHolder viewHolder, TimelineDetails.Reply item, int position, View convertView,
                            ViewGroup parent) {
        // Reads owner.badge.attrs here and createdAt below with no null checks, so every visible
        // reply must carry all of them.
        Utils.loadAvatarOrDefault(getContext(), item.owner.badge.attrs.icon, viewHolder.badgeIcon);
        viewHolder.name.setText(item.owner.badge.attrs.name);
        viewHolder.text.setText(item.text);
        viewHolder.time.setText(Utils.getRelativeTimeSpanString(item.createdAt.getTime()));
    }

    public static class ReplyViewHolder {
        @InjectView(R.id.badge_icon) ImageView badgeIcon;
        @InjectView(R.id.name_text_view) TextView name;
        @InjectView(R.id.message_text_view) TextView text;
        @InjectView(R.id.time_text_view) TextView time;
    }
}

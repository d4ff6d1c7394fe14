/*
 * Adapts one conversation for a list, keeping its own copy of the messages. The position a list
 * asks for is mapped back to the stored order, and a message's alignment is decided by comparing
 * its sender's badge id with the current user's.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.chat.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages of one conversation; the user's own messages are aligned to the end. It holds the
 * messages newest first, as the chat streams them, and shows them oldest first, so the newest row
 * is the last, next to the input.
 */
public class ChatAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    /**
     * May be null, in which case no message counts as the user's own.
     */
    private final String mMyBadgeId;
    private List<Message> mItems = new ArrayList<>();

    public ChatAdapter(Context context, String myBadgeId) {
        mLayoutInflater = LayoutInflater.from(context);
        mMyBadgeId = myBadgeId;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter until
     * the next swap.
     */
    public void swap(List<Message> messages) {
        mItems = new ArrayList<>(messages);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list in stored order, newest first, not display order.
     */
    public List<Message> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Message getItem(int position) {
        // Reverses the index. With 3 stored messages, position 0 reads index 2 (the oldest) and
        // position 2 reads index 0 (the newest).
        return mItems.get(mItems.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it is not stable across swaps.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.adapter_item_chat_message, parent, false);
            holder = new ViewHolder();
            ButterKnife.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Message message = getItem(position);
        holder.text.setText(message.entry.text);
        // A message is the user's own only when the sender's badge id equals the non-null id given
        // at construction.
        boolean mine = mMyBadgeId != null && mMyBadgeId.equals(message.entry.fromBadge.id);
        ((LinearLayout) convertView).setGravity(mine ? Gravity.END : Gravity.START);
        // The cast requires the row layout's root to be a LinearLayout.
        return convertView;
    }

    static class ViewHolder {
        @InjectView(R.id.text) TextView text;
    }
}

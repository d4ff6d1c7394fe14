/*
 * Base of the list adapters. It holds the Context, one LayoutInflater built from it, and an
 * optional listener that subclasses attach to each row, so a tap reports the row's item rather
 * than its position.
 */
package com.brivivel.android.app.adapters.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * A list adapter that reports a tap on a row as the row's item.
 */
public abstract class AbstractCustomViewAdapter<T> extends BaseAdapter {

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    private final Context mContext;
    protected final LayoutInflater mLayoutInflater;
    protected OnItemClickListener<T> mOnItemClickListener;

    protected AbstractCustomViewAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return mContext;
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        // Forces the visible rows to be bound again, because subclasses attach the listener to a
        // row while binding it; without this, rows already on screen would not get the new
        // listener.
        notifyDataSetChanged();
    }
}

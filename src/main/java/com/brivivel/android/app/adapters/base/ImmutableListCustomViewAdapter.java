/*
 * Backs a BaseAdapter with a single list that is held by reference and replaced as a whole. For a
 * new row, getView inflates the layout, creates a VH by reflection, lets ButterKnife fill its
 * fields from the row, and stores it in the tag. A recycled row gets its holder back from that
 * tag. Each bind then attaches the click listener, if one is set, and passes the row to the
 * subclass's bindView.
 */
package com.brivivel.android.app.adapters.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list that is replaced as a whole by swap. Each row is inflated from one layout and gets
 * a view holder of class VH (public no-argument constructor, @InjectView fields), kept in the
 * row's tag.
 */
public abstract class ImmutableListCustomViewAdapter<T, VH> extends AbstractCustomViewAdapter<T> {

    private final int mLayoutResource;
    private final Class<VH> mViewHolderClass;
    private List<T> mItems;

    public ImmutableListCustomViewAdapter(Context context, int layoutResource, Class<VH> viewHolderClass) {
        this(context, layoutResource, new ArrayList<>(), viewHolderClass);
    }

    public ImmutableListCustomViewAdapter(Context context, int layoutResource, List<T> items, Class<VH> viewHolderClass) {
        super(context);
        mLayoutResource = layoutResource;
        mViewHolderClass = viewHolderClass;
        // The given list is kept, not copied, and getItems returns that same list, so later
        // changes to it show after notifyDataSetChanged. A null list becomes an empty one, so
        // getCount never fails.
        mItems = items != null ? items : new ArrayList<>();
    }

    public void swap(List<T> items) {
        mItems = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id points to a different item after swap or after the
        // list changes.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        final VH viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mLayoutResource, parent, false);
            viewHolder = newViewHolder();
            ButterKnife.inject(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row must come from this adapter, since its tag is cast to VH without a
            // check.
            viewHolder = (VH) convertView.getTag();
        }

        final T item = getItem(position);
        if (mOnItemClickListener != null) {
            // The listener and the item are captured at bind time, so a tap reports the item the
            // row showed when it was last bound.
            final OnItemClickListener<T> listener = mOnItemClickListener;
            convertView.setOnClickListener(v -> listener.onItemClick(item));
        }
        bindView(viewHolder, item, position, convertView, parent);
        return convertView;
    }

    private VH newViewHolder() {
        try {
            // getDeclaredConstructor with setAccessible allows VH to have a non-public no-argument
            // constructor. VH must be a static nested or top-level class, because an inner class's
            // constructor needs the outer instance and this lookup would fail, ending in the
            // IllegalStateException below.
            Constructor<VH> constructor = mViewHolderClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can not create view holder " + mViewHolderClass, e);
        }
    }

    protected abstract void bindView(VH viewHolder, T item, int position, View convertView, ViewGroup parent);
}

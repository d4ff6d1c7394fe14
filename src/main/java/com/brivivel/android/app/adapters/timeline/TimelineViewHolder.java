/*
 * Base of the timeline row holders. A subclass supplies inflateView and bindView. createView runs
 * once per new row: it inflates the view, lets ButterKnife fill the subclass's InjectView fields,
 * and stores the holder as the view's tag so a recycled row can fetch it back. bindView runs each
 * time the row is shown.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.brivivel.android.app.model.timeline.TimeLineItem;

/**
 * Holder of one timeline row. The adapter creates it per row view: the view is inflated, its
 * views are injected into the holder, and the holder is kept as the view's tag.
 */
public abstract class TimelineViewHolder implements View.OnClickListener {

    protected BaseSocialContentAdapter mBaseSocialContentAdapter;

    public TimelineViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        mBaseSocialContentAdapter = baseSocialContentAdapter;
    }

    public BaseSocialContentAdapter getBaseSocialContentAdapter() {
        return mBaseSocialContentAdapter;
    }

    protected abstract void bindView(TimeLineItem entry, Context context);

    protected abstract View inflateView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Icon of the row's content type; 0 when the type has none.
     */
    protected int getTypeIconResource() {
        return 0;
    }

    /**
     * A tap on the row itself. Rows act on it only where the adapter sets the holder as the
     * row's click listener.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Injection has to follow inflation and come before any bindView, because bindView reads the
     * injected fields.
     */
    View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflateView(inflater, parent);
        ButterKnife.inject(this, view);
        view.setTag(this);
        return view;
    }
}

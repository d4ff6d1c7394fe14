/*
 * Filters a feature's items by the search query and keeps the list's scroll position across
 * rebinds and resumes. Each distinct query is filtered on the io scheduler, the result goes to the
 * subclass through bindList on the main thread, and the saved position is then restored. A scroll
 * listener records the first visible row and its pixel offset into the two fields that
 * restoreListPosition and onResume read back.
 */
package com.brivivel.android.app.fragments.base;

import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.SearchableItem;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Fragment provides searchable list.
 */
public abstract class SearchableFeatureFragment
        <Z extends SearchableItem & HasPriority, T extends Feature & HasItems<Z>>
        extends AbstractFeatureFragment<T> {

    /**
     * Adapter position of the first visible row; -1 means nothing has been recorded yet, so
     * restoreListPosition leaves the list alone.
     */
    private int mSavedIndex = -1;
    /**
     * Top edge in pixels of the first visible child relative to the list, passed back to
     * setSelectionFromTop so a partly scrolled row returns to the same offset.
     */
    private int mSavedTop = 0;

    @Override
    protected void bindView(final T feature) {
        // distinctUntilChanged skips a query equal to the one just handled, so repeating the same
        // text neither filters nor rebinds again.
        unsubscrubeOnDestroyView(searchObs
                .distinctUntilChanged()
                .observeOn(Schedulers.io())
                .map(s -> {
                    Timber.d("search query = %s", s);

                    final List<Z> items;
                    final List<Z> featureItems = feature.getItems();
                    // A null item list stays null here and is turned into an empty list on the
                    // main thread before bindList.
                    if (featureItems == null) {
                        items = null;
                    } else if (TextUtils.isEmpty(s)) {
                        // An empty or null query shows the feature's full list unfiltered.
                        items = feature.getItems();
                    } else {
                        items = new ArrayList<>();
                        // filter items
                        for (Z searchableItem : feature.getItems()) {
                            for (String searchField : searchableItem.searchBy()) {
                                // String.contains is case-sensitive: the query "ab" matches the
                                // field "cab" but not "CAB". The break adds an item only once,
                                // even when several of its fields match.
                                if (!TextUtils.isEmpty(searchField) && searchField.contains(s)) {
                                    items.add(searchableItem);
                                    break;
                                }
                            }
                        }
                    }

                    return items;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        items -> {
                            bindList(items == null ? new ArrayList<>() : items, feature);
                            restoreListPosition();

                            // The listener is set again on every rebind, so the saved index and
                            // top always follow the latest scrolling.
                            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) { }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem,
                                                     int visibleItemCount, int totalItemCount) {
                                    mSavedIndex = mListView.getFirstVisiblePosition();
                                    View v = mListView.getChildAt(0);
                                    // With no child views yet, the offset falls back to 0.
                                    mSavedTop = (v == null) ? 0 : v.getTop();
                                }
                            });
                        },
                        e -> {
                            Timber.e(e, "ERROR");
                        }
                )
        );
    }

    private void restoreListPosition(){
        if (mSavedIndex >= 0){
            mListView.setSelectionFromTop(mSavedIndex, mSavedTop);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreListPosition();
    }

    public abstract void bindList(List<Z> items, T feature);
}

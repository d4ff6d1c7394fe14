/*
 * Gives a fragment an action-bar search box and turns its text into a stream. The search menu item
 * is added, the widget's callbacks push each query into a subject, and subscribers read searchObs
 * to filter their content.
 */
package com.brivivel.android.app.fragments.base;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.SearchWidget;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * Puts the search action (R.menu.search) in the action bar and publishes its text in searchObs:
 * "" at first and when the search is closed, then every change of the text.
 */
public class SearchableFragment extends BaseAppFragment {

    /**
     * Seeded with "" so a subscriber never waits for a first value. A BehaviorSubject hands every
     * new subscriber the latest query at once, even if it subscribes late.
     */
    private final BehaviorSubject<String> mSearchSubject = BehaviorSubject.create("");

    /**
     * Exposed as a plain Observable so subscribers cannot push values into the subject themselves.
     */
    public Observable<String> searchObs = mSearchSubject.asObservable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and no search item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);
        SearchWidget searchWidget = SearchWidget.from(getActivity(), menu);
        searchWidget.setVisible(true);
        searchWidget.setOnSearchQuerryChangedListener(new SearchWidget.OnSearchQuerryChangedListener() {
            @Override
            public void onSearchQuerryChanged(String searchQuerry) {
                mSearchSubject.onNext(searchQuerry);
            }

            @Override
            public void onSearchClosed() {
                mSearchSubject.onNext("");
            }
        });
    }
}

/*
 * Wraps the search item of an already inflated menu. from finds the item with id action_search and
 * takes its SearchView, setVisible shows or hides the item, and one listener receives every text
 * change, every submit and the collapse of the view. Calling setOnSearchQuerryChangedListener
 * again replaces both callbacks.
 */
package com.brivivel.android.app.widget;

import android.app.Activity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.brivivel.android.app.R;

/**
 * The search action of a menu inflated from R.menu.search: a collapsible SearchView whose text
 * changes and closing are reported to one listener.
 */
public class SearchWidget {

    public interface OnSearchQuerryChangedListener {
        void onSearchQuerryChanged(String searchQuerry);

        void onSearchClosed();
    }

    private final MenuItem mMenuItem;
    private final SearchView mSearchView;

    private SearchWidget(MenuItem menuItem) {
        mMenuItem = menuItem;
        mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
    }

    public static SearchWidget from(Activity activity, Menu menu) {
        // The menu must already hold this item, and its action view must be a support SearchView
        // for the cast in the constructor.
        return new SearchWidget(menu.findItem(R.id.action_search));
    }

    public void setVisible(boolean visible) {
        mMenuItem.setVisible(visible);
    }

    public void setOnSearchQuerryChangedListener(final OnSearchQuerryChangedListener listener) {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit is reported like any other change, then focus leaves the field;
                // returning true stops SearchView's own submit handling.
                listener.onSearchQuerryChanged(query);
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Fires on every edit, including the empty string when the field is cleared.
                listener.onSearchQuerryChanged(newText);
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(mMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Both return true, so expanding and collapsing go ahead; only the collapse is
                // reported.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                listener.onSearchClosed();
                return true;
            }
        });
    }
}

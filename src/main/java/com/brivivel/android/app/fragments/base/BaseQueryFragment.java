/*
 * A content screen that supplies the fragment_query layout and binds its swipe-refresh container,
 * progress/error layout and list view for subclasses to fill. The two argument keys carry the
 * query and the feature id.
 */
package com.brivivel.android.app.fragments.base;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.ProgressLayout;

/**
 * A pull-to-refresh list with a progress/error state, for one query given in the arguments.
 */
public class BaseQueryFragment extends BaseAppFragment {

    /**
     * The keys are prefixed with the class name, which keeps them apart from other classes' keys
     * in a shared arguments Bundle.
     */
    public static final String PARAM_ARG = "BaseQueryFragment.PARAM_ARG";
    public static final String PARAM_FEATURE_ID = "BaseQueryFragment.PARAM_FEATURE_ID";

    @InjectView(R.id.swipe_layout)
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;

    @InjectView(R.id.list)
    protected ListView mListView;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_query;
    }
}

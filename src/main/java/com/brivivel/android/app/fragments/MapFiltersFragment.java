/*
 * Multi-choice list of a map feature's groups. newInstance packs the feature id, title, current
 * selection and list flag into the arguments. onViewCreated waits for the first app config, looks
 * up the feature and checks the rows whose group ids were selected. The Done item maps checked
 * positions back to group ids through mGroups, which has the same order as the rows, then passes
 * them to the target fragment and goes back. A target fragment and request code must be set before
 * this screen is shown.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Group;

import java.util.ArrayList;

/**
 * Chooses the groups of a map feature to show. "Done" hands the chosen group ids to the target
 * fragment (the map) through its onActivityResult, then goes back to it.
 */
public class MapFiltersFragment extends BaseAppFragment {

    /**
     * Intent extra key under which the chosen group ids reach the target's onActivityResult.
     */
    public static final String RESULT_SELECTED_GROUPS = "MapFiltersFragment.RESULT_SELECTED_GROUPS";

    private static final String PARAM_FEATURE_ID = "MapFiltersFragment.PARAM_FEATURE_ID";
    private static final String PARAM_TITLE = "MapFiltersFragment.PARAM_TITLE";
    private static final String PARAM_SELECTED_GROUPS = "MapFiltersFragment.PARAM_SELECTED_GROUPS";
    private static final String PARAM_IS_LIST = "MapFiltersFragment.PARAM_IS_LIST";
    private static final int MENU_DONE = 1;

    @InjectView(R.id.list)
    ListView mListView;

    /**
     * Starts empty, so pressing Done before the config arrives sends an empty list. Once set,
     * index i matches list row i.
     */
    private Group[] mGroups = new Group[0];

    /**
     * @param selectedGroups the group ids shown now, or null for all of them
     * @param isList         whether the map shows its list rather than the map
     */
    public static MapFiltersFragment newInstance(String featureId, String title, ArrayList<String> selectedGroups,
                                                 boolean isList) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, featureId);
        args.putString(PARAM_TITLE, title);
        args.putStringArrayList(PARAM_SELECTED_GROUPS, selectedGroups);
        args.putBoolean(PARAM_IS_LIST, isList);
        MapFiltersFragment fragment = new MapFiltersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which adds the Done item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Multiple choice mode makes getCheckedItemPositions track every checked row.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .first()
                .subscribe(this::showGroups));
    }

    private void showGroups(AppStageConfig config) {
        // If the feature is missing, the list stays empty and mGroups is unchanged. The cast
        // throws if the id names a feature that is not a MapFeature.
        MapFeature feature = (MapFeature) config.data.getFeatureById(getArguments().getString(PARAM_FEATURE_ID));
        if (feature == null) {
            return;
        }
        mGroups = feature.groups;
        ArrayList<String> names = new ArrayList<>();
        for (Group group : mGroups) {
            names.add(group.name);
        }
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));

        ArrayList<String> selected = getArguments().getStringArrayList(PARAM_SELECTED_GROUPS);
        for (int i = 0; i < mGroups.length; i++) {
            // A null selection checks every row. Otherwise a row is checked when its id is in the
            // list: for example, a selection of [b] over groups a, b, c checks only row 1.
            mListView.setItemChecked(i, selected == null || selected.contains(mGroups[i].id));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.add(Menu.NONE, MENU_DONE, Menu.NONE, "Done");
        item.setIcon(R.drawable.ic_action_check);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DONE) {
            ArrayList<String> groupIds = new ArrayList<>();
            SparseBooleanArray checked = mListView.getCheckedItemPositions();
            // Looping over mGroups rather than the sparse array returns the ids in row order;
            // positions never checked read as false.
            for (int i = 0; i < mGroups.length; i++) {
                if (checked.get(i)) {
                    groupIds.add(mGroups[i].id);
                }
            }
            // The result goes straight to the target's onActivityResult before the back step, so
            // the target has the new groups when it shows again.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra(RESULT_SELECTED_GROUPS, groupIds));
            getBaseActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_TITLE);
    }
}

package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.MapFiltersFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.android.observables.AndroidObservable;

/**
 * Base class for map-related fragments.
 * It provide the following functionality:
 * - change/retrieve the displayed groups based on the fragment args;
 * - retrieve the AppConfig object
 * - manage menu items.
 */
public abstract class BaseMapFragment extends BaseAppFragment {
  /**
   * Argument keys. A non-null PARAM_SELETECTED_GROUPS list puts the fragment in fixed-group mode,
   * and the whole class checks it only for null.
   */
  public static final String PARAM_FEATURE_ID = "MapFragment.PARAM_FEATURE_ID";
  public static final String PARAM_SELETECTED_GROUPS = "MapFragment.PARAM_SELETECTED_GROUPS";
  public static final String PARAM_FEATURE_TITLE = "MapFragment.PARAM_FEATURE_TITLE";

  protected MapFeature mMapFeature;
  @InjectView(R.id.bottom_navigation_container) View bottomNavigationContainer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true); // fragment needs to remain same if activity being recreated (rotate)

    // lets subclasses offer the switch to the filter
    setHasOptionsMenu(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    unsubscrubeOnDestroy(AndroidObservable.bindFragment(this, getBaseActivity().getHoustonProvider().getApplicationConfig())
        .subscribe(
        appConfig -> {
          // If the config has no feature with this id, nothing below runs: mMapFeature stays as it
          // was and no callback fires.
          MapFeature currentFeature = (MapFeature) appConfig.data.getFeatureById(getArguments().getString(PARAM_FEATURE_ID));
          if (currentFeature != null) {
            mMapFeature = currentFeature;
            if (getArguments().getStringArrayList(PARAM_SELETECTED_GROUPS) != null) {
              // hide the bottom navigation in the group filter mode
              bottomNavigationContainer.setVisibility(View.GONE);
            }
            getBaseActivity().getSupportActionBar().setTitle(currentFeature.name);
            getBaseActivity().getSupportActionBar().setSubtitle(null);
            // Subclasses are told the feature is ready before the first onFilterUpdated call, so
            // they can set up first.
            onFeatureInitialized();
            // use the selected group ids to get the Group objects from the app config
            ArrayList<String> selectedGroups = getArguments().getStringArrayList(PARAM_SELETECTED_GROUPS);
            if (selectedGroups == null) {
              // filters not set, include all
              onFilterUpdated(Arrays.asList(mMapFeature.groups));
            } else {
              // The result keeps the feature's group order, not the order of the selected ids. Ids
              // matching no group are dropped, and an empty list is passed if none match.
              List<Group> groups = new ArrayList<>();
              for (Group g : mMapFeature.groups) {
                if (selectedGroups.contains(g.id)) {
                  groups.add(g);
                }
              }
              onFilterUpdated(groups);
            }
          }
        }
    ));
  }

  /**
   * Receives every group of the feature when no selection was passed in.
   */
  protected abstract void onFilterUpdated(List<Group> selectedGroups);
  protected abstract boolean isList();

  protected abstract void onFeatureInitialized();

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.filter, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // once the groups are forced by the arguments, there is no need to let user filter
    menu.findItem(R.id.menu_filter).setVisible(getArguments().getStringArrayList(PARAM_SELETECTED_GROUPS) == null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_filter:
        // Until the config holds this feature there is nothing to filter.
        if (mMapFeature == null) {
          break;
        }
        // The current selection is passed on, or null for all groups. This fragment becomes the
        // filter screen's target fragment.
        MapFiltersFragment mapFiltersFragment = MapFiltersFragment.newInstance(mMapFeature.id, getArguments().getString(PARAM_FEATURE_TITLE),
                getArguments().getStringArrayList(PARAM_SELETECTED_GROUPS), isList());
        mapFiltersFragment.setTargetFragment(this, 0);
        getBaseActivity().switchContent(mapFiltersFragment);
        break;
    }
    // Handled or not, the result comes from super.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public String getTitle(Context context) {
    return getArguments().getString(PARAM_FEATURE_TITLE);
  }
}

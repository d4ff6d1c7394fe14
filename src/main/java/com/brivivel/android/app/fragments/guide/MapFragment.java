/*
 * Shows the places of a map feature either as pins on a map or as a clickable list, toggled by two
 * buttons. The map arrives from a child SupportMapFragment through onInitialized, and the filtered
 * places arrive through onFilterUpdated. Both paths end in showMarkers, which does nothing until
 * both have happened, so either order works. onActivityResult stores the group ids chosen in the
 * filter screen, and these narrow the next filter update.
 */
package com.brivivel.android.app.fragments.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.fragments.MapFiltersFragment;
import com.brivivel.android.app.fragments.base.BaseMapFragment;
import com.brivivel.android.app.fragments.map.SupportMapFragment;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.utils.DataUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The places of a map feature, on a map or as a list, narrowed to the groups chosen in the
 * filter screen. A place in the list opens its details.
 */
public class MapFragment extends BaseMapFragment implements SupportMapFragment.OnInitializedListener {

    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.fragment_map_root_container)
    View mMapContainer;

    /**
     * False by default, so the screen starts on the map; isList reports it to the base class. It
     * is not saved in state, so a recreated fragment starts on the map again.
     */
    private boolean mIsList;
    private GoogleMap mMap;
    /**
     * The places that passed the last filter. It starts empty, so showMarkers and the list see no
     * places before the first filter update.
     */
    private List<Place> mPlaces = new ArrayList<>();
    /**
     * The group ids last chosen in the filter screen; null until it returns a choice.
     */
    private ArrayList<String> mChosenGroupIds;

    /**
     * Uses the keys inherited from the base class, so the base class's argument lookup finds the
     * feature id and title.
     */
    public static MapFragment newInstance(String id, String name) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, id);
        args.putString(PARAM_FEATURE_TITLE, name);
        MapFragment fragment = new MapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_map;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map host is added as a child fragment, so its getParentFragment() is this fragment;
        // that is how its onInitialized call reaches this class. The host is replaced each time
        // the view is created.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_map_root_container, new SupportMapFragment())
                .commit();
        // Applies mIsList to the freshly inflated views, which otherwise keep the layout's own
        // visibility.
        showMode();
    }

    /**
     * Left empty; places are read in onFilterUpdated.
     */
    @Override
    protected void onFeatureInitialized() {
    }

    @Override
    protected void onFilterUpdated(List<Group> selectedGroups) {
        // A null mChosenGroupIds means the filter screen has not returned a choice, so every
        // selected group passes. Otherwise a group passes only if its id was also chosen there.
        // Example: selected A, B, C with chosen [B, D] leaves only B.
        List<Group> groups = new ArrayList<>();
        for (Group group : selectedGroups) {
            if (mChosenGroupIds == null || mChosenGroupIds.contains(group.id)) {
                groups.add(group);
            }
        }

        // A place is shown when it is in one of the groups; the last such group gives its pin.
        mPlaces = new ArrayList<>();
        // A feature without places gives an empty list, which clears both the map and the list.
        if (mMapFeature.places != null) {
            for (Place place : mMapFeature.places) {
                boolean shown = false;
                for (Group group : groups) {
                    // A place with no groups is never shown. iconID is written onto the Place
                    // object from the feature, so the change outlasts this call.
                    if (place.getGroup() != null && place.getGroup().contains(group.id)) {
                        place.iconID = DataUtils.getPinDrawableFromGroup(group);
                        shown = true;
                    }
                }
                if (shown) {
                    mPlaces.add(place);
                }
            }
        }

        // A new adapter is built on every filter update, with the helper repository and stage id
        // taken from the hosting activity.
        PlacesAdapter adapter = new PlacesAdapter(getActivity(), mPlaces,
                getBaseActivity().getHelperRepository(), getBaseActivity().getAppStageID());
        adapter.setOnItemClickListener(this::openPlace);
        mListView.setAdapter(adapter);
        // Keeps the pins in step with the list; this is a no-op while the map has not arrived.
        showMarkers();
    }

    @Override
    protected boolean isList() {
        return mIsList;
    }

    @Override
    public void onInitialized(GoogleMap map) {
        // Stored so later filter updates can redraw. Pins for places filtered before the map
        // arrived are drawn now.
        mMap = map;
        showMarkers();
    }

    private void showMarkers() {
        if (mMap == null) {
            return;
        }
        // Clears all old pins first, so a redraw never stacks markers from earlier filters.
        mMap.clear();
        for (Place place : mPlaces) {
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(place.lat, place.lng))
                    .icon(BitmapDescriptorFactory.fromResource(place.iconID)));
        }
        // The camera centres on the first place at zoom 10; with no places it stays where it was.
        if (!mPlaces.isEmpty()) {
            Place first = mPlaces.get(0);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(first.lat, first.lng), 10));
        }
    }

    @OnClick(R.id.map_button)
    public void onMapClick() {
        mIsList = false;
        showMode();
    }

    @OnClick(R.id.list_button)
    public void onListClick() {
        mIsList = true;
        showMode();
    }

    /**
     * The list and the map container are always opposite: mIsList true shows the list and hides
     * the map, and false does the reverse.
     */
    private void showMode() {
        mListView.setVisibility(mIsList ? View.VISIBLE : View.GONE);
        mMapContainer.setVisibility(mIsList ? View.GONE : View.VISIBLE);
    }

    private void openPlace(Place place) {
        getBaseActivity().switchContent(PlaceFragment.newInstance(place.id));
    }

    /**
     * The filter screen hands back the chosen group ids; they apply when this screen shows again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled filter screen, or a result without data, leaves the previous choice in
        // place.
        if (resultCode == Activity.RESULT_OK && data != null) {
            mChosenGroupIds = data.getStringArrayListExtra(MapFiltersFragment.RESULT_SELECTED_GROUPS);
        }
    }
}

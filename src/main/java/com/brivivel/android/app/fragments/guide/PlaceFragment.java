/*
 * Shows one place from the app configuration: its name, address, pin icon and a map, plus a button
 * that hands the place to an external navigation app. newInstance stores the place id; on every
 * configuration emission showPlace finds the place among the map features, stores it in mPlace and
 * puts in a new map child fragment. onInitialized, the navigation click and getTitle all read
 * mPlace, so before a match they do nothing useful or return an empty title.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.map.SupportMapFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import timber.log.Timber;

public class PlaceFragment extends BaseAppFragment implements SupportMapFragment.OnInitializedListener {

    private static final String PARAM_PLACE_ID = "PlaceFragment.PARAM_PLACE_ID";

    @InjectView(R.id.name_text_view)
    protected TextView mNameTextView;

    @InjectView(R.id.address_text_view)
    protected TextView mAddressTextView;

    @InjectView(R.id.map_pin)
    protected ImageView mMapPin;

    private Place mPlace;

    /**
     * onViewCreated reads the id back under the same PARAM_PLACE_ID key.
     */
    public static PlaceFragment newInstance(String placeID) {
        final Bundle args = Utils.fromStringPair(PARAM_PLACE_ID, placeID);
        final PlaceFragment fragment = new PlaceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_place;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so mPlace, across configuration changes while the views are
        // rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String placeID = getArguments().getString(PARAM_PLACE_ID);
        unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(config -> showPlace(placeID, config)));
    }

    private void showPlace(String placeId, AppStageConfig conf) {
        final List<MapFeature> features = conf.data.getFeaturesByClass(MapFeature.class);

        // The labelled break stops at the first place whose id matches, across all map features.
        // If none matches, mPlace keeps its earlier value, which is null on the first run.
        outer: for(MapFeature feature : features) {
            for(Place p : feature.places) {
                if(placeId.equals(p.id)) {
                    mPlace = p;

                    if(feature.groups != null) {
                        // There is no break, so every group whose id is in the place's group list
                        // overwrites the icon. When groups A and B both match, B's pin wins
                        // because it comes later in feature.groups.
                        for (Group g : feature.groups) {
                            if (mPlace.getGroup().contains(g.id)) {
                                int drawable = DataUtils.getPinDrawableFromGroup(g);
                                mPlace.icon = getResources().getDrawable(drawable);
                                mPlace.iconID = drawable;
                            }
                        }
                    }

                    break outer;
                }
            }
        }

        if(mPlace != null) {
            getBaseActivity().setupTitle(this);

            Utils.setValueOrHide(mPlace.name, mNameTextView);
            Utils.setValueOrHide(mPlace.address, mAddressTextView);

            // If no group matched, iconID is whatever the Place already held, and the map marker
            // reuses it.
            mMapPin.setImageResource(mPlace.iconID);

            // Each emission that finds the place replaces any earlier map fragment with a new one.
            final SupportMapFragment mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_map_root_container, mapFragment)
                    .commit();
        }
    }

    @OnClick(R.id.move_to_button)
    public void onMoveToClick() {
        // The geo URI is tried first. If starting it throws, the Google navigation URI is tried,
        // and an alert appears only when both fail.
        try {
            startActivity(getGeoIntent(mPlace.lat, mPlace.lng, mPlace.address));
        } catch (Exception e) {
            Timber.e(e, "ERROR");
            try {
                startActivity(getGoogleNavigationIntent(mPlace.address));
            } catch (Exception e1) {
                Timber.e(e1, "ERROR");
                Utils.showAlert(getActivity(), "Can't find app to launch navigation");
            }
        }
    }

    @Override
    public void onInitialized(GoogleMap map) {
        // Adds one marker with the header's pin resource, then centres the camera on it at zoom 10
        // without animation.
        if(mPlace != null) {
            final LatLng latLng = new LatLng(mPlace.lat, mPlace.lng);
            map.addMarker(
                    new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(mPlace.iconID))
            );
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
        }
    }

    public static Intent getGoogleNavigationIntent(String address) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final StringBuilder sb = new StringBuilder("google.navigation:");
        try {
            // Form encoding turns "Main St 1" into "google.navigation:q=Main+St+1". A null address
            // makes encode throw NullPointerException, which this catch does not handle.
            sb.append("q=").append(URLEncoder.encode(address, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Timber.e(e, "ERROR");
        }
        intent.setData(Uri.parse(sb.toString()));
        return intent;
    }

    /**
     * Doubles use Java's default text form, so 50.0 and 30.5 give "geo:50.0,30.5". A null or empty
     * address leaves the query out.
     */
    public static Intent getGeoIntent(double lat, double lon, String address) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final StringBuilder sb = new StringBuilder("geo:");
        sb.append(lat).append(',');
        sb.append(lon);
        // For example, 50.45, 30.52 and "Main St 1" give "geo:50.45,30.52?q=Main+St+1". Spaces
        // become '+', and other reserved characters such as '#' and '&' are encoded.
        if (!TextUtils.isEmpty(address)) {
            sb.append("?q=").append(Uri.encode(address.replace(' ', '+'), "+"));

        }
        intent.setData(Uri.parse(sb.toString()));
        return intent;
    }

    @Override
    public String getTitle(Context context) {
        // setupTitle is called only after showPlace sets mPlace, so the name can appear in the
        // title.
        return mPlace == null ? "" : mPlace.name;
    }

}

/*
 * A child fragment that supplies a map object to its host. onViewCreated creates the map at most
 * once and hands it over on every view creation, so a host whose view is rebuilt gets the same map
 * again.
 */
package com.brivivel.android.app.fragments.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;

/**
 * Hosts a map and hands it to its parent fragment (or else its activity) once the view exists,
 * when that implements OnInitializedListener. The map is kept for the life of this fragment.
 */
public class SupportMapFragment extends Fragment {

    public interface OnInitializedListener {
        void onInitialized(GoogleMap map);
    }

    private GoogleMap mMap;

    /**
     * An empty public constructor, needed because the platform recreates fragments by reflection.
     */
    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map draws nothing itself, so an empty frame holds its place.
        return new FrameLayout(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The null check keeps one map across view recreation, since mMap lives as long as the
        // fragment.
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        onInitialized(mMap);
    }

    protected void onInitialized(GoogleMap map) {
        // The parent fragment wins over the activity. When neither implements the listener, the
        // map is not delivered and no error is raised.
        if (getParentFragment() instanceof OnInitializedListener) {
            ((OnInitializedListener) getParentFragment()).onInitialized(map);
        } else if (getActivity() instanceof OnInitializedListener) {
            ((OnInitializedListener) getActivity()).onInitialized(map);
        }
    }
}

// Stand-in for the Google Maps MapFragment (a renderer that needs the device's Play services): a plain view holding one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment whose map is kept, not drawn. */
public class MapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMap != null) {
            mMap.setActive(true);
        }
    }

    @Override
    public void onPause() {
        if (mMap != null) {
            mMap.setActive(false);
        }
        super.onPause();
    }

    /** Returns this fragment's map, or null while the fragment is not attached to an activity. */
    public final GoogleMap getMap() {
        if (mMap == null && getActivity() != null) {
            mMap = new GoogleMap(getActivity());
            mMap.setActive(isResumed());
        }
        return mMap;
    }
}

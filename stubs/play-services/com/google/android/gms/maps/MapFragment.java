// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// a framework fragment holding an empty view where the map would be drawn. Not the real library.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public final GoogleMap getMap() {
        if (map == null)
            map = new GoogleMap();
        return map;
    }
}

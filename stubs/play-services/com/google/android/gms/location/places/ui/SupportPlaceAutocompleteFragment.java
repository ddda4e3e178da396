// Plain stand-in for Google Play services (the real library needs the Play services app of a phone):
// a support fragment showing a search field with its hint. Searching is the phone user's part with
// Google's place service; here a run hands it the picked Place through pickPlace. Not the real library.
package com.google.android.gms.location.places.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;

public class SupportPlaceAutocompleteFragment extends Fragment {
    private TextView input;
    private CharSequence hint;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new TextView(inflater.getContext());
        input.setHint(hint);
        return input;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null)
            input.setHint(hint);
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /** The user picks a place: the field shows its address and the listener hears of it. Not in the real API. */
    public void pickPlace(Place place) {
        input.setText(place.getAddress());
        if (listener != null)
            listener.onPlaceSelected(place);
    }
}

/*
 * Stand-in for Google Maps, which cannot run here. It draws no map: the fragment shows a plain
 * map area, and GoogleMap keeps the markers, lines, camera and listeners that it is given.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private GoogleMap m_Map;
    private final List<OnMapReadyCallback> m_Waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(Color.rgb(0xDC, 0xE8, 0xD0));
        TextView label = new TextView(getActivity());
        label.setText("Map");
        label.setTextColor(Color.DKGRAY);
        view.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        m_Map = new GoogleMap(view);
        return view;
    }

    /**
     * Like a real map, the callback comes on the main thread once the map has loaded, which is
     * after the activity has resumed.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        m_Waiting.add(callback);
        if (isResumed()) {
            deliver();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        deliver();
    }

    private void deliver() {
        for (OnMapReadyCallback callback : m_Waiting) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(m_Map));
        }
        m_Waiting.clear();
    }
}

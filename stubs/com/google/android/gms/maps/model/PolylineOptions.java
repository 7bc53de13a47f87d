/*
 * Stand-in for Google Maps, which cannot run here. It draws no map: the fragment shows a plain
 * map area, and GoogleMap keeps the markers, lines, camera and listeners that it is given.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> m_Points = new ArrayList<>();

    public PolylineOptions add(LatLng point) {
        m_Points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return m_Points;
    }
}

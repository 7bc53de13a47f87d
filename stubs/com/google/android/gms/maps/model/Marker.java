/*
 * Stand-in for Google Maps, which cannot run here. It draws no map: the fragment shows a plain
 * map area, and GoogleMap keeps the markers, lines, camera and listeners that it is given.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap m_Map;
    private final MarkerOptions m_Options;

    public Marker(GoogleMap map, MarkerOptions options) {
        m_Map = map;
        m_Options = options;
    }

    public LatLng getPosition() {
        return m_Options.m_Position;
    }

    public String getTitle() {
        return m_Options.m_Title;
    }

    public String getSnippet() {
        return m_Options.m_Snippet;
    }

    public BitmapDescriptor getIcon() {
        return m_Options.m_Icon;
    }

    public void showInfoWindow() {
        m_Map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        m_Map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return m_Map.isInfoWindowShown(this);
    }
}

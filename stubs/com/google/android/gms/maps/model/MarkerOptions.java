/*
 * Stand-in for Google Maps, which cannot run here. It draws no map: the fragment shows a plain
 * map area, and GoogleMap keeps the markers, lines, camera and listeners that it is given.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng m_Position;
    String m_Title;
    String m_Snippet;
    BitmapDescriptor m_Icon;

    public MarkerOptions position(LatLng position) {
        m_Position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        m_Title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        m_Snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        m_Icon = icon;
        return this;
    }
}

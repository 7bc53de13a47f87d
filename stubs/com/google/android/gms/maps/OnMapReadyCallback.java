/*
 * Stand-in for Google Maps, which cannot run here. It draws no map: the fragment shows a plain
 * map area, and GoogleMap keeps the markers, lines, camera and listeners that it is given.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}

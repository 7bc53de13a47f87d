/*
 * Stand-in for Google Maps, which cannot run here. It draws no map: the fragment shows a plain
 * map area, and GoogleMap keeps the markers, lines, camera and listeners that it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}

/*
 * Stand-in for Google Maps, which cannot run here. It draws no map: the fragment shows a plain
 * map area, and GoogleMap keeps the markers, lines, camera and listeners that it is given.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    /**
     * What the marker shows: a drawable resource, or else a bitmap.
     */
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}

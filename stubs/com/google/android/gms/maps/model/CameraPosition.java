/*
 * Stand-in for Google Maps, which cannot run here. It draws no map: the fragment shows a plain
 * map area, and GoogleMap keeps the markers, lines, camera and listeners that it is given.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng m_Target;
        private float m_Zoom;

        public Builder target(LatLng target) {
            m_Target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            m_Zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(m_Target, m_Zoom);
        }
    }
}

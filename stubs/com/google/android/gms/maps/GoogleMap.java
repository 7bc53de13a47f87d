/*
 * Stand-in for Google Maps, which cannot run here. It draws no map: the fragment shows a plain
 * map area, and GoogleMap keeps the markers, lines, camera and listeners that it is given.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final FrameLayout m_View;
    private final List<Marker> m_Markers = new ArrayList<>();
    private final List<PolylineOptions> m_Polylines = new ArrayList<>();
    private CameraPosition m_Camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private InfoWindowAdapter m_Adapter;
    private OnMarkerClickListener m_MarkerClickListener;
    private OnMapClickListener m_MapClickListener;
    private OnInfoWindowClickListener m_InfoWindowClickListener;
    private Marker m_InfoMarker;
    private View m_InfoView;

    GoogleMap(FrameLayout view) {
        m_View = view;
        // A tap on the plain map area lands at the camera's target.
        m_View.setOnClickListener(v -> {
            if (m_MapClickListener != null) {
                m_MapClickListener.onMapClick(m_Camera.target);
            }
        });
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        m_Adapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        m_MarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        m_MapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        m_InfoWindowClickListener = listener;
    }

    public void clear() {
        hideInfoWindow(m_InfoMarker);
        m_Markers.clear();
        m_Polylines.clear();
    }

    public void animateCamera(CameraUpdate update) {
        m_Camera = update.m_Position;
    }

    public CameraPosition getCameraPosition() {
        return m_Camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        m_Markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        m_Polylines.add(options);
    }

    /**
     * The markers and lines on the map, as a user would see them.
     */
    public List<Marker> getMarkers() {
        return m_Markers;
    }

    public List<PolylineOptions> getPolylines() {
        return m_Polylines;
    }

    /**
     * A tap on the marker, as a user would make it.
     */
    public boolean click(Marker marker) {
        return m_MarkerClickListener != null && m_MarkerClickListener.onMarkerClick(marker);
    }

    /**
     * Shows the adapter's view for the marker on the map; one info window at a time.
     */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow(m_InfoMarker);
        View view = m_Adapter.getInfoWindow(marker);
        if (view == null) {
            view = m_Adapter.getInfoContents(marker);
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.setOnClickListener(v -> {
            if (m_InfoWindowClickListener != null) {
                m_InfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        m_View.addView(view);
        m_InfoMarker = marker;
        m_InfoView = view;
    }

    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == m_InfoMarker) {
            m_View.removeView(m_InfoView);
            m_InfoMarker = null;
            m_InfoView = null;
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return marker == m_InfoMarker;
    }
}

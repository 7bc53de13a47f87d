/*
 * Shows stations as Google Map markers and lets the user add or remove one of their own stations
 * by tapping its marker. The map arrives asynchronously: onMapReady stores it and draws the first
 * markers, and updateMarkers does nothing while m_Map is still null. The two text toggles set the
 * shared mode m_StationTypes, and each redraw uses it to pick which stations to draw. A marker tap
 * looks up the station by its title and passes it to makeDialog. A confirmed add or remove writes
 * through DataAccess, redraws the markers and sends PendlerService a refresh intent.
 */
package storm.frandsen.pendler.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import storm.frandsen.pendler.DataAccess;
import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.PendlerService;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.UtilsSharedPreferences;
import storm.frandsen.pendler.data.Station;
import storm.frandsen.pendler.view.PopupView;

public class StationMapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Mode read by updateMarkers: 0 draws every station in PendlerPalApplication.PickStation, and
     * any other value draws only the user's saved stations.
     */
    private int m_StationTypes = 0;
    private TextView m_TextMy;
    private TextView m_TextAll;
    private MapFragment m_MapFragment;
    /**
     * Null until onMapReady runs, so a toggle tap before the map has loaded only changes the mode
     * and logs.
     */
    private GoogleMap m_Map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_station_map);

        m_TextMy = (TextView)findViewById(R.id.text_type_my);
        m_TextAll = (TextView)findViewById(R.id.text_type_all);

        m_MapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // Markers cannot be drawn yet; the first draw happens in onMapReady.
        m_MapFragment.getMapAsync(this);

        m_TextAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching mode redraws at once, which also restyles both toggles.
                m_StationTypes = 0;
                updateMarkers();
            }
        });
        m_TextMy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_StationTypes = 1;
                updateMarkers();
            }
        });

        PendlerPalApplication.logScreen(this,"Add Station Map");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every return to the screen, so header and side menu reflect any stations added
        // or removed elsewhere.
        updateSideMenuAndHeader();
        initAd();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        m_Map = googleMap;
        updateMarkers();

        // Fixed starting center at zoom level 7, animated from the map's default position.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(55.789466, 10.611538)) // Sets the center of the map
                .zoom(7)                   // Sets the zoom
                .build();                  // Creates a CameraPosition from the builder
        m_Map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Registered after the first markers exist; onMarkerClick returns true, so the map's
        // default marker-click behaviour is suppressed.
        m_Map.setOnMarkerClickListener(this);

    }
    
    private void updateMarkers()
    {
        Utils.log("updateMarkers");
        if (m_Map != null)
        {
            // Removes every marker first so repeated redraws never stack duplicates.
            m_Map.clear();

            // The active toggle gets the pressed background and the on color, the other the raised
            // background and the off color.
            if (m_StationTypes == 0)
            {
                m_TextAll.setBackgroundResource(R.drawable.switch_back_down);
                m_TextAll.setTextColor(getResources().getColor(R.color.textColorSwitchOn));
                m_TextMy.setBackgroundResource(R.drawable.switch_back_up);
                m_TextMy.setTextColor(getResources().getColor(R.color.textColorSwitchOff));
            }
            else
            {
                m_TextMy.setBackgroundResource(R.drawable.switch_back_down);
                m_TextMy.setTextColor(getResources().getColor(R.color.textColorSwitchOn));
                m_TextAll.setBackgroundResource(R.drawable.switch_back_up);
                m_TextAll.setTextColor(getResources().getColor(R.color.textColorSwitchOff));
            }

            // Read fresh on each redraw so stations just added or removed show correctly.
            ArrayList<Station> myStations = new DataAccess(getBaseContext()).getStations();

            // Runs before the PickStation loop below reads that list.
            PendlerPalApplication.initStations(getBaseContext());

            BitmapDescriptor myStationIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_green);
            BitmapDescriptor addStationIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);

            if (m_StationTypes == 0)
            {
                // Saved stations are matched by Name, not UIC. With saved {A} and pickable {A, B},
                // A gets the green icon and B the red one.
                ArrayList<String> names = new ArrayList<String>();
                for (Station s : myStations)
                {
                    names.add(s.Name);
                }
                for (Station s : PendlerPalApplication.PickStation)
                {
                    MarkerOptions o = new MarkerOptions().position(new LatLng(s.Latitude, s.Longitude)).
                            title(s.Name);

                    if (names.contains(s.Name))
                        o.icon(myStationIcon);
                    else
                        o.icon(addStationIcon);
                    m_Map.addMarker(o);
                }
            }
            else
            {
                // Mode 1 draws only saved stations, all green, so the map can show stations that
                // are not in PickStation.
                for (Station s : myStations)
                {
                    MarkerOptions o = new MarkerOptions().position(new LatLng(s.Latitude, s.Longitude)).
                            title(s.Name);
                    o.icon(myStationIcon);
                    m_Map.addMarker(o);
                }
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // The pickable list is searched first; a saved station with the same title then replaces
        // the match and sets inList to 1. If neither list has the title, no dialog opens, but the
        // click is still consumed.
        Station station = null;
        for (Station s : PendlerPalApplication.PickStation)
        {
            if (s.Name.equals(marker.getTitle()))
            {
                station = s;
                break;
            }
        }

        // 1 when the station is already one of the user's stations, otherwise 0
        int inList = 0;
        ArrayList<Station> stations = new DataAccess(getBaseContext()).getStations();
        for (Station s : stations)
        {
            if (marker.getTitle().equals(s.Name))
            {
                station = s;
                inList = 1;
                break;
            }
        }

        if (station != null)
        {
            makeDialog(station, inList);
        }

        return true;
    }

    /**
     * inList 0 offers to add the station, subject to the free limit; any other value offers to
     * remove it. The one popup view in the layout is reused, and each call replaces its handlers.
     */
    public void makeDialog(final Station station, final int inList)
    {
        final PopupView popupView = (PopupView)findViewById(R.id.view_popup);
        popupView.setTitle(station.Name);
        popupView.setTheme(Utils.getTheme(this));

        if (inList == 0)
        {
            UtilsSharedPreferences p = new UtilsSharedPreferences(getBaseContext());
            ArrayList<Station> stations = new DataAccess(getBaseContext()).getStations();
            boolean noAds = p.getBoolean(GlobalConstants.PREF_KEY_NO_ADS,false);
            Utils.log("TRAINS " + stations.size() + " NO ADS " + noAds);
            // Adding is blocked once the saved count has reached NUMBER_OF_STATIONS_FOR_FREE,
            // unless the no-ads preference is set. A count equal to the limit already opens the
            // buy dialog.
            if ((stations.size()>=GlobalConstants.NUMBER_OF_STATIONS_FOR_FREE) && !noAds)
            {
                makeBuyDialog(getString(R.string.text_feature_requires_premium_stations));
            }
            else
            {
                popupView.setMessage(getString(R.string.text_add_station_title) + " " + station.Name);
                popupView.setOnYesNoButtonClick(R.id.button_popup_yes, getString(R.string.button_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup is hidden before the write. The header and markers are then
                        // rebuilt, so the tapped marker turns green.
                        popupView.setVisibility(View.GONE);
                        DataAccess d = new DataAccess(getBaseContext());
                        d.addStation(station.Name, station.UIC, station.Latitude, station.Longitude);
                        showToast(getString(R.string.text_add_station_ok));
                        updateSideMenuAndHeader();
                        updateMarkers();
                        // The REFRESH category marks this as a refresh request to PendlerService
                        // after the saved stations changed.
                        Intent intent = new Intent(getBaseContext(), PendlerService.class);
                        intent.addCategory("storm.frandsen.pendler.REFRESH");
                        startService(intent);
                    }
                });
            }
        }
        else
        {
            popupView.setMessage(getString(R.string.text_delete_station_title) + " " + station.Name);
            popupView.setOnYesNoButtonClick(R.id.button_popup_yes, getString(R.string.button_yes), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupView.setVisibility(View.GONE);
                    DataAccess d = new DataAccess(getBaseContext());
                    // Removal is keyed by UIC, while the marker lookup above is keyed by name.
                    d.removeStation(station.UIC);
                    showToast(getString(R.string.text_delete_station_ok));
                    updateSideMenuAndHeader();
                    updateMarkers();
                    Intent intent = new Intent(getBaseContext(), PendlerService.class);
                    intent.addCategory("storm.frandsen.pendler.REFRESH");
                    startService(intent);
                }
            });
        }
        // "No" only hides the popup and writes nothing.
        popupView.setOnYesNoButtonClick(R.id.button_popup_no, getString(R.string.button_no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupView.setVisibility(View.GONE);
            }
        });

        popupView.setInvert(R.id.button_popup_no);
        popupView.setVisibility(View.VISIBLE);
    }

    /**
     * Called from onResume and after each add or remove. It re-runs init, picks the back-arrow
     * image that matches the day or night theme, and makes the left header button close the
     * screen.
     */
    private void updateSideMenuAndHeader()
    {
        init("Station Map");

        if (Utils.getTheme(this) == GlobalConstants.THEME_DAY)
        {
            getHeader().getLeftImage().setImageResource(R.drawable.button_arrow);
        }
        else
        {
            getHeader().getLeftImage().setImageResource(R.drawable.button_arrow_dark);
        }

        getHeader().setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StationMapActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open side menu first and leaves the screen only when the menu is already
        // closed.
        if (isSideMenuOpen())
            closeSideMenu();
        else
            super.onBackPressed();
    }
}

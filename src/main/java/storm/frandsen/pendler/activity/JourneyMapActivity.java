/*
 * Shows the current journey on a Google Map, with one numbered marker per stop and line segments
 * joining the stops, and fills in the header and labels with the train's name, direction, type and
 * cancellation state. onCreate asks for the map asynchronously, and onMapReady then builds
 * everything through updateMarkers, which reads the journey from
 * PendlerPalApplication.CurrentJourney. Each marker icon is drawn by getBitmapDescriptor. The
 * marker-click, map-click and info-window-click handlers share m_CurrentMarker, so tapping the map
 * or a popup hides the popup of the last tapped marker.
 */
package storm.frandsen.pendler.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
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
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.adapters.PopupWindowAdapter;
import storm.frandsen.pendler.data.Stop;
import storm.frandsen.pendler.data.Train;

public class JourneyMapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener {
	/**
	 * Null until onMapReady runs, so anything that touches it before then has to check for null,
	 * as updateMarkers does.
	 */
	private GoogleMap m_Map;
	private MapFragment m_MapFragment;
	/**
	 * The last marker tapped. onMarkerClick sets it, and onMapClick and onInfoWindowClick read it
	 * to hide its popup.
	 */
	private Marker     m_CurrentMarker;
		
	private Train m_Train;

    private TextView  m_TextNote;
    private TextView  m_TextType;
	private TextView  m_TextCancel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_journey_map);
		
		m_TextNote   = (TextView)findViewById(R.id.text_journey_note);
		m_TextType   = (TextView)findViewById(R.id.text_type);
		m_TextCancel = (TextView)findViewById(R.id.text_cancel);
		
		m_MapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
		// Map setup is deferred to onMapReady, which the map calls back once it is available.
		m_MapFragment.getMapAsync(this);
		
		// Log screen open.
		PendlerPalApplication.logScreen(this, "Journey Map");
	}

    public void onMapReady(GoogleMap map) {
		m_Map = map;
				
		m_Map.setInfoWindowAdapter(new PopupWindowAdapter(getLayoutInflater()));
        // Markers are built before the camera is placed, because the camera target depends on the
        // first upcoming stop that updateMarkers returns.
        Stop firstStop = updateMarkers();

		CameraPosition cp;
        if (firstStop != null) {
            cp = new CameraPosition.Builder()
                    .target(new LatLng(firstStop.Latitude, firstStop.Longitude))
                    .zoom(10)
                    .build();
        } else {
            // Used when updateMarkers finds no upcoming stop, either because every stop is in the
            // past or because the journey has no stops. The camera then falls back to a fixed
            // point at the wider zoom 7 instead of zoom 10.
            cp = new CameraPosition.Builder()
                    .target(new LatLng(55.789466, 10.611538))
                    .zoom(7)
                    .build();
        }

		m_Map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

        // Set up listeners.
		m_Map.setOnMarkerClickListener(this);
		m_Map.setOnMapClickListener(this);
		m_Map.setOnInfoWindowClickListener(this);
	}	
	
	/** Called when the activity will start interacting with the user. */
	@Override
	public void onResume() {
		super.onResume();
			
        init("Journey Map");
        initAd();
	}
	
	// Update markers for all stops on the Map.
	private Stop updateMarkers() {
		// Stays null when m_Map is null or when no stop passes the isInThePast check, and the
		// caller then uses its fallback camera.
		Stop firstStop = null;
		
		if (m_Map != null) {
			// Clears all earlier markers and polylines so a rebuild does not draw them twice.
			m_Map.clear();
			
			PendlerPalApplication.initStations(getBaseContext());			
	        m_Train = PendlerPalApplication.CurrentJourney;

            // Set journey field values.
            getHeader().setTitle(m_Train.Journey.getName(0));

            String direction = m_Train.Journey.getDirection(0);
            // An empty direction from the journey falls back to the train's own Direction field.
            if (direction.equals(""))
            {
                m_TextNote.setText(m_Train.Direction);
            }
            else
            {
                m_TextNote.setText(direction);
            }

            if (m_Train.Journey.Change != null)
            {
                // Only the change types CANCELLATION and DEACTIVATION show the cancel label. Any
                // other change type, or no change at all, hides it.
                if (m_Train.Journey.Change.Type.equals("CANCELLATION") || m_Train.Journey.Change.Type.equals("DEACTIVATION"))
                {
                    m_TextCancel.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_TextCancel.setVisibility(View.GONE);
                }
            }
            else
            {
                m_TextCancel.setVisibility(View.GONE);
            }

            // S trains show their line name, with a colour derived from that name. Every other
            // type shows RealType, with a colour derived from that type.
            if (m_Train.Journey.Type.equals("S"))
            {
                m_TextType.setText(m_Train.Journey.getName(0));
                m_TextType.setBackgroundResource(Utils.getSTrainColor(m_Train.Journey.getName(0)));
            }
            else
            {
                m_TextType.setText(m_Train.Journey.RealType);
                m_TextType.setBackgroundResource(Utils.getTrainColor(m_Train.Journey.RealType));

                if (m_Train.Journey.RealType.equals("Togbus"))
                {
                    m_TextType.setTextSize(12);
                }
            }

			// Names of stops already handled. A stop whose name repeats is skipped completely: it
			// gets no marker and no line segment, and its coordinates are not converted.
			ArrayList<String> stops = new ArrayList<String>();

            boolean firstStopFound = false;
			
			double lastLongitude = 0;
			double lastLatitude  = 0;
			
			// Starts at 1 and advances only when a marker is actually added. Stops that get no
			// marker therefore do not use up a number.
			int markerNumber = 1;

			for (Stop stop : m_Train.Journey.Stops) {
				if (!stops.contains(stop.Name)) {
					stops.add(stop.Name);
										
					if (PendlerPalApplication.CurrentCountry == 0)
					{
						// Coordinates are scaled down by one million, so for example a Y of
						// 55676000 becomes a latitude of 55.676.
						stop.Latitude  = stop.Y/1000000.0;
						stop.Longitude = stop.X/1000000.0;
					}

					// Only the first stop that is not in the past is kept. The caller uses it as
					// the camera target.
					if (!stop.isInThePast() && !firstStopFound) {
                        firstStop = stop;
						firstStopFound = true;
					}
					
					String popup = getString(R.string.text_stop_adapter_track);
					popup += " " + stop.getRealTrack() + "\n";
					
					popup += getString(R.string.text_stop_adapter_arrival);
					popup += " " + stop.getRealArrival() + "\n";
					
					popup += getString(R.string.text_stop_adapter_departure);
					popup += " " + stop.getRealDeparture() + "\n";
					
					LatLng point = new LatLng(stop.Latitude, stop.Longitude);
					
					MarkerOptions markerOptions = new MarkerOptions()
					  								  .position(point)
                        							  .title(stop.Name)
                        							  .snippet(popup);
			
					// The number is drawn into the icon here, before the code decides whether to
					// add the marker. The count only moves forward later, once the marker is
					// added.
					BitmapDescriptor bitmap = getBitmapDescriptor(stop, markerNumber);
					markerOptions.icon(bitmap);

					// A segment is drawn only when the previous stop's latitude is positive. The
					// previous stop may be one that got no marker below.
					if (lastLatitude > 0)
					{
						// Create the line segment.
						PolylineOptions rectOptions = new PolylineOptions()
							.add(new LatLng(lastLatitude, lastLongitude))
							.add(new LatLng(stop.Latitude, stop.Longitude));
						
						m_Map.addPolyline(rectOptions);
						
						// Every stop that is handled becomes the start point of the next segment,
						// whichever branch runs.
						lastLongitude = stop.Longitude;
						lastLatitude  = stop.Latitude;
					}
					else
					{
						lastLongitude = stop.Longitude;
						lastLatitude  = stop.Latitude;						
					}
					
					// A marker is added only when the stop has an arrival date or a departure
					// date. A stop with neither still joins the line but gets no marker and uses
					// up no number.
					if (!stop.ArrivalDate.equals("") || !stop.DepartureDate.equals(""))
					{
						// Add marker.
						m_Map.addMarker(markerOptions);
						
						markerNumber++;
					}
				}
			}
		}
		
		return firstStop;
	}
		
	/**
	 *  Create marker for stop with current delay.
	 */
	private BitmapDescriptor getBitmapDescriptor(Stop stop, int markerNumber)
	{
		// The base icon comes from the stop's on-time indicator. A deactivation change may replace
		// it with the failed icon.
		int image = stop.getOnTimeIndicator(true,  PendlerPalApplication.CurrentCountry);
		
		if (m_Train.Journey.Change != null)
		{
			if (m_Train.Journey.Change.Type.equals("DEACTIVATION"))
			{
				int from = m_Train.Journey.Change.From;
				int to   = m_Train.Journey.Change.To;
				int routeIndex = stop.RouteIndex;
				
				// Stops within the deactivated range are marked as failed.
				if (routeIndex >= from && routeIndex <= to)
				{
					image = R.drawable.marker_on_time_failed;
				}
			}
		}
		
		Utils.log("LOAD RESOURCE " + image);
		
		Bitmap bitmap = BitmapFactory.decodeResource(
	        getResources(), image);
		
		Bitmap finalImage;

		if (bitmap != null)
		{
			int width  = bitmap.getWidth();
			int height = bitmap.getHeight();

			// A decoded resource bitmap cannot be drawn on. The mutable ARGB_8888 copy is what the
			// Canvas draws the number onto.
			finalImage = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(finalImage);
			Paint paint = new Paint();
			paint.setAntiAlias(true);			
			paint.setColor(Color.WHITE);
			paint.setTextSize(42);

			String text = markerNumber + "";
			Rect textBounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), textBounds);

			// Centres the number in the icon. With a 100×100 icon and text 24 wide and 30 tall, x
			// = 50 − 12 = 38 and the baseline y = 50 + 15 = 65.
			canvas.drawText(text, width / 2 - textBounds.width() / 2, height / 2 + textBounds.height() / 2, paint);
			canvas.save();
		}
		else
		{
			// If the chosen resource cannot be decoded, the gray marker is used instead, with no
			// number drawn on it.
			finalImage = BitmapFactory.decodeResource(
				        getResources(), R.drawable.marker_on_time_gray);
		}
			
		return BitmapDescriptorFactory.fromBitmap(finalImage);
	}
	
    @Override
    public boolean onMarkerClick(final Marker marker)
    {
    	m_CurrentMarker = marker;
    	
    	marker.showInfoWindow();
    	
		// Center the map on the marker.
		CameraPosition cp = new CameraPosition.Builder()
						    	.target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))
						    	.zoom(m_Map.getCameraPosition().zoom)
						    	.build();

		m_Map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
    	
    	// Returning true consumes the tap, so the map's own default tap handling does not run.
    	// This is why the info window is shown and the camera moved by hand above.
    	return true;
    }

	public void onInfoWindowClick(Marker marker)
	{
		// Tapping the open popup closes it. Only the last tapped marker is tracked, so this is the
		// window that gets hidden.
		if (m_CurrentMarker != null)
		{
			if (m_CurrentMarker.isInfoWindowShown())
			{
				m_CurrentMarker.hideInfoWindow();
			}
		}
	}
	
	public void onMapClick(LatLng latLng)
	{
		if (m_CurrentMarker != null)
		{
			if (m_CurrentMarker.isInfoWindowShown())
			{
				m_CurrentMarker.hideInfoWindow();
			}
		}
	}

    public void onBackPressed()
    {
        // If the side menu is open then close.
        if (isSideMenuOpen())
        {
            closeSideMenu();
        }
        else
            {
                // Going back always opens JourneyActivity, with CLEAR_TOP, rather than popping the
                // back stack.
                Intent intent = new Intent(getBaseContext(), JourneyActivity.class);

                // Using clear top as it is one of the hierarchy main activities.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
            }
    }
}

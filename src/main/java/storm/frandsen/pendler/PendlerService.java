/*
 * A started service that runs one background job per start request, chosen by the start intent's
 * category, each on a fresh thread. The widget jobs (nearest station, next saved station, refresh,
 * departure/arrival toggle) fetch a board through WebAccess into the static
 * PendlerPalApplication.TrainsWidget and WidgetError fields. They then broadcast
 * ACTION_APPWIDGET_UPDATE to both the normal and the large widget provider, carrying the widget
 * ID. Shared preferences link these jobs: "STATION_WIDGET" holds the shown station's UIC,
 * "NEXT_INDEX" the round-robin position, and a separate key the board type. Two app-level jobs
 * check the remote version and load boards for every saved station, and they report back through
 * local broadcasts.
 */
package storm.frandsen.pendler;

import android.Manifest;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import storm.frandsen.pendler.data.Station;

/**
 * Only used as a started service: onBind returns null, and every start returns START_NOT_STICKY.
 */
public class PendlerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Broadcasts CHECK_VERSION_FAILED only when the installed version code is strictly lower than
     * the remote one. For example, local 12 and remote 13 fails, while 13 against 13 is OK.
     */
    private void checkVersion(final Intent intent) {
        new Thread() {
            public void run() {
                WebAccess wa = new WebAccess(getBaseContext());
                String version = wa.getVersion();

                // Test the version
                try {
                    // The parse acts as a check: if the remote value is null or not numeric, the
                    // exception is caught and the version is blanked, so the parse on the
                    // comparison line only ever sees numeric text.
                    Utils.log("Test was ok " + Integer.parseInt(version));
                } catch (Exception ex) {
                    version = "";
                }

                // The app version code is turned into text here and parsed back to an int for the
                // comparison below.
                String appVersion = "" + Utils.getAppVersionCode(getBaseContext());
                Intent i;
                if (!version.equals("")) {
                    Utils.log("Local version " + appVersion + " Remote version " + version);
                    if (Integer.parseInt(appVersion) < Integer.parseInt(version)) {
                        i = new Intent("storm.frandsen.pendler.CHECK_VERSION_FAILED");
                    }
                    else {
                        i = new Intent("storm.frandsen.pendler.CHECK_VERSION_OK");
                    }
                }
                else {
                    // Remote version unknown, treat it as ok
                    i = new Intent("storm.frandsen.pendler.CHECK_VERSION_OK");
                }

                // A LocalBroadcastManager broadcast reaches only receivers registered with it in
                // this process.
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(i);
            }
        }.start();
    }

    /**
     * For every saved station, loads a board using the current board type and country, one network
     * request after another. A station is marked DataIsOK only when at least one train came back.
     */
    private void checkStations(Intent intent) {
        new Thread() {
            public void run() {
                WebAccess wa = new WebAccess(getBaseContext());
                DataAccess da = new DataAccess(getBaseContext());

                // This local shadows the method parameter inside run().
                Intent intent;

                try {
                    ArrayList<Station> stations = da.getStations();
                    Utils.log("Get stations " + stations.size());
                    for (Station station : stations) {
                        // An exception from any single station ends the whole loop and leads to
                        // CHECK_STATIONS_FAILED.
                        station.Trains = wa.getBoard(station.UIC, PendlerPalApplication.CurrentBoardType, PendlerPalApplication.CurrentCountry);
                        if (station.Trains.size() > 0) {
                            station.DataIsOK = true;
                        }
                        else {
                            station.DataIsOK = false;
                        }
                    }
                    // Published only after every board has loaded, so a failure part way through
                    // leaves the previous PendlerPalApplication.Stations in place.
                    PendlerPalApplication.Stations = stations;
                    intent = new Intent("storm.frandsen.pendler.CHECK_STATIONS_OK");
                } catch (Exception ex) {
                    Utils.log("ERROR " + ex.getMessage());
                    intent = new Intent("storm.frandsen.pendler.CHECK_STATIONS_FAILED");
                }

                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
            }
        }.start();
    }

    /**
     * Reloads the board for the station saved under "STATION_WIDGET", using the saved
     * departure/arrival type, then asks both widget providers to redraw.
     */
    private void refresh(final Intent intent) {
        new Thread() {
            public void run() {
                // The value is -1 when the caller sent no ID, and it is forwarded unchanged in the
                // update broadcasts.
                int widgetID = intent.getIntExtra("WIDGET_ID", -1);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                final int type = sp.getInt(GlobalConstants.PREF_KEY_WIDGET_DEPARTURE_ARRIVAL_TYPE, PendlerPalApplication.BOARD_TYPE_DEPARTURE);
                final int index = sp.getInt("NEXT_INDEX", 0) + 1;

                Utils.log("INDEX IS " + index);

                // Empty until next or getDepartures has stored a station.
                String UIC = sp.getString("STATION_WIDGET", "");

                Utils.log("Refresh " + UIC);

                DataAccess da = new DataAccess(getBaseContext());
                ArrayList<Station> stations = da.getStations();
                // The saved station list only decides whether to fetch at all; the board requested
                // is for the stored UIC, not for an entry of this list.
                if (stations.size() > 0) {
                    WebAccess wa = new WebAccess(getBaseContext());

                    try {
                        PendlerPalApplication.TrainsWidget = wa.getBoard(UIC, type, PendlerPalApplication.CurrentCountry);
                        // WidgetError is 0 on success and 1 on a failed fetch; an empty board with
                        // error 0 means there are no saved stations.
                        PendlerPalApplication.WidgetError = 0;
                    } catch (Exception ex) {
                        Utils.log("Failed to update widget " + ex.toString());
                        PendlerPalApplication.TrainsWidget = new ArrayList<>();
                        PendlerPalApplication.WidgetError = 1;
                    }
                }
                else {
                    // No stations, show no data
                    PendlerPalApplication.TrainsWidget = new ArrayList<>();
                    PendlerPalApplication.WidgetError = 0;
                }

                // Send update
                Intent i = new Intent(getBaseContext(), PendlerPalWidgetProvider.class);
                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                i.putExtra("WIDGET_ID", widgetID);
                sendBroadcast(i);

                // Send update
                Intent il = new Intent(getBaseContext(), PendlerPalWidgetProviderLarge.class);
                il.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                il.putExtra("WIDGET_ID", widgetID);
                sendBroadcast(il);
            }
        }.start();
    }

    /**
     * Steps round-robin through the saved stations. With 3 stations, a stored index of 0 becomes 1
     * and shows station 1, while a stored 2 becomes 3, which is past the end, so it wraps to
     * station 0 and stores 0.
     */
    private void next(final Intent intent) {
        new Thread() {
            public void run() {
                int widgetID = intent.getIntExtra("WIDGET_ID", -1);
                DataAccess da = new DataAccess(getBaseContext());
                ArrayList<Station> stations = da.getStations();
                if (stations.size() > 0) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = sp.edit();
                    int index = sp.getInt("NEXT_INDEX", 0) + 1;

                    Utils.log("INDEX IS " + index);

                    Station station = null;
                    // This also resets to the first station when the list has shrunk below the
                    // stored index.
                    if (index > (stations.size() - 1)) {
                        station = stations.get(0);
                        index = 0;
                    }
                    else {
                        station = stations.get(index);
                    }

                    // Update index in preferences
                    editor.putInt("NEXT_INDEX", index);
                    // The index is committed before the network fetch, so a failed fetch still
                    // advances the rotation.
                    editor.commit();

                    WebAccess wa = new WebAccess(getBaseContext());

                    try {
                        PendlerPalApplication.TrainsWidget = wa.getBoard(station.UIC, PendlerPalApplication.BOARD_TYPE_DEPARTURE, PendlerPalApplication.CurrentCountry);
                        PendlerPalApplication.WidgetError = 0;
                    } catch (Exception ex) {
                        PendlerPalApplication.TrainsWidget = new ArrayList<>();
                        PendlerPalApplication.WidgetError = 1;
                        Utils.log("Failed to update widget " + ex.toString());
                    }

                    // Stored whether or not the fetch succeeded, so a later refresh reloads this
                    // station.
                    editor.putString("STATION_WIDGET", station.UIC);
                    editor.commit();
                }
                else {
                    // No stations, show no data
                    PendlerPalApplication.TrainsWidget = new ArrayList<>();
                    PendlerPalApplication.WidgetError = 0;
                }

                // Send update
                Intent i = new Intent(getBaseContext(), PendlerPalWidgetProvider.class);
                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                i.putExtra("WIDGET_ID", widgetID);
                sendBroadcast(i);

                // Send update
                Intent il = new Intent(getBaseContext(), PendlerPalWidgetProviderLarge.class);
                il.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                il.putExtra("WIDGET_ID", widgetID);
                sendBroadcast(il);
            }
        }.start();
    }

    /**
     * Runs on the caller's thread. It commits the flipped type before calling refresh, so
     * refresh's background thread reads the new value.
     */
    private void departureArrival(final Intent intent) {
        Utils.log("departureArrival widget id = " + intent.getIntExtra("WIDGET_ID", -1));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sp.edit();

        final int type = sp.getInt(GlobalConstants.PREF_KEY_WIDGET_DEPARTURE_ARRIVAL_TYPE, PendlerPalApplication.BOARD_TYPE_DEPARTURE);

        Utils.log("Type is: " + type);
        // Any stored value other than departure, arrival included, switches to departure.
        int toggleType = PendlerPalApplication.BOARD_TYPE_DEPARTURE;
        if (type == PendlerPalApplication.BOARD_TYPE_DEPARTURE) {
            toggleType = PendlerPalApplication.BOARD_TYPE_ARRIVAL;
        }

        Utils.log("New type: " + toggleType);

        editor.putInt(GlobalConstants.PREF_KEY_WIDGET_DEPARTURE_ARRIVAL_TYPE, toggleType);
        editor.commit();

        refresh(intent);
    }

    /**
     * Picks the saved station nearest to the last known location, loads its departure board,
     * stores it as the widget station, and tells both providers to redraw.
     */
    private void getDepartures(final Intent intent) {
        new Thread() {
            public void run() {
                int widgetID = intent.getIntExtra("WIDGET_ID", -1);
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                // Fine accuracy
                Criteria c = new Criteria();
                c.setAccuracy(Criteria.ACCURACY_FINE);
                // With enabledOnly set to true, this returns null when no enabled provider fits;
                // the network provider is then used.
                String provider = locationManager.getBestProvider(c, true);
                if (provider == null) {
                    // Fallback
                    provider = LocationManager.NETWORK_PROVIDER;
                }

                Location location = null;
                // From Android M on, location is read only if fine or coarse permission is granted
                // at runtime. Without either, location stays null and the first saved station is
                // used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        location = locationManager.getLastKnownLocation(provider);
                    }
                } else {
                    location = locationManager.getLastKnownLocation(provider);
                }
                Station closestStation = null;

                DataAccess da = new DataAccess(getBaseContext());
                ArrayList<Station> stations = da.getStations();
                if (stations.size() > 0) {
                    if (location != null) {
                        // The starting distance is 9,999,999 metres. If every station is farther
                        // than that, closestStation stays null: nothing is fetched or stored, and
                        // TrainsWidget keeps its previous contents.
                        float minDistance = 9999999.0f; // 9999 km

                        for(Station s : stations) {
                            Location loc = new Location("gps");
                            loc.setLatitude(s.Latitude);
                            loc.setLongitude(s.Longitude);
                            // The distance is in metres.
                            float d = loc.distanceTo(location);
                            Utils.log("d " + d + " " + s.Name);
                            // The strict comparison means that on a tie the station listed first
                            // is kept.
                            if (d < minDistance) {
                                minDistance = d;
                                closestStation = s;
                            }
                        }
                    }
                    else {
                        // Without a location there is nothing to measure, so the first saved
                        // station is used.
                        closestStation = stations.get(0); // Just pick the first station
                    }

                    // Update the list of trains...
                    if (closestStation != null) {
                        WebAccess wa = new WebAccess(getBaseContext());

                        try {
                            PendlerPalApplication.TrainsWidget = wa.getBoard(closestStation.UIC, PendlerPalApplication.BOARD_TYPE_DEPARTURE, PendlerPalApplication.CurrentCountry);
                            PendlerPalApplication.WidgetError = 0;
                        } catch (Exception ex) {
                            PendlerPalApplication.TrainsWidget = new ArrayList<>();
                            PendlerPalApplication.WidgetError = 1;
                            Utils.log("Failed to update widget " + ex.toString());
                        }

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        SharedPreferences.Editor editor = sp.edit();
                        // Saved so that refresh reloads this station. "NEXT_INDEX" is left
                        // unchanged, so next carries on from its own position.
                        editor.putString("STATION_WIDGET", closestStation.UIC);
                        editor.commit();
                   }
                }
                else {
                    // No stations, show no data
                    PendlerPalApplication.TrainsWidget = new ArrayList<>();
                    PendlerPalApplication.WidgetError = 0;
                }

                // Send update
                Intent i = new Intent(getBaseContext(), PendlerPalWidgetProvider.class);
                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                i.putExtra("WIDGET_ID", widgetID);
                sendBroadcast(i);

                // Send update
                Intent il = new Intent(getBaseContext(), PendlerPalWidgetProviderLarge.class);
                il.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                il.putExtra("WIDGET_ID", widgetID);
                sendBroadcast(il);
            }
        }.start();
    }

    /**
     * Checks the categories in a fixed order and runs only the first job that matches. An intent
     * with none of these categories starts nothing. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        for (String category : intent.getCategories()) {
            Utils.log("Service got " + category);
        }

        if (intent.getCategories().contains("storm.frandsen.pendler.GET_DEPARTURES")) {
            getDepartures(intent);
        }
        else if (intent.getCategories().contains("storm.frandsen.pendler.NEXT")) {
            next(intent);
        }
        else if (intent.getCategories().contains("storm.frandsen.pendler.DEPARTURE_ARRIVAL")) {
            departureArrival(intent);
        }
        else if (intent.getCategories().contains("storm.frandsen.pendler.REFRESH")) {
            refresh(intent);
        }
        else if (intent.getCategories().contains("storm.frandsen.pendler.CHECK_VERSION")) {
            checkVersion(intent);
        }
        else if (intent.getCategories().contains("storm.frandsen.pendler.CHECK_STATIONS")) {
            checkStations(intent);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning null refuses binding, so clients can only start this service.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {

    }
}

/*
 * Sets up the process at startup and holds state shared across screens, the widget and services.
 * onCreate builds the billing client, creates the database, seeds default train filters on first
 * use, applies the Crashlytics and Analytics consent preferences and loads the station catalogue.
 * Static fields hold the station and journey history stacks, the station catalogue, the widget's
 * train list and its error flag. logEvent and logScreen use the analytics instance assigned in
 * onCreate, so they need onCreate to have run first.
 */
package storm.frandsen.pendler;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storm.frandsen.pendler.data.FeedEntry;
import storm.frandsen.pendler.data.Station;
import storm.frandsen.pendler.data.Train;

public class PendlerPalApplication extends Application implements PurchasesUpdatedListener {
    public static int BOARD_TYPE_DEPARTURE = 0;
    public static int BOARD_TYPE_ARRIVAL = 1;

    public static Train CurrentJourney;
    public static String LockDB = "LockDB";
    public static String LockLoad = "LockLoad";

    public static ArrayList<FeedEntry> Feeds = new ArrayList<>();
    /**
     * History stacks: the accessors recreate them when null, get returns the top without removing
     * it, and pop does nothing on an empty stack.
     */
    private static Stack<Station> m_LastStation = new Stack<Station>();
    private static Stack<Train> m_LastJourney = new Stack<>();

    public static void addJourney(Train train) {
        if (m_LastJourney == null) {
            m_LastJourney = new Stack<>();
        }
        m_LastJourney.add(train);
    }
    public static int getJourneySize() {
        if (m_LastJourney == null) {
            m_LastJourney = new Stack<>();
        }
        return m_LastJourney.size();
    }
    /**
     * Returns the most recently added journey, or null when the stack is empty or had to be
     * recreated.
     */
    public static Train getLastJourney() {
        if (m_LastJourney == null) {
            m_LastJourney = new Stack<>();
        }
        else if (m_LastJourney.size() > 0) {
            return m_LastJourney.lastElement();
        }
        return null;
    }
    public static void popLastJourney() {
        if (m_LastJourney == null) {
            m_LastJourney = new Stack<>();
        }
        else if (m_LastJourney.size() > 0) {
            try {
                m_LastJourney.pop();
             } catch (Exception ignored) {
            }
        }
    }


    /**
     * Empties both the station history and the journey history in one call.
     */
    public static void clearStations() {
       m_LastStation.clear();
       m_LastJourney.clear();
    }

    public static void addStation(Station station) {
        if (m_LastStation == null) {
            m_LastStation = new Stack<Station>();
        }
        m_LastStation.add(station);
    }
    public static void popLastStation() {
        if (m_LastStation == null) {
            m_LastStation = new Stack<Station>();
        }
        else if (m_LastStation.size() > 0) {
            try {
                m_LastStation.pop();
            } catch (Exception ignored) {
            }
        }
    }

    public static Station getLastStation() {
        if (m_LastStation == null) {
            m_LastStation = new Stack<Station>();
        }
        else if (m_LastStation.size() > 0) {
            return m_LastStation.lastElement();
        }
        return null;
    }

    /**
     * PickStation is the full station catalogue loaded by initStations; TrainsWidget is the list
     * that DepartureViewsFactory copies on each widget refresh.
     */
    public static ArrayList<Station> PickStation = new ArrayList<>();
    public static ArrayList<Station> Stations = new ArrayList<>();
    public static ArrayList<Train> TrainsWidget = new ArrayList<>();
    /**
     * The widget provider shows its error view when this equals 1.
     */
    public static int WidgetError = 0;

    public static int CurrentBoardType = BOARD_TYPE_DEPARTURE;
    public static int CurrentFeedType = 0;
    public static int CurrentCountry = 0;

    /**
     * Purchase updates reach this class as the billing listener and are forwarded to
     * m_BillingListener; updates arriving while no listener is set are dropped.
     */
    private BillingClient m_BillingClient;
    private PurchasesUpdatedListener m_BillingListener;
    public void setBillingListener(PurchasesUpdatedListener listener) {
        m_BillingListener = listener;
    }


    public BillingClient getBillingClient() {
        return m_BillingClient;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Utils.log("PendlerPal Started...");

        m_BillingClient = BillingClient.newBuilder(getBaseContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();


        // The connection result is only logged, and a disconnect is ignored.
        m_BillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Utils.log("Billing client ready");
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        DataAccess dataAccess = new DataAccess(getBaseContext());
        // The database is created before any filter query below.
        dataAccess.createDatabase();
        CurrentCountry = 0;
        UtilsSharedPreferences pref = new UtilsSharedPreferences(getBaseContext());
        // Default filters are seeded only when none exist, so a user's own filter set survives
        // later starts.
        if (dataAccess.getFilters().size() == 0) {
            dataAccess.addFilter("Re");
            dataAccess.addFilter("RA");
            dataAccess.addFilter("RX");
            dataAccess.addFilter("ICL");
            dataAccess.addFilter("IC");
            dataAccess.addFilter("LYN");
            dataAccess.addFilter("TOG");
            dataAccess.addFilter("S");
            dataAccess.addFilter("F");
            dataAccess.addFilter("LET");
            dataAccess.addFilter("Tog");
        }
        // Must be assigned before any logEvent or logScreen call, since those use the field
        // without a null check.
        m_FirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Crash collection defaults to on when the consent preference has never been saved.
        boolean consentCrashlytics = pref.getBoolean(GlobalConstants.PREF_KEY_CONSENT_CRASHLYTICS, true);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(consentCrashlytics);
        // Analytics consent: 1 enables collection, while 0, an absent value (default 0) or any
        // other number disables it.
        int analytics = pref.getInt(GlobalConstants.PREF_KEY_CONSENT_GOOGLE_ANALYTICS,0);

        Utils.log("Firebase analytics is " + analytics);
        if (analytics == 0) {
            m_FirebaseAnalytics.setAnalyticsCollectionEnabled(false);
        } else if (analytics == 1)  {
            m_FirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        } else  {
            m_FirebaseAnalytics.setAnalyticsCollectionEnabled(false);
        }
        initStations(getBaseContext());
    }

    /**
     * Linear scan of PickStation by UIC; returns the first match or null, whereas getStationName
     * returns an empty string when nothing matches.
     */
    public static Station getStationBySignature(String signature) {
        Station ret = null;
        for (Station it : PickStation) {
            if (it.UIC.equals(signature)) {
                ret = it;
                break;
            }
        }
        return ret;
    }

    public static String getStationName(String signatur) {
        String ret = "";
        for (Station it : PickStation) {
            if (it.UIC.equals(signatur)) {
                ret = it.Name;
                break;
            }
        }
        return ret;
    }
    private static boolean isNordic() {
        String lang = Locale.getDefault().getLanguage();
        // The language codes da, sv and nb select the Nordic station file; every other language
        // gets the English one.
        return (lang.equals("da") || lang.equals("sv") || lang.equals("nb"));
    }
    public static void initStations(Context context) {


        // Loads only while the catalogue is empty, so repeated calls do nothing.
        if (PickStation.size() == 0) {
            String content = "";
            if (isNordic()) {
                content = Utils.getRawFile(context, R.raw.stations21);
            } else {
                content = Utils.getRawFile(context,R.raw.stations21_en);
            }
            JSONArray jStations = null;
            // A JSON error stops parsing but keeps the stations read so far, and those are still
            // sorted by Station's natural order.
            try {
                jStations = new JSONArray(content);
                for (int i = 0; i < jStations.length(); i++) {
                    JSONObject jStation = jStations.getJSONObject(i);
                    Station it = new Station();
                    it.Longitude = jStation.getDouble("lng");
                    it.Latitude = jStation.getDouble("lat");
                    it.UIC = jStation.getString("uic");
                    it.Name = jStation.getString("name");
                    it.Country = jStation.getString("country");
                    PickStation.add(it);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Collections.sort(PickStation);
        }
    }
    private static FirebaseAnalytics m_FirebaseAnalytics;
    /**
     * Logs an event named by the category, with the action as its ACTION parameter.
     */
    public static void logEvent(String category, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("ACTION", action);
        m_FirebaseAnalytics.logEvent(category, bundle);
    }
    public static void logEvent(String category, String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("ACTION",action);
        bundle.putString("LABEL",label);
        m_FirebaseAnalytics.logEvent(category, bundle);
    }
    public static void logScreen(Activity activity, String title) {
        m_FirebaseAnalytics.setCurrentScreen(activity,title,null);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
       if (m_BillingListener != null) {
           m_BillingListener.onPurchasesUpdated(billingResult, purchases);
       }
    }
}

package storm.frandsen.pendler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import planner.PlannerServer;
import storm.frandsen.pendler.data.Station;

/**
 * Plays the system's part for the tests: the planner stand-in, started services, the main
 * looper, and the app's process-wide state, which outlives a test in the sandbox.
 */
public final class TestSupport {
    private static PlannerServer s_Server;

    /** Points the app at the planner stand-in, started once, and clears what a test left. */
    public static void reset() throws Exception {
        if (s_Server == null) {
            s_Server = PlannerServer.start(0, 91);
        }
        System.setProperty("pendler.server", "http://127.0.0.1:" + s_Server.port());
        PendlerPalApplication.clearStations();
        PendlerPalApplication.Stations = new ArrayList<>();
        PendlerPalApplication.TrainsWidget = new ArrayList<>();
        PendlerPalApplication.Feeds = new ArrayList<>();
        PendlerPalApplication.WidgetError = 0;
        PendlerPalApplication.CurrentBoardType = PendlerPalApplication.BOARD_TYPE_DEPARTURE;
        PendlerPalApplication.CurrentFeedType = 0;
        PendlerPalApplication.CurrentJourney = null;
        BillingClient.OWNED.clear();
        for (Station station : PendlerPalApplication.PickStation) {
            station.UseCurrentTime = true;
            station.Reload = 0;
            station.SelectedTrainId = null;
        }
    }

    /** Sends the app's requests to a port where nothing answers. */
    public static void serverDown() {
        System.setProperty("pendler.server", "http://127.0.0.1:9");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, letting worker threads finish their work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Lets the worker threads that a screen has started finish, without running the main looper. */
    public static void joinWorkers(Class<?> screen) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == screen) {
                thread.join(15000);
            }
        }
    }

    /** Runs each service start that the app has asked for, as the system would. */
    public static int runStartedServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Robolectric.buildService(PendlerService.class, intent).create().startCommand(0, ++count);
        }
        return count;
    }

    public static Station station(String name) {
        PendlerPalApplication.initStations(app());
        for (Station station : PendlerPalApplication.PickStation) {
            if (station.Name.equals(name)) {
                return station;
            }
        }
        throw new AssertionError("No station " + name);
    }

    public static void follow(String... names) {
        DataAccess dataAccess = new DataAccess(app());
        for (String name : names) {
            Station station = station(name);
            dataAccess.addStation(station.Name, station.UIC, station.Latitude, station.Longitude);
        }
    }

    /** A tap on a list row, as a user would make it. */
    public static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The text of a view and its visible children, as a user reads it. */
    public static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                text.append(((TextView) view).getText()).append(" ");
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    text.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return text.toString();
    }

    /** Each row of a list, drawn by its adapter. */
    public static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    public static int drawableId(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    public static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The component of the next activity that the app has started, as the system would see it. */
    public static String nextActivity() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    /** A user past the welcome, with the buy teaser shown today unless a date is stored already. */
    public static void returningUser() {
        prefs().putBoolean(app().getString(R.string.first_message), false);
        if (prefs().getString(GlobalConstants.PREF_KEY_SHOW_BUY_DIALOG, "").equals("")) {
            prefs().putString(GlobalConstants.PREF_KEY_SHOW_BUY_DIALOG, Utils.getCurrentDateNormal());
        }
    }

        public static UtilsSharedPreferences prefs() {
        return new UtilsSharedPreferences(app());
    }
}

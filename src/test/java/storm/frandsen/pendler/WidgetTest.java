/*
 * Robolectric tests that drive the home-screen widget as a launcher and the system would. place()
 * creates a widget for a provider class and runs that provider's onUpdate for the new id. tap()
 * clicks a button, runs the service the click started and waits for its broadcasts. The tests then
 * check the header text, which views are shown, the button drawables and the list rows that rows()
 * builds from WidgetService's factory. Every helper works on the widget placed last, whose id is
 * held in m_Id.
 */
package storm.frandsen.pendler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static storm.frandsen.pendler.TestSupport.app;
import static storm.frandsen.pendler.TestSupport.texts;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(PendlerTestRunner.class)
public class WidgetTest {
    private AppWidgetManager m_Manager;
    /**
     * Id of the widget placed last; each place() overwrites it, so widget() and header() only ever
     * read that widget.
     */
    private int m_Id;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        m_Manager = AppWidgetManager.getInstance(app());
        // The app also updates ids 0 and -1, which no widget has; the system ignores those.
        shadowOf(m_Manager).bindAppWidgetId(0, null);
        shadowOf(m_Manager).bindAppWidgetId(-1, null);
    }

    private View place(Class<? extends PendlerPalWidgetProvider> provider) {
        m_Id = shadowOf(m_Manager).createWidget(provider, R.layout.widget);
        // The provider's onUpdate is called by hand for just this id, so the view that place()
        // returns already holds the provider's content.
        shadowOf(m_Manager).getAppWidgetProviderFor(m_Id).onUpdate(app(), m_Manager, new int[] {m_Id});
        return widget();
    }

    private View widget() {
        return shadowOf(m_Manager).getViewFor(m_Id);
    }

    private String header() {
        return ((TextView) widget().findViewById(R.id.text_info)).getText().toString();
    }

    /** Taps a widget button and plays the system: runs the service, delivers its update broadcasts. */
    private void tap(int button) throws Exception {
        // Broadcasts are counted before the click, so the wait below only counts ones that follow
        // this tap.
        int sent = shadowOf(app()).getBroadcastIntents().size();
        widget().findViewById(button).performClick();
        // The click must start exactly one service, and the assertion fails on zero or on more.
        assertEquals(1, TestSupport.runStartedServices());
        // The wait needs at least two new broadcasts before the main looper is idled to deliver
        // them, so the widget's views are updated before the test reads them.
        TestSupport.waitFor(() -> shadowOf(app()).getBroadcastIntents().size() >= sent + 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows that the launcher's list would show, from the app's own factory. */
    private List<View> rows() {
        // A new service and factory are built on each call, and onCreate and onDataSetChanged run
        // before any row is read, so nothing carries over from an earlier rows() call.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent());
        factory.onCreate();
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each RemoteViews is applied into a throwaway FrameLayout parent so its texts and
            // images can be read like ordinary views.
            rows.add(factory.getViewAt(i).apply(app(), new FrameLayout(app())));
        }
        return rows;
    }

    private View rowWith(String text) {
        for (View row : rows()) {
            if (texts(row).contains(text)) {
                return row;
            }
        }
        // The helper also serves as an assertion: a missing text fails the test here.
        throw new AssertionError("No row with " + text);
    }

    @Test
    public void placedWidgetShowsTheFirstStationsDepartures() throws Exception {
        TestSupport.follow("Roskilde", "Næstved");
        place(PendlerPalWidgetProvider.class);
        assertEquals("Næstved", header());

        tap(R.id.image_refresh);
        // rows() rebuilds the list on each call, so every rows() below reads it again.
        assertEquals(20, rows().size());
        assertTrue(texts(rows().get(0)).matches("\\d\\d:\\d\\d Re København H Re \\d+ .*"));
        // The cancelled row must carry the failed on-time marker.
        assertEquals(R.drawable.marker_on_time_failed, TestSupport.drawableId(rowWith("Cancelled").findViewById(R.id.image_on_time)));
        rowWith("New time: ");
        rowWith("New track: 3");

        widget().findViewById(R.id.text_info).performClick();
        // A tap on the header opens FrontActivity.
        assertEquals(".activity.FrontActivity", TestSupport.nextActivity());
    }

    @Test
    public void withoutStationsTheEmptyViewOpensTheApp() {
        place(PendlerPalWidgetProvider.class);
        // With nothing followed, the header shows Pendler and the empty view is visible.
        assertEquals("Pendler", header());
        assertEquals(View.VISIBLE, widget().findViewById(R.id.empty_list_view).getVisibility());

        widget().findViewById(R.id.empty_list_view).performClick();
        assertEquals(".activity.FrontActivity", TestSupport.nextActivity());
    }

    @Test
    public void failedFetchShowsTheErrorView() throws Exception {
        TestSupport.follow("Næstved");
        place(PendlerPalWidgetProvider.class);
        // The server property is saved first because the second refresh needs it restored after
        // serverDown.
        String server = System.getProperty("pendler.server");
        TestSupport.serverDown();

        tap(R.id.image_refresh);
        assertEquals(View.VISIBLE, widget().findViewById(R.id.error_view).getVisibility());

        System.setProperty("pendler.server", server);
        tap(R.id.image_refresh);
        // A later successful refresh hides the error view again.
        assertEquals(View.GONE, widget().findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void eachWidgetsButtonsActOnThatWidget() {
        TestSupport.follow("Roskilde", "Næstved");
        View first = place(PendlerPalWidgetProvider.class);
        // Kept because the second place() overwrites m_Id.
        int firstId = m_Id;
        place(PendlerPalWidgetProvider.class);

        // The started services are not run here; getNextStartedService takes the intent that each
        // click started, and its WIDGET_ID extra must name the widget that was clicked.
        first.findViewById(R.id.image_next).performClick();
        assertEquals(firstId, shadowOf(app()).getNextStartedService().getIntExtra("WIDGET_ID", 0));
        widget().findViewById(R.id.image_next).performClick();
        assertEquals(m_Id, shadowOf(app()).getNextStartedService().getIntExtra("WIDGET_ID", 0));
    }

    @Test
    public void nextCyclesThroughTheFollowedStationsAndWraps() throws Exception {
        // The asserted order, Helsingør, Næstved, Roskilde, is alphabetical rather than the order
        // given to follow, and next wraps from Roskilde back to Helsingør.
        TestSupport.follow("Roskilde", "Helsingør", "Næstved");
        place(PendlerPalWidgetProvider.class);
        assertEquals("Helsingør", header());

        tap(R.id.image_next);
        assertEquals("Næstved", header());
        tap(R.id.image_next);
        assertEquals("Roskilde", header());
        tap(R.id.image_next);
        assertEquals("Helsingør", header());
    }

    @Test
    public void departureArrivalTogglesTheBoardAndItsButton() throws Exception {
        TestSupport.follow("Helsingør");
        place(PendlerPalWidgetProvider.class);
        assertEquals(R.drawable.button_departure, TestSupport.drawableId((ImageView) widget().findViewById(R.id.image_departure_arrival)));

        tap(R.id.image_departure_arrival);
        // One tap stores the arrival board type in the default preferences; -1 as the default
        // makes a missing key fail the check.
        assertEquals(PendlerPalApplication.BOARD_TYPE_ARRIVAL, PreferenceManager.getDefaultSharedPreferences(app())
                .getInt(GlobalConstants.PREF_KEY_WIDGET_DEPARTURE_ARRIVAL_TYPE, -1));
        assertEquals(R.drawable.button_arrival, TestSupport.drawableId((ImageView) widget().findViewById(R.id.image_departure_arrival)));
        assertTrue(texts(rows().get(0)).contains(" København H Re 1"));
    }

    @Test
    public void locationPicksTheNearestFollowedStationOnlyWithPermission() throws Exception {
        TestSupport.follow("Aalborg", "Helsingør", "Næstved");
        place(PendlerPalWidgetProviderLarge.class);
        assertEquals("Aalborg", header());
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The same spot goes to both the GPS and the network provider, so the result holds
        // whichever one the app reads.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location here = new Location(provider);
            // 55.24, 11.75 lies near Næstved, so with permission Næstved is the nearest of the
            // three followed stations.
            here.setLatitude(55.24);
            here.setLongitude(11.75);
            shadowOf(locations).simulateLocation(here);
        }

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(R.id.image_location);
        assertEquals("Næstved", header());

        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(R.id.image_location);
        // Without permission the header goes back to Aalborg, the station shown at placement.
        assertEquals("Aalborg", header());
    }
}

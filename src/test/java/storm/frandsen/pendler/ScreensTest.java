/*
 * Drives the app's screens in Robolectric as a user would: taps on views, list rows, side-menu
 * entries and map markers. Each result is checked through the intents the screen starts, the popup
 * or toast it shows, the stored preferences, or DataAccess. The open helper builds an activity
 * through setup and idles the main looper. The started helper consumes the next intent a screen
 * started, and popupMessage reads the popup only while it is visible. TestSupport.reset clears the
 * static app state and owned purchases before each test. Preferences and followed stations then
 * carry across every screen opened within one test.
 */
package storm.frandsen.pendler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static storm.frandsen.pendler.TestSupport.app;
import static storm.frandsen.pendler.TestSupport.drawableId;
import static storm.frandsen.pendler.TestSupport.prefs;
import static storm.frandsen.pendler.TestSupport.texts;
import static storm.frandsen.pendler.TestSupport.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import storm.frandsen.pendler.activity.AboutActivity;
import storm.frandsen.pendler.activity.AddStationActivity;
import storm.frandsen.pendler.activity.ConsentActivity;
import storm.frandsen.pendler.activity.FrontActivity;
import storm.frandsen.pendler.activity.JourneyActivity;
import storm.frandsen.pendler.activity.JourneyMapActivity;
import storm.frandsen.pendler.activity.PrivacyPolicyActivity;
import storm.frandsen.pendler.activity.SettingsActivity;
import storm.frandsen.pendler.activity.StationMapActivity;
import storm.frandsen.pendler.activity.StoreActivity;
import storm.frandsen.pendler.activity.TrainsActivity;
import storm.frandsen.pendler.data.Stop;
import storm.frandsen.pendler.data.Train;

@RunWith(PendlerTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * A null intent gives a plain launch. Idling afterwards lets work posted during create, start
     * and resume finish before the caller reads views.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent started(Activity from) {
        // Each call consumes the recorded intent, so a second call returns the next one or null.
        // Tests use null to show that a tap started nothing.
        return shadowOf(from).getNextStartedActivity();
    }

    private static String popupMessage(Activity activity) {
        // Gives null when the popup is hidden, so an equality check fails visibly if the popup
        // never appeared.
        return view(activity, R.id.view_popup).getVisibility() == View.VISIBLE ? ((TextView) view(activity, R.id.text_popup_message)).getText().toString() : null;
    }

    private static void menu(Activity activity, String entry) {
        ListView menu = view(activity, R.id.left_drawer);
        // Rows are drawn by the adapter rather than read from on-screen children, so entries
        // outside the visible area are still found.
        List<View> rows = TestSupport.rows(menu);
        for (int i = 0; i < rows.size(); i++) {
            // texts appends a space after every TextView, so the trim is needed for an exact
            // match.
            if (texts(rows.get(i)).trim().equals(entry)) {
                TestSupport.clickItem(menu, i);
                return;
            }
        }
        throw new AssertionError("No menu entry " + entry);
    }

    @Test
    public void firstRunGoesFromPolicyToConsentToFrontAndLaterStraightOn() {
        PrivacyPolicyActivity policy = open(PrivacyPolicyActivity.class, null);
        view(policy, R.id.button_ok).performClick();
        Intent consentIntent = started(policy);
        // On first run, OK both starts the consent screen and closes the policy screen.
        assertTrue(policy.isFinishing());

        ConsentActivity consent = open(ConsentActivity.class, consentIntent);
        view(consent, R.id.button_save).performClick();
        assertEquals(FrontActivity.class.getName(), started(consent).getComponent().getClassName());

        // Once consent has been saved, opening the policy screen again skips straight to the front
        // screen and finishes itself.
        PrivacyPolicyActivity again = open(PrivacyPolicyActivity.class, null);
        assertEquals(FrontActivity.class.getName(), started(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void consentSwitchesFlipAndAreStoredAndLocationAsksForThePermission() {
        ConsentActivity consent = open(ConsentActivity.class, null);
        // Analytics starts switched on; each tap on its row flips the switch image.
        assertEquals(R.drawable.switch_on, drawableId(view(consent, R.id.image_consent_analytics)));

        view(consent, R.id.layout_consent_analytics).performClick();
        // Crashlytics is flipped off too, which the stored false below depends on.
        view(consent, R.id.layout_consent_crashlytics).performClick();
        assertEquals(R.drawable.switch_off, drawableId(view(consent, R.id.image_consent_analytics)));
        view(consent, R.id.layout_consent_location).performClick();
        // Tapping the location row asks for ACCESS_FINE_LOCATION rather than storing a choice.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(consent).getLastRequestedPermission().requestedPermissions[0]);

        view(consent, R.id.button_save).performClick();
        // The default is 0, so reading 2 shows that save wrote a value for the switched-off
        // analytics choice.
        assertEquals(2, prefs().getInt(GlobalConstants.PREF_KEY_CONSENT_GOOGLE_ANALYTICS, 0));
        assertFalse(prefs().getBoolean(GlobalConstants.PREF_KEY_CONSENT_CRASHLYTICS, true));
        assertTrue(prefs().getBoolean(GlobalConstants.PREF_KEY_FIRST_CONSENT, false));
    }

    @Test
    public void settingsStoreTheChoicesAndOpenTheirScreens() {
        SettingsActivity settings = open(SettingsActivity.class, null);
        assertEquals("Version 9.2", ((TextView) view(settings, R.id.text_version)).getText().toString());

        // One tap both stores show-arrivals as true and swaps in the switch_on image.
        view(settings, R.id.layout_departure_arrival).performClick();
        assertTrue(prefs().getBoolean(GlobalConstants.PREF_KEY_SHOW_ARRIVALS, false));
        assertEquals(R.drawable.switch_on, drawableId(view(settings, R.id.image_departure_arrival)));

        view(settings, R.id.button_show_privacy_policy).performClick();
        // The policy screen gets the exact intent that settings started, so it behaves as it does
        // when opened from settings.
        PrivacyPolicyActivity policy = open(PrivacyPolicyActivity.class, started(settings));
        view(policy, R.id.button_ok).performClick();
        assertTrue(policy.isFinishing());
        // Opened from settings, OK only finishes and starts nothing, unlike the first-run path
        // above, which went on to consent.
        assertNull(started(policy));

        view(settings, R.id.button_change_consent).performClick();
        ConsentActivity consent = open(ConsentActivity.class, started(settings));
        view(consent, R.id.button_save).performClick();
        assertTrue(consent.isFinishing());
        // In the same way, saving consent when opened from settings closes the screen instead of
        // going on to the front screen.
        assertNull(started(consent));

        view(settings, R.id.button_about).performClick();
        AboutActivity about = open(AboutActivity.class, started(settings));
        assertEquals("About", ((TextView) view(about, R.id.text_header)).getText().toString());
        view(about, R.id.button_ok).performClick();
        assertTrue(about.isFinishing());

        // Choosing night stores THEME_NIGHT, finishes settings and starts a new settings screen.
        // That new screen is opened below to check the dark switch image and text color.
        view(settings, R.id.button_theme_night).performClick();
        assertEquals(GlobalConstants.THEME_NIGHT, prefs().getInt(GlobalConstants.PREF_KEY_SETTINGS_THEME, 0));
        assertTrue(settings.isFinishing());
        SettingsActivity night = open(SettingsActivity.class, started(settings));
        assertEquals(R.drawable.switch_dark_on, drawableId(view(night, R.id.image_departure_arrival)));
        assertEquals(night.getResources().getColor(R.color.colorTextDark), ((TextView) view(night, R.id.text_header)).getCurrentTextColor());
    }

    @Test
    public void storeShowsThePriceAndNeitherBuyingNorAWrongCodeGivesPremium() throws Exception {
        StoreActivity store = open(StoreActivity.class, null);
        TextView price = view(store, R.id.text_price_info);
        // The price arrives from a worker thread, so waitFor keeps idling the looper for up to 15
        // seconds until text appears.
        TestSupport.waitFor(() -> price.getText().length() > 0);
        assertTrue(price.getText().toString().contains("15.00 DKK"));

        view(store, R.id.button_remove_ads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The buy tap shows the failed-purchase popup after the looper runs, and no premium flag
        // is set.
        assertEquals(store.getString(R.string.text_failed_purchase), popupMessage(store));

        // Both a wrong code and an empty code must give the bad-redeem toast. Resetting first
        // makes sure the latest toast came from this attempt.
        for (String code : new String[] {"WRONG123", ""}) {
            ShadowToast.reset();
            ((EditText) view(store, R.id.edit_redeem)).setText(code);
            view(store, R.id.button_redeem).performClick();
            assertEquals(store.getString(R.string.text_bad_redeem), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(prefs().getBoolean(GlobalConstants.PREF_KEY_NO_ADS, false));
        assertFalse(prefs().getBoolean(GlobalConstants.PREF_KEY_REDEEM, false));
    }

    @Test
    public void addStationSearchesFollowsLimitsAndAsksBeforeDeleting() {
        AddStationActivity add = open(AddStationActivity.class, null);
        ListView list = view(add, R.id.list_stations);
        ((EditText) view(add, R.id.edit_search)).setText("KØ");
        assertEquals(3, list.getAdapter().getCount());
        for (View row : TestSupport.rows(list)) {
            assertTrue(texts(row).toLowerCase().startsWith("kø"));
        }

        TestSupport.clickItem(list, 0);
        assertEquals(add.getString(R.string.text_add_station_ok), ShadowToast.getTextOfLatestToast());
        // The followed station appears in the side menu. The trailing space comes from texts.
        assertTrue(TestSupport.rows(view(add, R.id.left_drawer)).stream().anyMatch(row -> texts(row).equals("København H ")));

        // Followed straight through DataAccess, these bring the total to three. Tapping an "Aal"
        // station then shows the premium popup instead of adding a fourth.
        TestSupport.follow("Odense", "Roskilde");
        ((EditText) view(add, R.id.edit_search)).setText("Aal");
        TestSupport.clickItem(list, 0);
        assertEquals(add.getString(R.string.text_feature_requires_premium_stations), popupMessage(add));

        ((EditText) view(add, R.id.edit_search)).setText("Kø");
        TestSupport.clickItem(list, 0);
        assertEquals("Delete station København H", popupMessage(add));
        view(add, R.id.button_popup_yes).performClick();
        assertEquals(2, new DataAccess(add).getStations().size());
    }

    private static GoogleMap map(Activity activity) {
        // The one-element array lets the callback hand the map out. It stays null if the callback
        // has not run by the time the looper is idle.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static Marker marker(GoogleMap map, String title) {
        // get throws NoSuchElementException when no marker has that title.
        return map.getMarkers().stream().filter(marker -> marker.getTitle().equals(title)).findFirst().get();
    }

    @Test
    public void stationMapMarksFollowedStationsAndAddsOrDeletesOnATap() {
        TestSupport.follow("Odense");
        StationMapActivity screen = open(StationMapActivity.class, null);
        GoogleMap map = map(screen);
        // The all-stations view shows 42 markers: followed stations in green, the rest in red.
        assertEquals(42, map.getMarkers().size());
        assertEquals(R.drawable.marker_green, marker(map, "Odense").getIcon().resourceId);
        assertEquals(R.drawable.marker_red, marker(map, "Aalborg").getIcon().resourceId);

        // The "my" view keeps only the single followed station; the all view is restored for the
        // taps below.
        view(screen, R.id.text_type_my).performClick();
        assertEquals(1, map.getMarkers().size());
        view(screen, R.id.text_type_all).performClick();

        // Tapping an unfollowed marker asks to add it. After yes, the same marker turns green.
        map.click(marker(map, "Aalborg"));
        assertEquals("Add station Aalborg", popupMessage(screen));
        view(screen, R.id.button_popup_yes).performClick();
        assertEquals(R.drawable.marker_green, marker(map, "Aalborg").getIcon().resourceId);

        map.click(marker(map, "Odense"));
        assertEquals("Delete station Odense", popupMessage(screen));
        // Odense and Aalborg were followed; deleting Odense leaves 1.
        view(screen, R.id.button_popup_yes).performClick();
        assertEquals(1, new DataAccess(screen).getStations().size());

        // A station kept under a name that the station list no longer has.
        new DataAccess(screen).addStation("Aarhus", "8600053", 56.1504, 10.2045);
        view(screen, R.id.text_type_my).performClick();
        // The marker is still drawn in the "my" view, and a tap on it offers deletion.
        map.click(marker(map, "Aarhus"));
        assertEquals("Delete station Aarhus", popupMessage(screen));
    }

    @Test
    public void journeyMapNumbersTheStopsJoinsThemAndShowsAStopOnATap() throws Exception {
        // The first train from a live departure board gives real stops, so the checks below cannot
        // assume fixed times.
        Train train = new WebAccess(app()).getBoard("8600821", PendlerPalApplication.BOARD_TYPE_DEPARTURE, 0).get(0);
        PendlerPalApplication.addJourney(train);
        JourneyActivity journey = open(JourneyActivity.class, null);
        // Stops load off the main thread; the test waits until all 6 have arrived, then the
        // header's right image starts the map screen.
        TestSupport.waitFor(() -> ((ListView) view(journey, R.id.list_stop)).getAdapter().getCount() == 6);
        journey.getHeader().getRightImage().performClick();

        JourneyMapActivity screen = open(JourneyMapActivity.class, started(journey));
        GoogleMap map = map(screen);
        assertEquals(6, map.getMarkers().size());
        // 6 stops joined in order give 5 polylines, one per neighbouring pair.
        assertEquals(5, map.getPolylines().size());
        // Stop markers carry a drawn bitmap as their icon, not a resource id.
        assertNotNull(map.getMarkers().get(0).getIcon().bitmap);
        Stop first = null;
        // The camera should open on the first stop that is not yet past. If every stop is past,
        // the test expects the fixed latitude instead.
        for (Stop stop : train.Journey.Stops) {
            if (first == null && !stop.isInThePast()) {
                first = stop;
            }
        }
        double expected = first == null ? 55.789466 : first.Latitude;
        assertEquals(expected, map.getCameraPosition().target.latitude, 1e-6);

        Marker stop = map.getMarkers().get(2);
        map.click(stop);
        assertTrue(stop.isInfoWindowShown());
        assertEquals("Roskilde", ((TextView) view(screen, R.id.text_title)).getText().toString());
        // The info text holds exactly three lines, each ending in a newline: track, arrival and
        // departure.
        assertTrue(((TextView) view(screen, R.id.text_info)).getText().toString().matches("Track \\d\nArrival \\d\\d:\\d\\d\nDeparture \\d\\d:\\d\\d\n"));
        // The tap also moves the camera to the tapped stop.
        assertEquals(stop.getPosition().latitude, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void followedTrainsNeedPremiumAndCanBeOpenedAndUnfollowed() throws Exception {
        Train train = new WebAccess(app()).getBoard("8600821", PendlerPalApplication.BOARD_TYPE_DEPARTURE, 0).get(0);
        new DataAccess(app()).addTrain(train);
        AboutActivity unpaid = open(AboutActivity.class, null);
        menu(unpaid, "Edit trains");
        // With no purchase, the menu entry shows the premium popup instead of opening the trains
        // screen.
        assertEquals(unpaid.getString(R.string.text_feature_requires_premium_trains), popupMessage(unpaid));

        BillingClient.OWNED.add(new Purchase("dk.pendlerpal.noads", "token"));
        // A new screen is opened after the purchase is added, so the purchase is seen when that
        // screen is built.
        AboutActivity paid = open(AboutActivity.class, null);
        menu(paid, "Edit trains");
        TrainsActivity trains = open(TrainsActivity.class, started(paid));
        ListView list = view(trains, R.id.list_trains);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        // A row drawn by the adapter is clicked directly, so the header and delete listeners on
        // that row are the ones tested.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row).startsWith(train.Time + " - " + train.Name + " -> København H - "));

        row.findViewById(R.id.text_train_header).performClick();
        assertEquals(JourneyActivity.class.getName(), started(trains).getComponent().getClassName());
        // Deleting asks first. Yes empties both the list and the stored trains.
        row.findViewById(R.id.image_delete).performClick();
        view(trains, R.id.button_popup_yes).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new DataAccess(trains).getTrains().size());
    }

    @Test
    public void followedTrainsListStaysWholeWhileItReloads() throws Exception {
        List<Train> board = new WebAccess(app()).getBoard("8600821", PendlerPalApplication.BOARD_TYPE_DEPARTURE, 0);
        new DataAccess(app()).addTrain(board.get(0));
        new DataAccess(app()).addTrain(board.get(1));
        // The controller is kept so the lifecycle can be driven again below.
        ActivityController<TrainsActivity> screen = Robolectric.buildActivity(TrainsActivity.class).setup();
        ListView list = view(screen.get(), R.id.list_trains);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        new DataAccess(app()).deleteTrain(board.get(0).JourneyUrl);
        // Pausing and resuming makes the screen reload after one train was removed from storage.
        screen.pause().resume();
        TestSupport.joinWorkers(TrainsActivity.class);
        // The workers have finished but the looper has not run. The list must still agree with its
        // adapter's count, so the reload has not changed what the adapter reports ahead of the
        // list.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Only once the main looper runs does the list show the single train left.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void sideMenuEntriesOpenTheirScreensAndShareOffersItsThreeWays() {
        // Following Odense adds a menu entry that opens BoardActivity. returningUser keeps the
        // welcome and the buy teaser out of the way.
        TestSupport.follow("Odense");
        TestSupport.returningUser();
        FrontActivity front = open(FrontActivity.class, null);
        shadowOf(app()).clearStartedServices();

        // Each pair holds a menu label and the activity it should start. Trains and S-trains both
        // open FeedListActivity.
        String[][] entries = {{"Store", "StoreActivity"}, {"Settings", "SettingsActivity"}, {"Add station", "AddStationActivity"},
                {"Odense", "BoardActivity"}, {"Trains", "FeedListActivity"}, {"S-trains", "FeedListActivity"}};
        for (String[] entry : entries) {
            menu(front, entry[0]);
            // The label is used as the assertion message, so a failure names the entry.
            assertEquals(entry[0], "storm.frandsen.pendler.activity." + entry[1], started(front).getComponent().getClassName());
        }
        // Reset set CurrentFeedType to 0; after the S-trains entry, the last one tapped, it is 1.
        assertEquals(1, PendlerPalApplication.CurrentFeedType);
        // Home on the front screen starts nothing.
        menu(front, "Home");
        assertNull(started(front));

        // The share choices are opened again before each button.
        front.getHeader().getRightImage().performClick();
        view(front, R.id.button_twitter).performClick();
        assertEquals("https://twitter.com/example_account", started(front).getDataString());
        front.getHeader().getRightImage().performClick();
        view(front, R.id.button_google).performClick();
        assertEquals("market://details?id=storm.frandsen.pendler", started(front).getDataString());
        front.getHeader().getRightImage().performClick();
        view(front, R.id.button_store).performClick();
        assertEquals(StoreActivity.class.getName(), started(front).getComponent().getClassName());
    }
}

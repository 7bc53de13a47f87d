/*
 * Tests FrontActivity, the screen that lists followed stations. Each test follows stations, builds
 * the activity, runs the services it started and reads the list once it has the expected number of
 * rows and the progress bar is gone. The checks cover each station's row, the type-filter chips,
 * the departure/arrival toggle, the error and empty layouts, and the popup picked at start:
 * welcome on first launch, the buy teaser on a fourteen-day cycle, the limit question for more
 * than three stations and the update notice when the server reports a newer version.
 */
package storm.frandsen.pendler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static storm.frandsen.pendler.TestSupport.prefs;
import static storm.frandsen.pendler.TestSupport.texts;
import static storm.frandsen.pendler.TestSupport.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import planner.PlannerServer;
import storm.frandsen.pendler.activity.FrontActivity;

@RunWith(PendlerTestRunner.class)
public class FrontTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** The front screen of a returning user, with no dialog due. */
    private FrontActivity open() {
        TestSupport.returningUser();
        return Robolectric.buildActivity(FrontActivity.class).setup().get();
    }

    /**
     * Loading runs through the started services, so they are run first; the wait needs both the
     * row count and the hidden progress bar, so rows are never read in the middle of a load.
     */
    private List<View> loadedRows(FrontActivity front, int count) throws Exception {
        TestSupport.runStartedServices();
        ListView list = view(front, R.id.list_stations);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == count && view(front, R.id.progress_bar).getVisibility() == View.GONE);
        return TestSupport.rows(list);
    }

    /**
     * Chips are laid out as rows of text views inside the train-type view, so both levels are
     * searched for the label; an absent chip fails the test.
     */
    private TextView chip(FrontActivity front, String type) {
        ViewGroup chips = view(front, R.id.train_type_view);
        for (int line = 0; line < chips.getChildCount(); line++) {
            ViewGroup row = (ViewGroup) chips.getChildAt(line);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (((TextView) row.getChildAt(i)).getText().toString().equals(type)) {
                    return (TextView) row.getChildAt(i);
                }
            }
        }
        throw new AssertionError("No chip " + type);
    }

    /**
     * Returns null when the popup is hidden, so a test can assert that no dialog is due.
     */
    private String popupMessage(FrontActivity front) {
        View popup = view(front, R.id.view_popup);
        return popup.getVisibility() == View.VISIBLE ? ((TextView) view(front, R.id.text_popup_message)).getText().toString() : null;
    }

    @Test
    public void frontShowsEachFollowedStationWithItsChanges() throws Exception {
        TestSupport.follow("Næstved", "Helsingør", "Roskilde");
        FrontActivity front = open();
        List<View> rows = loadedRows(front, 3);

        // Helsingør comes first although it was followed second, so the rows do not follow the
        // order in which stations were followed.
        assertEquals("Helsingør ", texts(rows.get(0)));
        assertEquals(R.drawable.marker_on_time_ok, TestSupport.drawableId(rows.get(0).findViewById(R.id.image_on_time)));
        assertTrue(texts(rows.get(1)).startsWith("Næstved "));
        assertTrue(texts(rows.get(1)).contains(" - Cancelled"));
        // " - +- " would match a row whose track slot is empty between two dashes, which is what a
        // delayed train that lost its track would show.
        assertFalse("a delayed train keeps its track", texts(rows.get(1)).matches(".* - +- .*"));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.image_on_time).getVisibility());

        ListView list = view(front, R.id.list_stations);
        // Row 1 is rendered into the view of the on-time row 0; the reused view must not keep the
        // old content description.
        assertNull("a reused on-time row no longer says no delays", list.getAdapter().getView(1, rows.get(0), list).getContentDescription());
    }

    @Test
    public void typeChipsToggleTheFiltersButKeepTheLastOne() throws Exception {
        TestSupport.follow("Roskilde");
        FrontActivity front = open();
        loadedRows(front, 1);

        // Clicking a chip removes its filter at once; after the reload that follows, the chip is
        // drawn in the switch-off colour.
        chip(front, "IC").performClick();
        assertFalse(new DataAccess(front).getFilters().contains("IC"));
        loadedRows(front, 1);
        assertEquals(front.getResources().getColor(R.color.textColorSwitchOff), chip(front, "IC").getCurrentTextColor());

        // Filters are removed straight through DataAccess so that Re is the only one left before
        // its chip is clicked.
        for (String filter : new DataAccess(front).getFilters()) {
            if (!filter.equals("Re")) {
                new DataAccess(front).removeFilter(filter);
            }
        }
        // Turning off the last filter is refused with a toast, and the filter list keeps its
        // single entry.
        chip(front, "Re").performClick();
        assertEquals("You must have one train type selected", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new DataAccess(front).getFilters().size());
    }

    @Test
    public void boardTypeToggleReloadsAsArrivals() throws Exception {
        TestSupport.follow("Helsingør");
        FrontActivity front = open();
        loadedRows(front, 1);

        view(front, R.id.text_departure_arrival).performClick();
        loadedRows(front, 1);
        assertEquals("Arrivals", ((TextView) view(front, R.id.text_departure_arrival)).getText().toString());
        // In arrival mode the first train of the first station carries its origin.
        assertEquals("København H", PendlerPalApplication.Stations.get(0).Trains.get(0).Origin);
    }

    @Test
    public void failingPlannerShowsTheErrorLayout() throws Exception {
        TestSupport.follow("Helsingør");
        // The server is taken down before the screen opens, so the very first load fails.
        TestSupport.serverDown();
        FrontActivity front = open();
        TestSupport.runStartedServices();

        TestSupport.waitFor(() -> view(front, R.id.layout_error).getVisibility() == View.VISIBLE);
        // The empty layout stays hidden while the error layout shows, so a failed load is not
        // taken for a list without stations.
        assertEquals(View.GONE, view(front, R.id.layout_empty).getVisibility());
    }

    @Test
    public void withoutStationsTheEmptyLayoutOpensAddStation() throws Exception {
        FrontActivity front = open();
        loadedRows(front, 0);

        assertEquals(View.VISIBLE, view(front, R.id.layout_empty).getVisibility());
        view(front, R.id.layout_empty).performClick();
        assertEquals(".activity.AddStationActivity", TestSupport.nextActivity());
    }

    @Test
    public void firstLaunchWelcomesAndOkGoesOnLoading() throws Exception {
        // Without the returning-user setup this is a first launch: the welcome popup shows and one
        // service has been started.
        FrontActivity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
        assertEquals(front.getString(R.string.text_welcome), popupMessage(front));
        assertEquals(1, TestSupport.runStartedServices());

        // OK on the welcome moves on to the buy teaser, marks the first message as seen and starts
        // a second load.
        view(front, R.id.button_popup_ok).performClick();
        assertEquals(front.getString(R.string.text_buy_teaser), popupMessage(front));
        assertFalse(prefs().getBoolean(front.getString(R.string.first_message), true));
        assertEquals(2, TestSupport.runStartedServices());
    }

    /**
     * Uses the dd-MM-yyyy pattern of getCurrentDateNormal, so the stored value matches what the
     * app itself writes.
     */
    private String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(calendar.getTime());
    }

    @Test
    public void buyTeaserShowsOnTheFirstLoadAndAgainAfterFourteenDays() {
        // With the welcome already seen, the first load shows the teaser and stores today's date
        // as the last time it was shown.
        prefs().putBoolean(TestSupport.app().getString(R.string.first_message), false);
        FrontActivity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
        assertEquals(front.getString(R.string.text_buy_teaser), popupMessage(front));
        assertEquals(Utils.getCurrentDateNormal(), prefs().getString(GlobalConstants.PREF_KEY_SHOW_BUY_DIALOG, ""));

        // Thirteen days ago is inside the fourteen-day gap, so no popup; fifteen days ago is past
        // it, so the teaser shows again.
        prefs().putString(GlobalConstants.PREF_KEY_SHOW_BUY_DIALOG, daysAgo(13));
        assertEquals(null, popupMessage(open()));
        prefs().putString(GlobalConstants.PREF_KEY_SHOW_BUY_DIALOG, daysAgo(15));
        assertEquals(front.getString(R.string.text_buy_teaser), popupMessage(open()));
    }

    @Test
    public void moreThanThreeFreeStationsAskToLimitAndLimitKeepsTwo() {
        // Four stations are more than the three a free user may follow, so the limit question
        // shows; choosing Limit keeps two.
        TestSupport.follow("Næstved", "Helsingør", "Roskilde", "Odense");
        FrontActivity front = open();
        assertEquals(front.getString(R.string.text_need_to_limit_or_upgrade), popupMessage(front));

        TextView limit = view(front, R.id.button_popup_no);
        assertEquals("Limit", limit.getText().toString());
        limit.performClick();
        assertEquals(2, new DataAccess(front).getStations().size());
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
        // A local receiver records the version-check broadcast; against the usual test server the
        // check ends with CHECK_VERSION_OK and no popup.
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("storm.frandsen.pendler.CHECK_VERSION_OK");
        LocalBroadcastManager.getInstance(TestSupport.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        FrontActivity current = open();
        TestSupport.runStartedServices();
        TestSupport.waitFor(() -> results.size() == 1);
        assertEquals(null, popupMessage(current));

        // A second planner server on a free port is started, which this test treats as newer; the
        // app is pointed at it before the next screen opens.
        PlannerServer newer = PlannerServer.start(0, 92);
        try {
            System.setProperty("pendler.server", "http://127.0.0.1:" + newer.port());
            FrontActivity front = open();
            TestSupport.runStartedServices();
            TestSupport.waitFor(() -> popupMessage(front) != null);
            assertEquals(front.getString(R.string.text_update_info), popupMessage(front));
            assertEquals(View.VISIBLE, view(front, R.id.button_update).getVisibility());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            newer.stop();
        }
    }
}

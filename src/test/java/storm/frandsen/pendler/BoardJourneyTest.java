/*
 * Drives the board and journey screens against the planner address held in the pendler.server
 * property. Each board test adds a station, builds BoardActivity, goes on once the list has rows
 * and matches rows by their joined text. Tapping a train row starts JourneyActivity, which is
 * built from that intent and read once six stops are listed. Two further checks cover a Stop's
 * on-time marker and WebAccess sending a request body to a local echo server.
 */
package storm.frandsen.pendler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static storm.frandsen.pendler.TestSupport.texts;
import static storm.frandsen.pendler.TestSupport.view;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import storm.frandsen.pendler.activity.BoardActivity;
import storm.frandsen.pendler.activity.JourneyActivity;
import storm.frandsen.pendler.data.Station;
import storm.frandsen.pendler.data.Stop;
import storm.frandsen.pendler.data.Train;

@RunWith(PendlerTestRunner.class)
public class BoardJourneyTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * The station is added to PendlerPalApplication before the activity is built, and the method
     * returns only once the adapter holds at least one row, so callers always read a loaded list.
     */
    private ListView openBoard(Station station) throws Exception {
        PendlerPalApplication.addStation(station);
        BoardActivity board = Robolectric.buildActivity(BoardActivity.class).setup().get();
        ListView list = view(board, R.id.list_afgange);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Returns the index of the first row whose text contains the given text, and fails the test
     * rather than returning -1, so a missing case shows up as a named error.
     */
    private int find(ListView list, String text) {
        List<View> rows = TestSupport.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (texts(rows.get(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("No row with " + text);
    }

    @Test
    public void boardShowsDeparturesWithTheirDelaysTracksAndCancellations() throws Exception {
        ListView list = openBoard(TestSupport.station("Næstved"));
        List<View> rows = TestSupport.rows(list);

        // Time and train number are left open in the pattern because they depend on the current
        // time; only the shape of a regional train to København H with a one-digit track is fixed.
        assertTrue(texts(rows.get(0)).matches("\\d\\d:\\d\\d Re København H Re \\d+ .*[Tt]rack: \\d .*"));
        int cancelled = find(list, "Cancelled");
        assertEquals(R.drawable.marker_on_time_failed, TestSupport.drawableId(rows.get(cancelled).findViewById(R.id.image_on_time)));
        assertTrue(texts(rows.get(find(list, "New time: "))).contains("New time: "));
        find(list, "New track: 3");
        assertEquals("Show later trains ", texts(rows.get(rows.size() - 1)));
    }

    @Test
    public void arrivalsShowWhereTheTrainsComeFrom() throws Exception {
        // CurrentBoardType is static and is set before the board is built, so the activity loads
        // arrivals instead of departures.
        PendlerPalApplication.CurrentBoardType = PendlerPalApplication.BOARD_TYPE_ARRIVAL;
        ListView list = openBoard(TestSupport.station("Helsingør"));

        assertEquals("Arrivals", ((TextView) view((BoardActivity) list.getContext(), R.id.text_departure_arrival)).getText().toString());
        assertTrue(texts(TestSupport.rows(list).get(0)).contains("København H Re 1"));
    }

    @Test
    public void loadMoreAddsTheNextPage() throws Exception {
        ListView list = openBoard(TestSupport.station("Helsingør"));
        int first = list.getAdapter().getCount();
        // The last row is the "Show later trains" entry, so count - 2 is the last train and count
        // - 1 is the row that loads more.
        Train lastTrain = (Train) list.getAdapter().getItem(first - 2);

        TestSupport.clickItem(list, first - 1);
        // More than ten extra rows shows that a whole next page arrived, not just a stray row.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > first + 10);
        Train newLast = (Train) list.getAdapter().getItem(list.getAdapter().getCount() - 2);
        // Date and time are compared as parsed calendars, not as text, so a page that runs past
        // midnight still orders correctly: 23:50 on one day is before 00:10 on the next, although
        // "00:10" sorts first as a string.
        assertTrue(Utils.parseDateTimeToCalendar(newLast.Date + " " + newLast.Time).after(Utils.parseDateTimeToCalendar(lastTrain.Date + " " + lastTrain.Time)));
    }

    @Test
    public void boardAcrossMidnightShowsADateRowAndReusesItsView() throws Exception {
        Station station = TestSupport.station("Næstved");
        // A fixed start at 22:00 today makes the board run past midnight, so a Date row is placed
        // between the two days.
        station.UseCurrentTime = false;
        station.Date = Utils.getCurrentDate();
        station.Time = "22:00";
        ListView list = openBoard(station);

        int date = 0;
        // Walks to the first Date row; the loop has no bound of its own, so the test depends on
        // the board crossing midnight.
        while (((Train) list.getAdapter().getItem(date)).AdapterType != AdapterTypeEnum.Date) {
            date++;
        }
        View dateRow = list.getAdapter().getView(date, null, list);
        assertTrue(texts(dateRow).matches("\\d\\d/\\d\\d/\\d{4} "));
        // The date row is handed back as the view to reuse for the next train row; the result must
        // still be a train row with its time field.
        View trainRow = list.getAdapter().getView(date + 1, dateRow, list);
        assertNotNull(trainRow.findViewById(R.id.text_train_time));
    }

    @Test
    public void aTrainCanBeOpenedWhileTheBoardReloads() throws Exception {
        ListView list = openBoard(TestSupport.station("Næstved"));
        // A loopback socket on a free port with a backlog of one accepts the app's connection but
        // never answers, so a request sent there stays pending.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("pendler.server", "http://127.0.0.1:" + slow.getLocalPort());
            ((BoardActivity) list.getContext()).loadData(false);
            // accept returns once the reload has connected, so the tap below happens while the
            // reload is still waiting for a reply.
            try (Socket reload = slow.accept()) {
                TestSupport.clickItem(list, 0);
                assertEquals(".activity.JourneyActivity", TestSupport.nextActivity());
            }
        }
        // Leaving the try blocks closes both sockets, which ends the pending reload;
        // BoardActivity's workers are then joined so none outlives the test.
        TestSupport.joinWorkers(BoardActivity.class);
    }

    /**
     * Opens the Næstved board, taps the first row containing the text and builds JourneyActivity
     * from the intent that tap started; it returns once the six stops of the route to København H
     * are listed.
     */
    private JourneyActivity openJourney(String text) throws Exception {
        ListView list = openBoard(TestSupport.station("Næstved"));
        TestSupport.clickItem(list, find(list, text));
        Intent intent = shadowOf(TestSupport.app()).getNextStartedActivity();
        JourneyActivity journey = Robolectric.buildActivity(JourneyActivity.class, intent).setup().get();
        ListView stops = view(journey, R.id.list_stop);
        TestSupport.waitFor(() -> stops.getAdapter().getCount() == 6);
        return journey;
    }

    @Test
    public void cancelledJourneyListsItsStopsAndShowsCancelled() throws Exception {
        JourneyActivity journey = openJourney("Cancelled");
        List<View> stops = TestSupport.rows(view(journey, R.id.list_stop));

        assertTrue(texts(stops.get(0)).startsWith("Næstved Re "));
        assertTrue(texts(stops.get(5)).startsWith("København H Re "));
        assertEquals(View.VISIBLE, view(journey, R.id.text_cancel).getVisibility());
        assertEquals("Retning: København H", ((TextView) view(journey, R.id.text_journey_note)).getText().toString());
        // The fourth stop carries the failed marker, as the cancelled train does not reach it.
        assertEquals(R.drawable.marker_on_time_failed, TestSupport.drawableId(stops.get(3).findViewById(R.id.image_on_time)));
    }

    @Test
    public void delayedJourneyShowsTheNewTimes() throws Exception {
        JourneyActivity journey = openJourney("New time: ");
        List<View> stops = TestSupport.rows(view(journey, R.id.list_stop));

        assertTrue(texts(stops.get(0)).contains("New departure"));
        assertTrue(texts(stops.get(3)).contains("New arrival"));
        assertEquals(View.GONE, view(journey, R.id.text_cancel).getVisibility());
    }

    @Test
    public void aStopWhoseRealtimeIsItsScheduledTimeIsOnTime() {
        // A stop whose realtime date and time equal its scheduled ones counts as on time and gets
        // the OK marker.
        Stop stop = new Stop();
        stop.DepartureDate = stop.RTDepartureDate = Utils.getCurrentDate();
        stop.DepartureTime = stop.RTDepartureTime = "10:00";
        assertEquals(R.drawable.marker_on_time_ok, stop.getOnTimeIndicator(false, 0));
    }

    @Test
    public void postsSendTheirBody() throws Exception {
        // Port 0 gives a free port on loopback; the handler writes back exactly the bytes it
        // received, with the body length as the response length.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        try {
            String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
            WebAccess web = new WebAccess(TestSupport.app());
            // Each call must return the body it sent, which shows that both request and post put
            // their body on the wire.
            assertEquals("<Request/>", web.request(url, "<Request/>"));
            assertEquals("a=1", web.post(url, "a=1", "application/x-www-form-urlencoded", null));
        } finally {
            echo.stop(0);
        }
    }
}

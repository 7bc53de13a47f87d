/*
 * Tests the traffic-feed list and its detail screen. setUp builds FeedListActivity and goes on
 * once its first rows are in, so each test starts from the loaded default tab. The tests check
 * which items each tab lists, that a slow load started for one tab does not overwrite the tab
 * switched to afterwards, and that tapping an item passes its position as POS to FeedActivity,
 * which shows its title and text.
 */
package storm.frandsen.pendler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static storm.frandsen.pendler.TestSupport.texts;
import static storm.frandsen.pendler.TestSupport.view;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import storm.frandsen.pendler.activity.FeedActivity;
import storm.frandsen.pendler.activity.FeedListActivity;

@RunWith(PendlerTestRunner.class)
public class FeedTest {
    private FeedListActivity m_Activity;
    private ListView m_List;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        m_Activity = Robolectric.buildActivity(FeedListActivity.class).setup().get();
        m_List = view(m_Activity, R.id.list_afgange);
        TestSupport.waitFor(() -> m_List.getAdapter().getCount() > 0);
    }

    @Test
    public void eachTabListsOnlyItsSendersItemsThatAreValidNow() throws Exception {
        List<View> rows = TestSupport.rows(m_List);
        // The default tab lists two items; the feed's dates appear turned into dd.MM.yyyy HH:mm
        // form.
        assertEquals(2, rows.size());
        assertTrue(texts(rows.get(0)).matches("Track work between Odense and Middelfart From \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d To \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d "));
        assertTrue(texts(rows.get(1)).matches("Signal fault at Roskilde From .* - "));

        view(m_Activity, R.id.text_type_s_train).performClick();
        TestSupport.waitFor(() -> m_List.getAdapter().getCount() == 1);
        assertTrue(texts(TestSupport.rows(m_List).get(0)).startsWith("Line C every 20 minutes From "));
    }

    @Test
    public void aSlowerLoadForTheOtherTabLeavesThisTabsItems() throws Exception {
        // The planner address is saved so it can be put back once the regional tab's request is
        // stuck on the silent socket.
        String planner = System.getProperty("pendler.server");
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("pendler.server", "http://127.0.0.1:" + slow.getLocalPort());
            view(m_Activity, R.id.text_type_regional).performClick();
            try (Socket regional = slow.accept()) {
                // With the real address restored, only the S-train tab's load can complete, and
                // its single item must be listed.
                System.setProperty("pendler.server", planner);
                view(m_Activity, R.id.text_type_s_train).performClick();
                TestSupport.waitFor(() -> m_List.getAdapter().getCount() == 1);
            }
        }
        // Joining the workers and idling the main looper lets the stuck regional load finish and
        // deliver whatever it delivers; the count staying at one shows that it did not replace the
        // S-train items.
        TestSupport.joinWorkers(FeedListActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, m_List.getAdapter().getCount());
    }

    @Test
    public void tapOpensTheItemWithItsText() {
        TestSupport.clickItem(m_List, 1);
        Intent intent = shadowOf(m_Activity).getNextStartedActivity();
        // The tapped row's position travels as the POS extra, and FeedActivity uses it to show
        // that item's title and text.
        assertEquals(1, intent.getIntExtra("POS", -1));

        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
        String page = shadowOf((WebView) view(feed, R.id.info)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Delays through Roskilde"));
        assertTrue(page.contains("A signal fault at Roskilde gives delays of up to 15 minutes. Expect changes."));
    }
}

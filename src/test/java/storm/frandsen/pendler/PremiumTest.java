/*
 * Checks in Robolectric what an owned purchase changes. With no purchase, the about screen shows
 * an "Ad" banner and the no-ads preference is stored as false. With one purchase, the add-station
 * screen hides the banner and lets a fourth station be followed. A separate test checks that a
 * measurement job finishes without asking to be rescheduled. Each test builds its screen or
 * service and idles the main looper, so posted work has run before anything is read.
 */
package storm.frandsen.pendler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.measurement.AppMeasurementJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import storm.frandsen.pendler.activity.AboutActivity;
import storm.frandsen.pendler.activity.AddStationActivity;

@RunWith(PendlerTestRunner.class)
public class PremiumTest {
    @Before
    public void setUp() throws Exception {
        // App statics and BillingClient.OWNED outlive a test in the sandbox, so a purchase added
        // by the paid test would otherwise hide the banner here.
        TestSupport.reset();
    }

    @Test
    public void unpaidUserGetsTheBanner() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Runs the work the activity posted to the main looper during setup before the banner and
        // preference are read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView banner = TestSupport.view(about, R.id.ad_bottom);
        // The default is true, so this passes only if false was actually written, not merely if
        // the key is absent.
        assertFalse(TestSupport.prefs().getBoolean(GlobalConstants.PREF_KEY_NO_ADS, true));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", banner.getText().toString());
    }

    @Test
    public void paidUserLosesTheBannerAndTheStationLimit() {
        // The purchase must be in OWNED before the activity is built, because the screen reads it
        // while it is being set up.
        BillingClient.OWNED.add(new Purchase("dk.pendlerpal.noads.one.month", "token"));
        // Three followed stations are the count at which ScreensTest sees the premium popup for an
        // unpaid user.
        TestSupport.follow("Aalborg", "Aarhus H", "Esbjerg");
        AddStationActivity activity = Robolectric.buildActivity(AddStationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, TestSupport.view(activity, R.id.ad_bottom).getVisibility());
        ListView list = TestSupport.view(activity, R.id.list_stations);
        // Tapping the unfiltered row at position 3 takes the count from 3 to 4, which the next
        // line expects.
        TestSupport.clickItem(list, 3);
        assertEquals(4, new DataAccess(activity).getStations().size());
        assertEquals(activity.getString(R.string.text_add_station_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void measurementJobFinishesThroughTheKotlinHelper() {
        AppMeasurementJobService service = Robolectric.setupService(AppMeasurementJobService.class);
        Parcel parcel = Parcel.obtain();
        // An empty, freshly obtained Parcel is enough to create the JobParameters instance that
        // onStartJob needs.
        JobParameters params = JobParameters.CREATOR.createFromParcel(parcel);

        // Under JobService rules, true means the work goes on after the call returns, so the
        // finish is checked only after idling.
        assertTrue(service.onStartJob(params));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).getIsJobFinished());
        // False means jobFinished was reported without a request to reschedule.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }
}

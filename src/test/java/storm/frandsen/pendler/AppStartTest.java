/*
 * Checks what starting the app sets up and which screen the launcher opens. A direct call to the
 * application's onCreate must leave eleven type filters and a station picker list of forty-two
 * English entries, headed by Aalborg in Denmark. The launcher intent must resolve to
 * PrivacyPolicyActivity, whose web view is given an HTML page with the policy text.
 */
package storm.frandsen.pendler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

import storm.frandsen.pendler.activity.PrivacyPolicyActivity;

@RunWith(PendlerTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void startSeedsTheFiltersOnceAndLoadsTheEnglishStations() {
        PendlerPalApplication app = (PendlerPalApplication) TestSupport.app();
        // PickStation is a static list that outlives a single start, so it is emptied before
        // onCreate runs again and the size check counts only what this call adds.
        PendlerPalApplication.PickStation.clear();
        app.onCreate();

        assertEquals(11, new DataAccess(app).getFilters().size());
        assertEquals("Aalborg", PendlerPalApplication.PickStation.get(0).Name);
        assertEquals("Denmark", PendlerPalApplication.PickStation.get(0).Country);
        assertEquals(42, PendlerPalApplication.PickStation.size());
    }

    @Test
    public void launcherShowsThePolicyPage() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestSupport.app().getPackageName());
        List<ResolveInfo> found = TestSupport.app().getPackageManager().queryIntentActivities(launcher, 0);
        // The first activity matching the launcher intent is the one a tap on the app icon opens.
        assertEquals(PrivacyPolicyActivity.class.getName(), found.get(0).activityInfo.name);

        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView web = TestSupport.view(activity, R.id.web_privacy_policy);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<style>body {color:#000000;}</style>"));
        assertTrue(page.contains("Privacy policy"));
    }
}

package storm.frandsen.pendler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import planner.PlannerServer;

/**
 * Starts the app in its host, Robolectric, as a launcher would: the planner stand-in on a free
 * port, the setting pointing the app at it, then the manifest's MAIN/LAUNCHER activity. Prints the
 * texts on the screen and writes a picture of it. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(PendlerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        PlannerServer server = PlannerServer.start(0, BuildConfig.VERSION_CODE);
        System.setProperty("pendler.server", "http://127.0.0.1:" + server.port());
        try {
            Intent launcher = TestSupport.app().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
            Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getSimpleName());
            System.out.println(TestSupport.texts(root));
            WebView page = activity.findViewById(R.id.web_privacy_policy);
            if (page != null) {
                System.out.println(shadowOf(page).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<style>.*?</style>|<[^>]+>", "").trim());
            }

            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}

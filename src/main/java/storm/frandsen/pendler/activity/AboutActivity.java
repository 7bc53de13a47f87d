/*
 * Shows the about screen with one OK button that closes it, and logs the screen view on creation.
 * Each resume resets the header with the about title, hides both header images and loads the ad.
 * Hardware back closes an open side menu first, otherwise it returns to the settings screen.
 */
package storm.frandsen.pendler.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.R;

public class AboutActivity extends BaseActivity {

    private Button m_ButtonOk;

    /**
     * Get the activity up and running.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The Android framework requires this call before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);

        m_ButtonOk = (Button)findViewById(R.id.button_ok);
        m_ButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        PendlerPalApplication.logScreen(this, "About");
    }

    /**
     * When the activity is resumed, set up our own header and the ad.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        init("About");

        getHeader().setTitle(getString(R.string.text_about));
        getHeader().getLeftImage().setVisibility(View.GONE);
        // INVISIBLE keeps the right image's space in the layout, while GONE on the left removes
        // it.
        getHeader().getRightImage().setVisibility(View.INVISIBLE);

        initAd();
    }

    @Override
    public void onBackPressed() {
        if (this.isSideMenuOpen())
        {
            closeSideMenu();
        }
        else
        {
            // Go and launch the SettingsActivity instead, when we press the hardware back.
            Intent intent = new Intent(this.getBaseContext(), SettingsActivity.class);
            // If SettingsActivity is already in the task, the activities above it are cleared
            // instead of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}

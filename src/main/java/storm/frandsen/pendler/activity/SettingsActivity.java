/*
 * A settings screen with three groups of controls. One toggles whether arrivals are shown. One
 * picks the auto, day or night theme. The rest are links to the about, consent and privacy policy
 * screens. All choices are stored in shared preferences. updateSwitches refreshes the toggle image
 * and the theme buttons from those stored values. m_Pref is created in onResume, which Android
 * always runs before the user can tap anything, and every click handler relies on it.
 */
package storm.frandsen.pendler.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.UtilsSharedPreferences;
import storm.frandsen.pendler.view.BlackButton;

public class SettingsActivity extends BaseActivity
{
    /**
     * Created again on every onResume rather than in onCreate. The listeners set in onCreate read
     * it only when clicked, and by then it is set.
     */
    private  UtilsSharedPreferences m_Pref;

	private Button m_ButtonAbout;
	private Button m_ButtonChangeConsent;
    private Button m_ButtonShowPrivacyPolicy;

    private BlackButton m_ButtonAuto;
    private BlackButton m_ButtonDay;
    private BlackButton m_ButtonNight;

	private TextView  m_TextVersion;

    private LinearLayout m_LayoutDepartureArrival;
    private ImageView    m_ImageDepartureArrival;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);

        m_LayoutDepartureArrival = (LinearLayout)findViewById(R.id.layout_departure_arrival);
        m_ImageDepartureArrival  = (ImageView)findViewById(R.id.image_departure_arrival);

        m_TextVersion = (TextView)findViewById(R.id.text_version);

		m_ButtonAbout             = (Button)findViewById(R.id.button_about);
        m_ButtonChangeConsent     = (Button)findViewById(R.id.button_change_consent);
        m_ButtonShowPrivacyPolicy = (Button)findViewById(R.id.button_show_privacy_policy);

        m_ButtonAuto   = (BlackButton)findViewById(R.id.button_theme_auto);
        m_ButtonDay    = (BlackButton)findViewById(R.id.button_theme_day);
        m_ButtonNight  = (BlackButton)findViewById(R.id.button_theme_night);

        m_TextVersion.setText("Version " + Utils.getAppVersion(getBaseContext()));

        m_LayoutDepartureArrival.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored flag, with false as the default when it is unset, and redraws
                // the switch image to match.
                boolean showArrivals = m_Pref.getBoolean(GlobalConstants.PREF_KEY_SHOW_ARRIVALS, false);
                m_Pref.putBoolean(GlobalConstants.PREF_KEY_SHOW_ARRIVALS, !showArrivals);

                updateSwitches();
            }
        });

		m_ButtonAbout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{	
				Intent intent = new Intent(view.getContext(), AboutActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

        m_ButtonChangeConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(view.getContext(), ConsentActivity.class);
                // The FROM extra tells the consent screen that it was opened from settings. The
                // privacy policy screen uses the same extra to just close on OK instead of running
                // the first-run flow.
                intent.putExtra("FROM", "SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
        });

        m_ButtonShowPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(view.getContext(), PrivacyPolicyActivity.class);
                intent.putExtra("FROM", "SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
        });

        m_ButtonAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the choice and restarts this screen. The new instance reads the stored
                // theme in its own onResume through updateSwitches. The day and night buttons
                // below do the same with their own values.
                m_Pref.putInt(GlobalConstants.PREF_KEY_SETTINGS_THEME, GlobalConstants.THEME_AUTO);

                finish();

                // Start the activity again.
                Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        m_ButtonDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Pref.putInt(GlobalConstants.PREF_KEY_SETTINGS_THEME, GlobalConstants.THEME_DAY);

                finish();

                // Start the activity again.
                Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        m_ButtonNight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Pref.putInt(GlobalConstants.PREF_KEY_SETTINGS_THEME, GlobalConstants.THEME_NIGHT);

                finish();

                // Start the activity again.
                Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });
	}

    @Override
    public void onBackPressed() {
        // After the normal back handling, FrontActivity is always started, so leaving settings
        // returns to the front screen.
        super.onBackPressed();

        finish();

        Intent intent = new Intent(getBaseContext(), FrontActivity.class);
        startActivity(intent);
    }

    private void updateSwitches()
    {
        boolean arrivals = m_Pref.getBoolean(GlobalConstants.PREF_KEY_SHOW_ARRIVALS, false);
        int theme = m_Pref.getInt(GlobalConstants.PREF_KEY_SETTINGS_THEME, GlobalConstants.THEME_AUTO);

        updateImage(arrivals, m_ImageDepartureArrival);

        // Update buttons.
        m_ButtonAuto.setInvert(true);
        m_ButtonDay.setInvert(true);
        m_ButtonNight.setInvert(true);
        if (theme == GlobalConstants.THEME_AUTO) {
            m_ButtonAuto.setInvert(false);
        }
        else if (theme == GlobalConstants.THEME_DAY) {
            m_ButtonDay.setInvert(false);
        }
        else {
            m_ButtonNight.setInvert(false);
        }
    }

    private void updateImage(boolean checked, ImageView imageContainer)
    {
        if (checked)
        {
            // The images are chosen by the theme that Utils.getTheme resolves. Only a day result
            // uses the light switch images; any other result uses the dark ones.
            if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_DAY) {
                imageContainer.setImageResource(R.drawable.switch_on);
            }
            else {
                imageContainer.setImageResource(R.drawable.switch_dark_on);
            }
        }
        else
        {
            if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_DAY) {
                imageContainer.setImageResource(R.drawable.switch_off);
            }
            else {
                imageContainer.setImageResource(R.drawable.switch_dark_off);
            }
        }
    }

	/** Called when the activity will start interacting with the user. */
	@Override
	public void onResume()
	{
		super.onResume();

        init("Settings");
        getHeader().setTitle(getString(R.string.text_menu_settings));

        // Must come before updateSwitches, which reads both preferences through it.
        m_Pref = new UtilsSharedPreferences(getBaseContext());
        updateSwitches();

        initAd();
	}
}

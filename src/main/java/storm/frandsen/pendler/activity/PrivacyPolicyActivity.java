/*
 * Shows the bundled privacy policy HTML, with text coloured for the current theme, and routes the
 * user onwards. When the intent has a FROM extra, the screen was opened for reading and the OK
 * button just closes it. Otherwise it is part of the first-run flow: OK records that the policy
 * was accepted and opens ConsentActivity. On a later resume, once the policy is recorded, it skips
 * ahead to either the consent screen or FrontActivity.
 */
package storm.frandsen.pendler.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.UtilsSharedPreferences;

public class PrivacyPolicyActivity extends BaseActivity {
    private Button m_ButtonOk;

	private WebView m_WebView;

	private UtilsSharedPreferences m_Pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_privacy_policy);

        m_Pref = new UtilsSharedPreferences(getBaseContext());

        m_ButtonOk = (Button) findViewById(R.id.button_ok);

		m_WebView = (WebView)findViewById(R.id.web_privacy_policy);
        m_WebView.setBackgroundColor(Color.TRANSPARENT);
        m_WebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        m_ButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A FROM extra, as set by SettingsActivity, means the user was only reviewing the
                // policy, so no preference is written.
                if (getIntent().hasExtra("FROM"))
                {
                    finish();
                }
                else
                {
                    // This flag is stored before moving on, so onResume's first-run check skips
                    // this screen on later launches.
                    m_Pref.putBoolean(GlobalConstants.PREF_KEY_FIRST_PRIVACY_POLICY, true);

                    Intent intent = new Intent(view.getContext(), ConsentActivity.class);
                    startActivity(intent);

                    finish();
                }
            }
        });

		init("PrivacyPolicy");
	}

	@Override
	public void onResume() {
		super.onResume();

        getHeader().getLeftImage().setVisibility(View.GONE);
        getHeader().getRightImage().setVisibility(View.INVISIBLE);

        String html = Utils.getRawFile(this, R.raw.privacy_policy);

        if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT) {
            // The raw HTML has an empty <style /> placeholder, which is swapped for a body text
            // colour: light grey for the night theme, black for any other theme.
            html = html.replace("<style />", "<style>body {color:#AFB1B3;}</style>");
        } else {
            html = html.replace("<style />", "<style>body {color:#000000;}</style>");
        }

        // Load the content into the WebView.
        m_WebView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
		
		// On first run, once the policy has already been accepted, the screen forwards at once. It
		// goes to consent if consent is still missing, and to FrontActivity otherwise. With
		// neither flag set, the screen stays open for the user to accept.
		if (!getIntent().hasExtra("FROM"))
        {

            boolean shownFirstPrivacyPolicy = m_Pref.getBoolean(GlobalConstants.PREF_KEY_FIRST_PRIVACY_POLICY, false);
            boolean shownFirstConsent       = m_Pref.getBoolean(GlobalConstants.PREF_KEY_FIRST_CONSENT, false);

            if (shownFirstPrivacyPolicy)
            {
                if (!shownFirstConsent)
                {
                    // Show consent screen.
                    startActivity(new Intent(this, ConsentActivity.class));
                    finish();
                }
                else
                {
                    startActivity(new Intent(this, FrontActivity.class));
                    finish();
                }
            }
        }
	}	
}

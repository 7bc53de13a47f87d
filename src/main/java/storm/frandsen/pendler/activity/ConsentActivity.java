/*
 * Shows a consent screen with switches for analytics, crash reporting and location, plus an entry
 * that opens the ad consent dialog. onCreate loads the saved analytics and crash choices, and
 * onResume syncs the location choice with the real permission and then redraws all three switches,
 * so the screen is correct only after both have run. Taps flip the in-memory flags and redraw
 * them, and nothing is stored until Save. Save writes every choice to preferences, applies them to
 * Firebase, starts the ads SDK and then leaves the screen.
 */
package storm.frandsen.pendler.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.UtilsSharedPreferences;

public class ConsentActivity extends BaseActivity
{
	private Button m_ButtonSave;

	private RelativeLayout m_LayoutConsentAnalytics;
	private RelativeLayout m_LayoutConsentLocation;
	private RelativeLayout m_LayoutConsentCrashlytics;
	private RelativeLayout m_LayoutConsentAds;

	private ImageView m_ImageConsentAnalytics;
	private ImageView m_ImageConsentLocation;
	private ImageView m_ImageConsentCrashlytics;

	/**
	 * Screen state for the three switches, drawn by updateConsent and stored only on Save, except
	 * location, which follows the system permission.
	 */
	private boolean                  m_ConsentAnalytics = false;
	private boolean                  m_ConsentLocation = false;
	private boolean                  m_ConsentCrashlytics = false;
	private UtilsSharedPreferences   m_Pref;
	/**
	 * Static, yet reassigned on every onCreate, so Save uses whichever instance was fetched last.
	 */
	private static FirebaseCrashlytics m_FirebaseCrashlytics;
	private static FirebaseAnalytics m_FirebaseAnalytics;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_consent);

		m_ButtonSave                =(Button)findViewById(R.id.button_save);
		m_LayoutConsentAnalytics    =(RelativeLayout)findViewById(R.id.layout_consent_analytics);
		m_ImageConsentAnalytics     =(ImageView)findViewById(R.id.image_consent_analytics);
		m_LayoutConsentLocation     =(RelativeLayout)findViewById(R.id.layout_consent_location);
		m_ImageConsentLocation      =(ImageView)findViewById(R.id.image_consent_location);
		m_LayoutConsentCrashlytics  =(RelativeLayout)findViewById(R.id.layout_consent_crashlytics);
		m_ImageConsentCrashlytics   =(ImageView)findViewById(R.id.image_consent_crashlytics);
		m_LayoutConsentAds          =(RelativeLayout)findViewById(R.id.layout_consent_ads);


		m_Pref=new UtilsSharedPreferences(getBaseContext());

		m_FirebaseAnalytics=FirebaseAnalytics.getInstance(this);
		m_FirebaseCrashlytics=FirebaseCrashlytics.getInstance();

		init("Consent");

		// Progress is shown before the inherited showAdConsentDialog is called, and the ad choice
		// is not among the flags saved below.
		m_LayoutConsentAds.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showProgress();
				showAdConsentDialog(false);
			}
		});

		m_LayoutConsentLocation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				locationConsent();
			}
		});

		m_LayoutConsentAnalytics.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				m_ConsentAnalytics =!m_ConsentAnalytics;
				updateConsent();
			}
		});

		m_LayoutConsentCrashlytics.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				m_ConsentCrashlytics =!m_ConsentCrashlytics;
				updateConsent();
			}
		});

		m_ButtonSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Marks that the user has passed the consent screen once, whatever the choices
				// were.
				m_Pref.putBoolean(GlobalConstants.PREF_KEY_FIRST_CONSENT,true);
				// 1 = analytics granted, 2 = analytics denied
				int analytics=1;
				if(! m_ConsentAnalytics)
				{
					analytics = 2;
				}
				m_Pref.putBoolean(GlobalConstants.PREF_KEY_CONSENT_CRASHLYTICS, m_ConsentCrashlytics);
				m_Pref.putInt(GlobalConstants.PREF_KEY_CONSENT_GOOGLE_ANALYTICS,analytics);
				// m_ConsentLocation was set by onResume from the current permission, so this write
				// matches the system state.
				m_Pref.putBoolean(GlobalConstants.PREF_KEY_CONSENT_LOCATION, m_ConsentLocation);

				if(analytics==1)
					m_FirebaseAnalytics.setAnalyticsCollectionEnabled(true);
				else
					m_FirebaseAnalytics.setAnalyticsCollectionEnabled(false);

				m_FirebaseCrashlytics.setCrashlyticsCollectionEnabled(m_ConsentCrashlytics);
				// The ads SDK is initialized only here, after the user has been through consent.
				MobileAds.initialize(getBaseContext());

				// A "FROM" extra means another screen opened this one, so finishing returns there;
				// without it the app moves on to FrontActivity.
				if (getIntent().hasExtra("FROM"))
				{
					finish();
				}
				else
				{
					Intent myIntent = new Intent(view.getContext(), FrontActivity.class);
					startActivity(myIntent);
					finish();
				}




			}
		});


		// The stored int reads 0 when nothing was saved yet, so 0 and 1 both start analytics on
		// and only 2 (denied) starts it off; crash reporting likewise defaults to on when unset.
		// These values are drawn by the updateConsent call in onResume, which runs after onCreate.
		int consent_analytics=m_Pref.getInt(GlobalConstants.PREF_KEY_CONSENT_GOOGLE_ANALYTICS,0);
		if(consent_analytics==0)
			m_ConsentAnalytics=true;
		else if(consent_analytics==1)
			m_ConsentAnalytics=true;
		else
			m_ConsentAnalytics=false;
		m_ConsentCrashlytics=m_Pref.getBoolean(GlobalConstants.PREF_KEY_CONSENT_CRASHLYTICS,true);


	}

	/**
	 * Toggles location through the permission, not a flag: if it is not granted the system is
	 * asked and the answer arrives in onRequestPermissionsResult under code 121212. If it is
	 * granted the app cannot withdraw it itself, so it shows a hint and opens this app's system
	 * settings page.
	 */
	private void locationConsent()
	{
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			// Location
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 121212);
		}
		else
		{
			showToast(getString(R.string.text_remove_location_permission));
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intent.setData(uri);
			startActivity(intent);

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String result[], int[] grantResults)
	{
		if (requestCode == 121212)
		{
			// An empty grantResults, as when the request is interrupted, counts as a denial.
			if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				m_Pref.putBoolean(GlobalConstants.PREF_KEY_CONSENT_LOCATION,true);
			else
				m_Pref.putBoolean(GlobalConstants.PREF_KEY_CONSENT_LOCATION,false);

			updateConsent();
		}
	}

	private void updateConsent()
	{
		updateImage(m_ConsentAnalytics,m_ImageConsentAnalytics);
		updateImage(m_ConsentLocation,m_ImageConsentLocation);
		updateImage(m_ConsentCrashlytics,m_ImageConsentCrashlytics);
	}

	private void updateImage(boolean on, ImageView image)
	{
		// Any theme other than THEME_DAY gets the dark switch images.
		int theme = Utils.getTheme(this);
	    if(on)
		{
			if (theme==GlobalConstants.THEME_DAY)
				image.setImageResource(R.drawable.switch_on);
			else
				image.setImageResource(R.drawable.switch_dark_on);
		}
		else
		{
			if (theme==GlobalConstants.THEME_DAY)
				image.setImageResource(R.drawable.switch_off);
			else
				image.setImageResource(R.drawable.switch_dark_off);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The right header image stays INVISIBLE and keeps its space, while the left one is GONE.
		getHeader().getRightImage().setVisibility(View.INVISIBLE);
		getHeader().getLeftImage().setVisibility(View.GONE);

		// Rewriting the location preference from the live permission on each resume keeps it right
		// after the user returns from the settings page; for example, a permission revoked there
		// is stored as false here.
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			m_Pref.putBoolean(GlobalConstants.PREF_KEY_CONSENT_LOCATION,false);
		else
			m_Pref.putBoolean(GlobalConstants.PREF_KEY_CONSENT_LOCATION,true);

		m_ConsentLocation =m_Pref.getBoolean(GlobalConstants.PREF_KEY_CONSENT_LOCATION,false);
		Utils.log("LOCATION "+ m_ConsentLocation);

		updateConsent();
	}
}

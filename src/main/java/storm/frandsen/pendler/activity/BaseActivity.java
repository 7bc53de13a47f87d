/*
 * Base screen that the app's activities extend. It applies the day or night theme, runs the
 * user-consent update and initializes the Mobile Ads SDK. It builds the side drawer from fixed
 * entries plus the stations and trains stored through DataAccess, and routes drawer taps to the
 * matching screens. All dialogs reuse one PopupView from the layout: each method rewrites its
 * title, message and buttons and then makes it visible. Subclasses must set a content view holding
 * the drawer, header, popup, progress and ad ids before calling init, the dialog methods,
 * showProgress or initAd. Premium status flows from the billing query in hasPremium into the
 * PREF_KEY_NO_ADS preference, which initAd and the Trains menu entry read.
 */
package storm.frandsen.pendler.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import storm.frandsen.pendler.DataAccess;
import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.INextListener;
import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.UtilsSharedPreferences;
import storm.frandsen.pendler.adapters.SideMenuAdapter;
import storm.frandsen.pendler.data.DashboardEntry;
import storm.frandsen.pendler.data.Station;
import storm.frandsen.pendler.data.Train;
import storm.frandsen.pendler.view.PendlerHeaderView;
import storm.frandsen.pendler.view.PendlerProgressBar;
import storm.frandsen.pendler.view.PopupView;

// -----------------------------------------------------------------------------------------
public class BaseActivity extends Activity
{
    /**
     * Written by showProgress and hideProgress, saved under "IS_SHOWN" in onSaveInstanceState and
     * read back in onCreate to show the progress bar again after recreation.
     */
    private boolean                  m_IsProgressShown = false;
    /**
     * Looked up in showProgress and set back to null by hideProgress, so hideProgress changes no
     * view when the bar was never shown.
     */
    private PendlerProgressBar       m_Progress        = null;
    private ListView                 m_ListDrawer       = null;
    private DrawerLayout             m_Drawer           = null;
    private PendlerHeaderView   m_Header         = null;
    private SideMenuAdapter m_Adapter          = null;
    /**
     * Backing list handed to the adapter in init. The click handler indexes it by row position, so
     * the order items are added in is the order rows appear and are resolved.
     */
    private ArrayList<DashboardEntry>   m_Items          = new ArrayList<DashboardEntry>();
    /**
     * Assigned first in onCreate; showAdConsentDialog depends on it being set.
     */
    private ConsentInformation consentInformation;
    /**
     * Instance field, so the guard in initializeMobileAdsSdk limits MobileAds.initialize to one
     * call per activity instance.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    // -----------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is chosen after super.onCreate but inside onCreate, because setTheme only
        // affects views inflated after it is called.
        super.onCreate(savedInstanceState);

        // Set up a consent information object for the current user.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        if(Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT)
            setTheTheme(R.style.Theme_PendlerPalNight);
        else
            setTheTheme(R.style.Theme_PendlerPalDay);

        // A non-null bundle means the activity is being recreated. The flag restored here is the
        // one written in onSaveInstanceState.
        if(savedInstanceState != null)
        {
            m_IsProgressShown = savedInstanceState.getBoolean("IS_SHOWN");
            if(m_IsProgressShown)
                showProgress();
        }

        // Consent obtained in a previous session can already be used to request ads.
        if (consentInformation.canRequestAds()) {
            // Consent already stored from an earlier session is enough to start the SDK here,
            // without waiting for the update below.
            initializeMobileAdsSdk();
        }

        // The consent update runs on every creation. Passing true takes the path that shows a form
        // only when the platform reports one is required.
        showAdConsentDialog(true);
    }

    /**
     * getAndSet returns the previous value. The first call flips false to true and continues, and
     * any later call sees true and returns before initializing again.
     */
    private void initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this);
    }

    /**
     * Refreshes consent info first. On success, isConsent true loads and shows the consent form if
     * required, and false opens the privacy options form. On failure the progress bar is hidden
     * and the error code and message are logged.
     */
    public void showAdConsentDialog(boolean isConsent) {
        Utils.log("showAdConsentDialog");
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // The dismissal callback on the consent-form path is empty, so this path
                    // leaves any progress bar as it is.
                    if(isConsent){
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                this,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError loadAndShowError) {
                                    }
                                }
                        );
                    }else{
                        // The privacy-options path hides the progress bar when the form closes. A
                        // caller that showed progress before calling with false has it removed on
                        // dismissal.
                        UserMessagingPlatform.showPrivacyOptionsForm(
                                this,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError loadAndShowError) {
                                        hideProgress();
                                    }
                                }
                        );
                    }
                },
                formError -> {
                    // Reached when the consent info update fails, so progress is hidden here too
                    // and the dialog path is skipped.
                    hideProgress();
                    Utils.log(String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                });
    }

    // -----------------------------------------------------------------------------------------
    private void setTheTheme(int aTheme)
    {
        setTheme(aTheme);
    }

    // -----------------------------------------------------------------------------------------
    public PendlerHeaderView getHeader()
    {
        // Returns null until init has looked up the header view.
        return  m_Header;
    }

    // -----------------------------------------------------------------------------------------
    public void init(final String aScreenName)
    {
        // Binds the drawer, list and header, wires their listeners and rebuilds the menu.
        // aScreenName names the calling screen, so tapping that screen's own entry closes the
        // drawer instead of relaunching it. The follow and unfollow dialogs call this again to
        // refresh the train rows.
        m_ListDrawer = (ListView)findViewById(R.id.left_drawer);
        // The adapter holds the same m_Items list object, so the clear, add and
        // notifyDataSetChanged at the end of init update the visible rows.
        m_Adapter    = new SideMenuAdapter(this, m_Items);

        m_ListDrawer.setAdapter(m_Adapter);
        m_Drawer      = (DrawerLayout)findViewById(R.id.drawer);
        m_Header      = (PendlerHeaderView)findViewById(R.id.layout_header);

        m_ListDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> aParent, final View aView, final int aPosition, long aId)
            {
                // Header rows sit in m_Items as well but match no branch below, so tapping one
                // only closes the drawer.
                DashboardEntry entry = m_Items.get(aPosition);
                m_Drawer.closeDrawer(Gravity.LEFT);

                if(entry.Type == DashboardEntry.TYPE_FRONT)
                {
                    // Each branch compares the fixed screen label with aScreenName. For example,
                    // after init("Settings"), tapping Settings just closes the drawer.
                    if(aScreenName.equals("Front") == false)
                    {
                        PendlerPalApplication.logEvent("Action", "Front");
                        Intent i = new Intent(aView.getContext(), FrontActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                        // instance of the target in the task and brings it forward, instead of
                        // stacking a duplicate.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    else
                        closeSideMenu();
                }
                else if(entry.Type == DashboardEntry.TYPE_ABOUT)
                {
                    if(aScreenName.equals("About") == false)
                    {
                        PendlerPalApplication.logEvent("Action", "About");
                        Intent i = new Intent(aView.getContext(), AboutActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    else
                        closeSideMenu();
                }
                else if(entry.Type == DashboardEntry.TYPE_SETTINGS)
                {
                    if(aScreenName.equals("Settings") == false)
                    {
                        PendlerPalApplication.logEvent("Action", "Settings");
                        Intent i = new Intent(aView.getContext(), SettingsActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    else
                        closeSideMenu();
                }
                else if(entry.Type == DashboardEntry.TYPE_STORE)
                {
                    if(aScreenName.equals("Store") == false)
                    {
                        PendlerPalApplication.logEvent("Action", "Store");
                        Intent i = new Intent(aView.getContext(), StoreActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    else
                        closeSideMenu();
                }
                else if(entry.Type == DashboardEntry.TYPE_ADD_STATION)
                {
                    if(aScreenName.equals("Add Station") == false)
                    {
                        PendlerPalApplication.logEvent("Action", "Add Station");
                        Intent i = new Intent(aView.getContext(), AddStationActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    else
                        closeSideMenu();
                }
                else if(entry.Type == DashboardEntry.TYPE_ADD_TRAIN)
                {
                    // Editing trains needs the PREF_KEY_NO_ADS flag that hasPremium writes.
                    // Without it the buy dialog opens instead.
                    if(aScreenName.equals("Trains") == false)
                    {
                        UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                        boolean hasPremium            = prefs.getBoolean(GlobalConstants.PREF_KEY_NO_ADS, false);
                        if(hasPremium)
                        {
                            PendlerPalApplication.logEvent("Action", "Edit Trains");
                            Intent i = new Intent(aView.getContext(), TrainsActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                        else
                            makeBuyDialog(getString(R.string.text_feature_requires_premium_trains));
                    }
                    else
                        closeSideMenu();
                }
                else if(entry.Type == DashboardEntry.TYPE_FEED_TRAIN)
                {
                    if(aScreenName.equals("Feed List") == false)
                    {
                        PendlerPalApplication.logEvent("Action", "Train");
                        // The regional and S-train entries open the same FeedListActivity. They
                        // differ in the application-wide CurrentFeedType set before launch: 0 for
                        // regional, 1 for S-train.
                        PendlerPalApplication.CurrentFeedType = 0;
                        Intent in = new Intent(getBaseContext(), FeedListActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(in);
                    }
                    else
                        closeSideMenu();
                }
                else if(entry.Type == DashboardEntry.TYPE_FEED_S_TRAIN)
                {
                    if(aScreenName.equals("Feed List S") == false)
                    {
                        PendlerPalApplication.logEvent("Action", "S-Train");
                        PendlerPalApplication.CurrentFeedType = 1;
                        Intent in = new Intent(getBaseContext(), FeedListActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(in);
                    }
                    else
                        closeSideMenu();
                }
                else if(entry.Type == DashboardEntry.TYPE_STATION)
                {
                    // Station screens are named "Station " plus the station name. If that
                    // station's board is already showing, tapping it just closes the drawer.
                    if(aScreenName.equals("Station " + entry.Station.Name))
                    {
                        closeSideMenu();
                    }
                    else{
                        // Replaces the application's station list with this one station, set to
                        // use the current time. The board type comes from the arrivals preference.
                        // BoardActivity is started without CLEAR_TOP, so boards stack on the back
                        // stack.
                        entry.Station.UseCurrentTime = true;
                        PendlerPalApplication.clearStations();
                        PendlerPalApplication.addStation(entry.Station);

                        PendlerPalApplication.logEvent("Action", "Show Station", entry.Station.Name);

                        UtilsSharedPreferences prefs  = new UtilsSharedPreferences(getBaseContext());
                        boolean isArrival             = prefs.getBoolean(GlobalConstants.PREF_KEY_SHOW_ARRIVALS, false);
                        PendlerPalApplication.CurrentBoardType = isArrival == true ? PendlerPalApplication.BOARD_TYPE_ARRIVAL : PendlerPalApplication.BOARD_TYPE_DEPARTURE;

                        Intent in = new Intent(getBaseContext(), BoardActivity.class);
                        startActivity(in);
                    }
                }
                else if(entry.Type == DashboardEntry.TYPE_TRAIN)
                {
                    // Journey screens are named "Journey " plus the train name, matched the same
                    // way as stations.
                    if(aScreenName.equals("Journey " + entry.Train.Name) == false)
                        showJourney(entry.Train);
                    else
                        closeSideMenu();
                }
            }
        });

        // The left header button opens the drawer and the right one opens the share dialog.
        m_Header.setOnLeftClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openSideMenu();
            }
        });

        m_Header.setOnRightClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PendlerPalApplication.logEvent("Action", "Share");
                makeShareDialog();
            }
        });

        // Clearing first keeps repeated init calls from duplicating rows.
        m_Items.clear();

        // Row order is: app header, store, home, settings; stations header, add station, each
        // followed station; trains header, add train, each followed train; information header,
        // then the two feeds.
        m_Items.add(new DashboardEntry(DashboardEntry.TYPE_HEADER,     getString(R.string.app_name),            0,                                   null, null));
        m_Items.add(new DashboardEntry(DashboardEntry.TYPE_STORE,      getString(R.string.text_menu_store),       R.drawable.star_green,               null, null));
        m_Items.add(new DashboardEntry(DashboardEntry.TYPE_FRONT,      getString(R.string.text_menu_home),      R.drawable.pendler_white,            null, null));
        m_Items.add(new DashboardEntry(DashboardEntry.TYPE_SETTINGS,   getString(R.string.text_menu_settings),  R.drawable.settings_white,           null, null));

        m_Items.add(new DashboardEntry(DashboardEntry.TYPE_HEADER,     getString(R.string.text_menu_my_stations), 0,                                   null, null));
        m_Items.add(new DashboardEntry(DashboardEntry.TYPE_ADD_STATION, getString(R.string.text_menu_add_station), R.drawable.search_white,              null, null));

        DataAccess da                = new DataAccess(getBaseContext());
        List<Station> followed_stations = da.getStations();

        for(Station station : followed_stations)
            m_Items.add(new DashboardEntry(DashboardEntry.TYPE_STATION,  station.Name, R.drawable.station_white, station, null));

        m_Items.add(new DashboardEntry(DashboardEntry.TYPE_HEADER,     getString(R.string.text_menu_trains),    0,                                   null, null));
        m_Items.add(new DashboardEntry(DashboardEntry.TYPE_ADD_TRAIN,  getString(R.string.text_menu_add_train), R.drawable.search_white,              null, null));

        ArrayList<Train> trains = da.getTrains();

        if(trains.size() > 0)
        {
            for(Train train : trains)
                m_Items.add(new DashboardEntry(DashboardEntry.TYPE_TRAIN, train.Time + " " + train.Name, R.drawable.pendler_white, null, train));
        }

        m_Items.add(new DashboardEntry(DashboardEntry.TYPE_HEADER,     getString(R.string.text_menu_information), 0,                                   null, null));
        m_Items.add(new DashboardEntry(DashboardEntry.TYPE_FEED_TRAIN, getString(R.string.text_feed_regional_train),   R.drawable.rss_white,            null, null));
        m_Items.add(new DashboardEntry(DashboardEntry.TYPE_FEED_S_TRAIN, getString(R.string.text_feed_s_train),    R.drawable.rss_white,            null, null));

        // Needed because m_Items was changed in place after the adapter received it.
        m_Adapter.notifyDataSetChanged();
    }

    // -----------------------------------------------------------------------------------------
    public void showJourney(Train aTrain)
    {
        // Registers the train with the application through addJourney before starting
        // JourneyActivity. The log line records both the stored JourneyUrl and the URL the train
        // builds.
        PendlerPalApplication.logEvent("Show Journey", aTrain.Name);
        PendlerPalApplication.addJourney(aTrain);

        Utils.log("TRAIN " + aTrain.JourneyUrl + " " + aTrain.getJourneyURL());

        Intent n = new Intent(getBaseContext(), JourneyActivity.class);
        n.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(n);
    }

    // -----------------------------------------------------------------------------------------
    public void openSideMenu()
    {
        try
        {
            // When nothing has focus, getCurrentFocus returns null. The resulting exception is
            // caught here, so the drawer still opens below.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception aEx)
        {

        }

        // m_Drawer is set in init. This method and the two drawer methods below need init to have
        // run first.
        m_Drawer.openDrawer(Gravity.LEFT);
    }

    //----------------------------------------------------------------------------------------
    public void closeSideMenu()
    {
        m_Drawer.closeDrawer(Gravity.LEFT);
    }

    //----------------------------------------------------------------------------------------
    public boolean isSideMenuOpen()
    {
        // Checks the open state of the drawer that holds the menu list, rather than going by
        // gravity.
        return m_Drawer.isDrawerOpen(m_ListDrawer);
    }

    //----------------------------------------------------------------------------------------
    private void hideWelcomeMessage()
    {
        // Stores false under the key named by the first_message string resource. Several popup
        // buttons call this so the flag is cleared once the user acts on a dialog.
        UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
        prefs.putBoolean(getString(R.string.first_message), false);
    }

    //----------------------------------------------------------------------------------------
    public void makeUpdateDialog()
    {
        // Every make*Dialog method reuses this single PopupView, so a new dialog overwrites the
        // title, message and button handlers of any dialog already shown.
        final PopupView p = (PopupView)findViewById(R.id.view_popup);
        p.setTitle(getString(R.string.text_app_version));
        p.setMessage(getString(R.string.text_update_info));
        p.setTheme(Utils.getTheme(this));

        p.setOnButtonClick(R.id.button_update, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideWelcomeMessage();
                p.setVisibility(View.GONE);
                PendlerPalApplication.logEvent("Action", "Update");

                final String appPackageName = getPackageName();
                try
                {
                    // The market: scheme is handled by an installed store app. If no activity can
                    // handle it, ActivityNotFoundException sends the user to the web listing
                    // instead.
                    BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (android.content.ActivityNotFoundException anfe)
                {
                    BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        p.setOnButtonClick(R.id.button_popup_cancel, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideWelcomeMessage();
                p.setVisibility(View.GONE);
                PendlerPalApplication.logEvent("Action", "Close update");
                hideWelcomeMessage();
            }
        });

        p.setInvert(R.id.button_popup_cancel);
        p.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------
    public void goToTwitter()
    {
        PendlerPalApplication.logEvent("Action", "Follow");
        // Opens the fixed profile address with whatever app handles ACTION_VIEW for https links.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_account")));
    }

    //----------------------------------------------------------------------------------------
    public void goToPendlerStore()
    {
        // Opens the in-app store screen, logging the same "Store" event as the drawer entry.
        PendlerPalApplication.logEvent("Action", "Store");
        Intent i = new Intent(this, StoreActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    //----------------------------------------------------------------------------------------
    public void goToStore()
    {
        // Opens this app's own store listing, found from getPackageName, with the same
        // market-then-web fallback as the update dialog.
        PendlerPalApplication.logEvent("Action", "Rate");

        final String appPackageName = getPackageName();
        try
        {
            BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    //----------------------------------------------------------------------------------------
    public void makeOKDialog(String aMessage)
    {
        // The OK button returns to FrontActivity, clearing activities above it. It also finishes
        // this activity, so this screen closes wherever it sits in the task.
        final PopupView p = (PopupView)findViewById(R.id.view_popup);
        p.setTitle(getString(R.string.text_app_version));
        p.setMessage(aMessage);
        p.setTheme(Utils.getTheme(this));

        p.setOnButtonClick(R.id.button_popup_ok, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent in = new Intent(getBaseContext(), FrontActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
                finish();
            }
        });

        p.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------
    public void makeFollowTrainDialog(final Train aTrain, final String aScreenName, final OnClickListener aListener)
    {
        final PopupView p = (PopupView)findViewById(R.id.view_popup);
        p.setTitle(getString(R.string.text_app_version));
        // The string resource holds X and Y as placeholders for the train name and direction. For
        // example, a template "Follow X to Y?" with name "IC 12" and direction "North" gives
        // "Follow IC 12 to North?".
        p.setMessage(getString(R.string.text_follow_train).replace("X", aTrain.Name).replace("Y", aTrain.Direction));
        p.setTheme(Utils.getTheme(this));

        p.setOnYesNoButtonClick(R.id.button_popup_yes, getString(R.string.button_yes), new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
                DataAccess da = new DataAccess(getBaseContext());

                // After the train is stored, init rebuilds the drawer so the new train row
                // appears. aListener is then invoked with a null view, so it must not rely on its
                // View argument.
                da.addTrain(aTrain);

                init(aScreenName);

                if(aListener != null)
                    aListener.onClick(null);
            }
        });

        p.setOnYesNoButtonClick(R.id.button_popup_no, getString(R.string.button_no), new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
            }
        });

        p.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------
    public void makeUnFollowTrainDialog(final Train aTrain, final String aScreenName, final OnClickListener aListener)
    {
        final PopupView p = (PopupView)findViewById(R.id.view_popup);
        p.setTitle(getString(R.string.text_app_version));
        // Same X and Y substitution as the follow dialog, using the unfollow message.
        p.setMessage(getString(R.string.text_unfollow_train).replace("X", aTrain.Name).replace("Y", aTrain.Direction));
        p.setTheme(Utils.getTheme(this));

        p.setOnYesNoButtonClick(R.id.button_popup_yes, getString(R.string.button_yes), new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);

                DataAccess da = new DataAccess(getBaseContext());
                // Trains are deleted by their JourneyUrl. init then rebuilds the drawer so the row
                // disappears.
                da.deleteTrain(aTrain.JourneyUrl);

                init(aScreenName);

                if(aListener != null)
                    aListener.onClick(null);
            }
        });

        p.setOnYesNoButtonClick(R.id.button_popup_no, getString(R.string.button_no), new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
            }
        });

        p.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------
    public void makeShareDialog()
    {
        // Share popup with three actions: the profile link, the store listing and the in-app
        // store. Each one hides the popup and clears the welcome flag first.
        final PopupView p = (PopupView)findViewById(R.id.view_popup);
        p.setTitle(getString(R.string.text_app_version));
        p.setMessage(getString(R.string.text_dialog_share));
        p.setTheme(Utils.getTheme(this));

        p.setOnButtonClick(R.id.button_twitter, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
                hideWelcomeMessage();
                goToTwitter();
            }
        });

        p.setOnButtonClick(R.id.button_google, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
                hideWelcomeMessage();
                goToStore();
            }
        });

        p.setOnButtonClick(R.id.button_store, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
                hideWelcomeMessage();
                goToPendlerStore();
            }
        });

        p.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------
    public void makeWelcomeDialog(final FrontActivity aActivity)
    {
        // Welcome popup shown by FrontActivity. Besides the three share-style actions, OK closes
        // it, clears the welcome flag and calls loadData(false) on the given activity.
        final PopupView p = (PopupView)findViewById(R.id.view_popup);
        p.setTitle(getString(R.string.text_app_version));
        p.setMessage(getString(R.string.text_welcome));
        p.setTheme(Utils.getTheme(this));

        p.setOnButtonClick(R.id.button_store, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
                hideWelcomeMessage();
                goToPendlerStore();
            }
        });

        p.setOnButtonClick(R.id.button_twitter, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
                hideWelcomeMessage();
                goToTwitter();
            }
        });

        p.setOnButtonClick(R.id.button_google, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
                hideWelcomeMessage();
                goToStore();
            }
        });

        p.setOnButtonClick(R.id.button_popup_ok, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
                PendlerPalApplication.logEvent("Action", "Close welcome " + getString(R.string.text_app_version));
                hideWelcomeMessage();
                aActivity.loadData(false);
            }
        });

        p.setInvert(R.id.button_popup_ok);
        p.setVisibility(View.VISIBLE);
    }

    /**
     * Asynchronously queries subscription purchases through the application's billing client.
     * noAds becomes true if any purchase lists either of the two product ids, or if the
     * PREF_KEY_REDEEM override is set. The result is written to PREF_KEY_NO_ADS and then
     * nextListener.next runs. If getting the client or starting the query throws, the error is
     * logged and next is not called.
     */
    public void hasPremium(INextListener nextListener) {
        try{
            ((PendlerPalApplication) this.getApplication()).getBillingClient().queryPurchasesAsync(BillingClient.SkuType.SUBS,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());

                            boolean noAds = false;

                            for(Purchase purchase : purchases){
                                List<String> skus = purchase.getSkus();

                                for (String sku : skus){
                                    if(sku.equals("dk.pendlerpal.noads") || sku.equals("dk.pendlerpal.noads.one.month")) {
                                        Utils.log("YES!");
                                        noAds = true;
                                        // This break leaves only the inner product loop. The outer
                                        // loop goes on, but noAds stays true once set.
                                        break;
                                    }
                                }
                            }

                            Utils.log("Found SKU " + noAds);

                            // The redeem override forces premium regardless of what the billing
                            // query returned.
                            boolean isOverride = prefs.getBoolean(GlobalConstants.PREF_KEY_REDEEM, false);

                            if(isOverride){
                                Utils.log("Override found sku");
                                noAds = true;
                            }

                            // The flag is written on every query, including false, so a purchase
                            // no longer returned clears premium.
                            prefs.putBoolean(GlobalConstants.PREF_KEY_NO_ADS, noAds);
                            // Called after the preference is written, so a listener that reads
                            // PREF_KEY_NO_ADS sees the new value.
                            nextListener.next();
                        }
                    });
        } catch (Exception e){
            Utils.log("Error get purchased " + e.getMessage());
        }
    }

    //----------------------------------------------------------------------------------------
    public void initAd()
    {
        // Refreshes premium status with hasPremium, then on the UI thread either hides the bottom
        // banner (premium) or loads an ad into it.
        Utils.log("initAd");

        // The lookup returns null in layouts without the banner, which is why both uses below
        // check for null.
        AdView adView = (AdView)findViewById(R.id.ad_bottom);

        UtilsSharedPreferences pref = new UtilsSharedPreferences(getBaseContext());

        hasPremium(new INextListener() {
            @Override
            public void next() {
                // View changes are posted to the UI thread because the code does not assume the
                // billing callback runs there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean noAds                 = pref.getBoolean(GlobalConstants.PREF_KEY_NO_ADS, false);

                        Utils.log("NO ADS " + noAds);

                        if(noAds)
                        {
                            if(adView != null)
                                adView.setVisibility(View.GONE);
                        }
                        else
                        {
                            // Boolean.parseBoolean returns true only for "true", ignoring case.
                            // Any other value of the admob_test resource skips the test-device
                            // setup.
                            boolean isTest  = Boolean.parseBoolean(getString(R.string.admob_test));

                            if(isTest) {
                                // These device ids are registered as test devices before the
                                // request is built.
                                List<String> testDeviceIds = new ArrayList<String>();
                                testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
                                testDeviceIds.add("8420375F26B859294BFBE9F5E2AE86D7");
                                RequestConfiguration configuration =
                                        new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                                MobileAds.setRequestConfiguration(configuration);
                            }

                            AdRequest adRequest = new AdRequest.Builder()
                                    .build();
                            if(adView != null)
                                adView.loadAd(adRequest);
                        }
                    }
                });
            }
        });
    }

    //----------------------------------------------------------------------------------------
    public void makeSanitizeDialog(final OnClickListener aListener)
    {
        // Modal popup with two choices. Upgrade opens the store. Limit keeps the first two stored
        // stations, clears PREF_KEY_FORCE_LIMIT and then calls aListener, which must be non-null
        // on that path.
        final PopupView p = (PopupView)findViewById(R.id.view_popup);
        p.setTitle(getString(R.string.app_name));
        p.setModal(true);
        p.setMessage(getString(R.string.text_need_to_limit_or_upgrade));
        p.setTheme(Utils.getTheme(this));

        p.setOnYesNoButtonClick(R.id.button_popup_yes, getString(R.string.button_upgrade), new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
                goToPendlerStore();
            }
        });

        p.setOnYesNoButtonClick(R.id.button_popup_no, getString(R.string.button_limit), new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
                UtilsSharedPreferences pref = new UtilsSharedPreferences(getBaseContext());
                DataAccess da                    = new DataAccess(getBaseContext());
                List<Station> stations = da.getStations();
                int count                        = 0;

                // Keep the first two stations, remove the rest
                for(Station s : stations)
                {
                    // count is the station's index, so indices 0 and 1 survive. With five
                    // stations, the ones at indices 2, 3 and 4 are removed by UIC.
                    if(count > 1)
                        da.removeStation(s.UIC);

                    count++;
                }

                // Only the limit path clears this flag. Choosing upgrade leaves it set.
                pref.putBoolean(GlobalConstants.PREF_KEY_FORCE_LIMIT, false);

                aListener.onClick(null);
            }
        });
        p.setInvert(R.id.button_popup_no);
        p.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------
    public void makeBuyDialog(String aMessage)
    {
        // Generic premium upsell: yes opens the in-app store, and no just hides the popup.
        final PopupView p = (PopupView)findViewById(R.id.view_popup);
        p.setTitle(getString(R.string.app_name));
        p.setMessage(aMessage);
        p.setTheme(Utils.getTheme(this));

        p.setOnYesNoButtonClick(R.id.button_popup_yes, getString(R.string.button_yes_please), new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
                goToPendlerStore();
            }
        });

        p.setOnYesNoButtonClick(R.id.button_popup_no, getString(R.string.button_not_now), new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                p.setVisibility(View.GONE);
            }
        });
        p.setInvert(R.id.button_popup_no);
        p.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------
    public void showToast(String aMessage)
    {
        Toast.makeText(this, aMessage, Toast.LENGTH_SHORT).show();
    }

    //----------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
    }

    //----------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();
        // hideProgress also resets m_IsProgressShown, so a state save that happens after pausing
        // records false and the bar is not restored.
        hideProgress();
    }

    //----------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate.
        outState.putBoolean("IS_SHOWN", m_IsProgressShown);
    }

    //----------------------------------------------------------------------------------------
    public void showProgress()
    {
        // The view is looked up on every call. It is black by default and switched to white under
        // the night theme so it stays visible on the darker background.
        m_IsProgressShown = true;
        m_Progress        = (PendlerProgressBar)findViewById(R.id.progress_bar);

        m_Progress.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorBlack));

        if(Utils.getTheme(this) == GlobalConstants.THEME_NIGHT)
            m_Progress.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorWhite));

        m_Progress.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------
    public void hideProgress()
    {
        try
        {
            m_IsProgressShown = false;

            // The null check covers calls made when showProgress never ran, such as from onPause
            // or the consent callbacks.
            if(m_Progress != null)
                m_Progress.setVisibility(View.GONE);

            m_Progress = null;
        }
        catch(Exception aEx)
        {

        }
    }

    //----------------------------------------------------------------------------------------
    private Handler m_Handler = new Handler()
    {
        // On any message, hides the progress bar. It then shows a no-feeds toast when the
        // application's Feeds list is empty, and otherwise opens FeedListActivity.
        @Override
        public void handleMessage(Message aMsg)
        {
            hideProgress();

            if(PendlerPalApplication.Feeds.size() == 0)
                Toast.makeText(getBaseContext(), getString(R.string.text_error_no_feeds), Toast.LENGTH_SHORT).show();
            else
            {
                Intent in = new Intent(getBaseContext(), FeedListActivity.class);
                startActivity(in);
            }
        }
    };
}

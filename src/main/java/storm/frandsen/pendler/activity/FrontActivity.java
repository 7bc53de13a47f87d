/*
 * Shows the user's saved stations as a list, with a header that switches between departure and
 * arrival boards and a row of train types that act as filters. loadData updates the header, starts
 * PendlerService to check the stations, shows the welcome, limit or buy dialogs, and starts a
 * version check. The service's answers come back as local broadcasts, which m_Receiver handles by
 * rebuilding m_Items from PendlerPalApplication.Stations or by showing the error layout. The
 * receiver is registered in onResume before loadData runs and unregistered in onPause, so results
 * arrive only while the screen is in front.
 */
package storm.frandsen.pendler.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;

import storm.frandsen.pendler.DataAccess;
import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.PendlerService;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.UtilsSharedPreferences;
import storm.frandsen.pendler.adapters.StationAdapter;
import storm.frandsen.pendler.data.Station;
import storm.frandsen.pendler.data.Train;
import storm.frandsen.pendler.view.TrainTypeView;

public class FrontActivity extends BaseActivity {

    /**
     * Creating the {@link BroadcastReceiver} does not in any way
     * activate it. It has to be registered.
     * This is done in onResume
     *
     */
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch handles one of the four actions added to the IntentFilter in onResume.
            if (intent.getAction().equals("storm.frandsen.pendler.CHECK_VERSION_FAILED")) {
                // Pretty serious error - we need to show a dialog where the user
                // can press - update now or not!
                hideProgress();
                Utils.log("Version is not OK");
                makeUpdateDialog();
            } else if (intent.getAction().equals("storm.frandsen.pendler.CHECK_VERSION_OK")) {
                Utils.log("Version is OK!");
            } else if (intent.getAction().equals("storm.frandsen.pendler.CHECK_STATIONS_OK")) {
                hideProgress();
                m_LayoutError.setVisibility(View.GONE);
                m_SwipeRefresh.setRefreshing(false);

                // The train types are rebuilt on every success, so a type that no longer appears
                // at any station drops out of the type view.
                m_TrainTypes.clear();

                DataAccess da = new DataAccess(getBaseContext());
                ArrayList<String> trainTypeFilters = da.getFilters();

                m_Items.clear();
                // The same Station objects from the application list go into m_Items, and their
                // Trains field is replaced below, so the filtering also changes the shared
                // application list.
                for (Station station: PendlerPalApplication.Stations) {
                    m_Items.add(station);
                    for (Train train: station.Trains) {
                        // Types are collected from the unfiltered trains before the replacement at
                        // 79, so filtered-out types stay visible and can be tapped to turn them
                        // back on. Example: trains of types A, B, A with filters [A] give
                        // m_TrainTypes [A, B], and the station keeps its two A trains.
                        if (!m_TrainTypes.contains(train.RealType)) {
                            m_TrainTypes.add(train.RealType);
                        }
                    }
                    ArrayList<Train> trains = new ArrayList<>();
                    for (Train train: station.Trains) {
                        if (trainTypeFilters.contains(train.RealType)) {
                            trains.add(train);
                        }
                    }
                    station.Trains = trains;
                }

                m_TrainTypeView.setTrainTypes(m_TrainTypes);
                m_Adapter.notifyDataSetChanged();

            } else if (intent.getAction().equals("storm.frandsen.pendler.CHECK_STATIONS_FAILED")) {
                hideProgress();
                m_SwipeRefresh.setRefreshing(false);
                // notifyDataSetChanged lets the ListView show its empty view for the cleared list,
                // so hiding m_LayoutEmpty must come after it for only the error layout to remain
                // visible.
                m_TrainTypeView.clearTrainTypes();
                m_Items.clear();
                m_Adapter.notifyDataSetChanged();
                m_LayoutEmpty.setVisibility(View.GONE);
                // SHOULD PROBABLY DO .setVisibility(View.GONE) on SWIPE-REFRESH
                m_LayoutError.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * This is the adapter's backing list. The receiver changes it in place and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<Station> m_Items = new ArrayList<>();
    /**
     * Holds the distinct RealType values across all stations, in the order they are first seen.
     */
    private ArrayList<String> m_TrainTypes = new ArrayList<>();
    private StationAdapter m_Adapter;
    private LinearLayout m_LayoutError;
    private TextView m_TextBoardType;
    private ImageView m_ImageBoardType;
    private RelativeLayout m_LayoutInfo;
    private TrainTypeView m_TrainTypeView;
    private LinearLayout m_LayoutEmpty;
    private ListView m_ListStations;
    private SwipeRefreshLayout m_SwipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_front);

        m_LayoutError = findViewById(R.id.layout_error);
        m_TextBoardType = findViewById(R.id.text_departure_arrival);
        m_ImageBoardType = findViewById(R.id.image_board_type);
        m_LayoutInfo = findViewById(R.id.layout_info);
        m_TrainTypeView = findViewById(R.id.train_type_view);
        m_LayoutEmpty = findViewById(R.id.layout_empty);
        m_ListStations = findViewById(R.id.list_stations);
        m_SwipeRefresh = findViewById(R.id.swipe_refresh);


        m_Adapter = new StationAdapter(getBaseContext(), m_Items);
        m_ListStations.setAdapter(m_Adapter);
        // When m_Items is empty the ListView shows m_LayoutEmpty, which is also the tap target for
        // adding a station (see 142).
        m_ListStations.setEmptyView(m_LayoutEmpty);

        m_TrainTypeView.setOnTrainTypeClickListener( traintype -> {
            addFilter(traintype);
        });

        m_TextBoardType.setOnClickListener( v -> {
            clickBoardType();
        });

        m_ImageBoardType.setOnClickListener( v -> {
            clickBoardType();
        });

        // With FLAG_ACTIVITY_CLEAR_TOP, an AddStationActivity already in the task is brought
        // forward and the activities above it are closed.
        m_LayoutEmpty.setOnClickListener( view -> {
            PendlerPalApplication.logEvent("Action", "Add Station");
            Intent intent = new Intent(view.getContext(), AddStationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        m_ListStations.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // position indexes m_Items directly, because no header views are added to the
                // list.
                Station station = m_Items.get(position);
                station.UseCurrentTime = true;
                // The application's station list is reduced to this one station, and BoardActivity
                // is started with a bare intent that carries no station.
                PendlerPalApplication.clearStations();
                PendlerPalApplication.addStation(station);

                PendlerPalApplication.logEvent("Action", "Show Station", station.Name);
                UtilsSharedPreferences usp = new UtilsSharedPreferences(getBaseContext());
                // The board type for an opened station comes from the stored preference, which
                // defaults to departures, and not from the toggle on this screen.
                boolean arrivals = usp.getBoolean(GlobalConstants.PREF_KEY_SHOW_ARRIVALS, false);
                if (arrivals) {
                    PendlerPalApplication.CurrentBoardType = PendlerPalApplication.BOARD_TYPE_ARRIVAL;
                } else {
                    PendlerPalApplication.CurrentBoardType = PendlerPalApplication.BOARD_TYPE_DEPARTURE;
                }

                Intent intent = new Intent(getBaseContext(), BoardActivity.class);
                startActivity(intent);
            }
        });

        m_SwipeRefresh.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh skips the progress overlay because the swipe spinner is already
                // showing. The receiver stops that spinner on both success and failure.
                loadData(false);
            }
        });

        PendlerPalApplication.logScreen(this, "NewFront");
    }

    /**
     * Flips the global board type and reloads. Any value other than departure becomes departure.
     */
    private void clickBoardType() {
        String eventMessage;
        if (PendlerPalApplication.CurrentBoardType == PendlerPalApplication.BOARD_TYPE_DEPARTURE) {
            PendlerPalApplication.CurrentBoardType = PendlerPalApplication.BOARD_TYPE_ARRIVAL;
            eventMessage = "Arrival";
        } else {
            PendlerPalApplication.CurrentBoardType = PendlerPalApplication.BOARD_TYPE_DEPARTURE;
            eventMessage = "Departure";
        }
        PendlerPalApplication.logEvent("Refresh New Board", eventMessage);
        loadData(true);
    }

    /**
     * The header text always names the current board type, while the station list itself is
     * updated later and asynchronously by m_Receiver. Callers pass true to show the progress
     * overlay, which the receiver hides.
     */
    public void loadData(boolean showProgressBar) {
        UtilsSharedPreferences usp = new UtilsSharedPreferences(getBaseContext());
        DataAccess da = new DataAccess(getBaseContext());

        m_SwipeRefresh.setVisibility(View.VISIBLE);
        m_LayoutInfo.setVisibility(View.VISIBLE);

        if (showProgressBar) {
            showProgress();
        }

        // The label names the board being shown, but the image's content description names what a
        // tap does. On the arrival board it reads as "show" plus departure.
        if (PendlerPalApplication.CurrentBoardType == PendlerPalApplication.BOARD_TYPE_ARRIVAL) {
            m_TextBoardType.setText(getString(R.string.text_arrival));
            // The night theme uses the dark variants of the button drawables.
            if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT) {
                m_ImageBoardType.setImageResource(R.drawable.button_arrival_dark);
            } else {
                m_ImageBoardType.setImageResource(R.drawable.button_arrival);
            }
            m_ImageBoardType.setContentDescription(getString(R.string.text_accessibility_show) + " " + getString(R.string.text_departure));
        } else {
            m_TextBoardType.setText(getString(R.string.text_departure));
            if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT) {
                m_ImageBoardType.setImageResource(R.drawable.button_departure_dark);
            } else {
                m_ImageBoardType.setImageResource(R.drawable.button_departure);
            }
            m_ImageBoardType.setContentDescription(getString(R.string.text_accessibility_show) + " " + getString(R.string.text_arrival));
        }

        // An exception from starting the service is logged and otherwise ignored, so loadData
        // still goes on to the dialog checks.
        try {
            Utils.log("Before CHECK_STATIONS");
            Intent serviceIntent = new Intent(getBaseContext(), PendlerService.class);
            serviceIntent.addCategory("storm.frandsen.pendler.CHECK_STATIONS");
            startService(serviceIntent);
        } catch (Exception e) {
            Utils.log("Just ignore");
        }

        // The first_message preference defaults to true. While it is true, only the welcome dialog
        // is shown, and the limit check, buy dialog and version check are skipped on that call.
        if (usp.getBoolean(getString(R.string.first_message), true)) {
            makeWelcomeDialog(FrontActivity.this);
        } else {
            String showBuyDialog = usp.getString(GlobalConstants.PREF_KEY_SHOW_BUY_DIALOG, "");

            // Users with the no-ads flag skip both the station limit and the buy dialog, but they
            // still get the version check below.
            if (!usp.getBoolean(GlobalConstants.PREF_KEY_NO_ADS, false)) {
                // Going over the free station count sets the force-limit flag and shows the
                // sanitize dialog. Its button calls loadData again, which repeats this check.
                if (da.getStations().size() > GlobalConstants.NUMBER_OF_STATIONS_FOR_FREE) {
                    // Sanitize
                    usp.putBoolean(GlobalConstants.PREF_KEY_FORCE_LIMIT, true);

                    makeSanitizeDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadData(true);
                        }
                    });
                } else {

                    // The preference holds the date the buy dialog was last shown. An empty string
                    // means it has never been shown, so the date is stored and the dialog shown at
                    // once.
                    if (showBuyDialog.equals("")) {
                        // First date - set the current date
                        usp.putString(GlobalConstants.PREF_KEY_SHOW_BUY_DIALOG, Utils.getCurrentDateNormal());
                        makeBuyDialog(getString(R.string.text_buy_teaser));
                    } else {
                        // We have a date - check if we're to show it
                        Calendar cBuyDate = Utils.parseDate(showBuyDialog);
                        // c becomes now minus 336 hours (24 × 14). Example: a stored date 20 days
                        // ago is earlier than c, so the dialog shows and the date resets to today.
                        // A stored date 3 days ago shows nothing.
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.HOUR, -24*14);
                        if (cBuyDate.getTimeInMillis() < c.getTimeInMillis()) {
                            // More than 14 days have passed since the stored date.
                            // Show dialog and reset the current date
                            usp.putString(GlobalConstants.PREF_KEY_SHOW_BUY_DIALOG, Utils.getCurrentDateNormal());
                            makeBuyDialog(getString(R.string.text_buy_teaser));
                        }
                    }
                }
            }

            // Check if your version is OK
            try {
                Utils.log("Start service");
                Intent serviceIntent = new Intent(getBaseContext(), PendlerService.class);
                serviceIntent.addCategory("storm.frandsen.pendler.CHECK_VERSION");
                startService(serviceIntent);
            } catch (Exception e) {
                Utils.log("Just ignore");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for this request code is only logged and has no other effect.
        if (requestCode == 91919191) {
            Utils.log("USER HAS " + resultCode);
        }
    }

    /**
     * Toggles a train type in the stored filters and then reloads. At least one type must stay
     * selected: with filters [A], tapping A shows a toast and returns without reloading, and with
     * [A, B], tapping A leaves [B].
     */
    private void addFilter(String trainType) {
        DataAccess da = new DataAccess(getBaseContext());
        ArrayList<String> trainTypeFilters = da.getFilters();
        if (trainTypeFilters.contains(trainType)) {
            if (trainTypeFilters.size() <= 1) {
                showToast("You must have one train type selected");
                return;
            } else {
                da.removeFilter(trainType);
            }
        } else {
            da.addFilter(trainType);
        }

        loadData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        init("Front");

        // The receiver is registered before loadData so that broadcasts from the service calls
        // started there are caught.
        IntentFilter filter = new IntentFilter();
        filter.addAction("storm.frandsen.pendler.CHECK_VERSION_FAILED");
        filter.addAction("storm.frandsen.pendler.CHECK_VERSION_OK");
        filter.addAction("storm.frandsen.pendler.CHECK_STATIONS_FAILED");
        filter.addAction("storm.frandsen.pendler.CHECK_STATIONS_OK");
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(m_Receiver, filter);

        // Every resume reloads the list and starts both service checks again.
        loadData(true);
        initAd();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any exception from unregistering is swallowed, and pausing continues.
        try {
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(m_Receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open side menu first, and only leaves the screen when the menu is already
        // closed.
        if (isSideMenuOpen()) {
            closeSideMenu();
        } else {
            super.onBackPressed();
        }
    }
}

/*
 * Shows a departure or arrival board for the station on top of the application's station stack.
 * loadData runs on each resume, filter change, board toggle, swipe or tap on the update row. Its
 * worker thread holds a shared lock while it checks the free-station limit, fetches board pages,
 * collects train types and filters by stored types. It then inserts date header and update rows,
 * drops repeated date-times and posts the list to m_Handler. On the UI thread the handler
 * refreshes the header, the board toggle and the adapter's list, then highlights the selected
 * train. The worker writes m_Station, m_StationExists and m_TrainTypes, which the handler and
 * click listeners read later.
 */
package storm.frandsen.pendler.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import storm.frandsen.pendler.AdapterTypeEnum;
import storm.frandsen.pendler.DataAccess;
import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.PendlerService;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.UtilsSharedPreferences;
import storm.frandsen.pendler.WebAccess;
import storm.frandsen.pendler.adapters.TrainAdapter;
import storm.frandsen.pendler.data.Station;
import storm.frandsen.pendler.data.Train;
import storm.frandsen.pendler.view.OnTrainTypeClickListener;
import storm.frandsen.pendler.view.PopupView;
import storm.frandsen.pendler.view.TrainTypeView;

public class BoardActivity extends BaseActivity {
    private ArrayList<Train> m_Items;
    private TrainAdapter m_Adapter;
    private TextView m_TextEmpty;
    private TextView m_TextBoardType;
    private TrainTypeView m_TrainTypeView;
    private ListView m_ListView;
    private SwipeRefreshLayout m_SwipeRefresh;
    /**
     * Replaced by each load with the application's last station, so it stays null until the first
     * worker run gets that far.
     */
    private Station m_Station;
    /**
     * Set by the worker to whether DataAccess has this station's UIC saved. It decides between the
     * add and delete icons in the handler and between the two popups in deleteStation.
     */
    private boolean m_StationExists = false;
    /**
     * Holds the distinct RealType of every fetched train, taken before filtering, so the type view
     * still lists types that are currently filtered out. The worker clears and refills it, and the
     * handler reads it.
     */
    private ArrayList<String> m_TrainTypes = new ArrayList<>();
    private ImageView m_ImageBoardType;

    /**
     * Created on the thread that constructs the activity, so the worker in loadData reports back
     * here on the UI thread. Codes: 0 carries the rebuilt list, 2 means the free station limit
     * was exceeded, and any other value means failure, which shows a toast and closes the screen.
     */
    private Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs before the code is checked, so the progress overlay and the swipe spinner stop
            // on success and on failure alike.
            hideProgress();
            m_SwipeRefresh.setRefreshing(false);

            if (msg.what == 0) {
                m_TrainTypeView.setTrainTypes(m_TrainTypes);

                // The same pattern repeats through this method: THEME_NIGHT picks the dark
                // drawable variant and any other theme picks the light one.
                if (m_StationExists) {
                    if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT) {
                        getHeader().getRightImage().setImageResource(R.drawable.button_cancel_dark);
                    } else {
                        getHeader().getRightImage().setImageResource(R.drawable.button_cancel);
                    }

                    getHeader().getRightImage().setContentDescription(getString(R.string.text_accessibility_delete_station));
                } else {
                    if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT) {
                        getHeader().getRightImage().setImageResource(R.drawable.button_add_dark);
                    } else {
                        getHeader().getRightImage().setImageResource(R.drawable.button_add);
                    }

                    getHeader().getRightImage().setContentDescription(getString(R.string.text_accessibility_add_station));
                }

                getHeader().setTitle(m_Station.Name);

                // The label names the board being shown, while the image's content description
                // names the other board, because tapping it calls clickBoardType, which switches
                // to that other board.
                if (PendlerPalApplication.CurrentBoardType == PendlerPalApplication.BOARD_TYPE_DEPARTURE)
                {
                    m_TextBoardType.setText(getString(R.string.text_departure));

                    if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT) {
                        m_ImageBoardType.setImageResource(R.drawable.button_departure_dark);
                    } else {
                        m_ImageBoardType.setImageResource(R.drawable.button_departure);
                    }

                    m_ImageBoardType.setContentDescription(getString(R.string.text_accessibility_show) + " " + getString(R.string.text_arrival));
                }
                else
                {
                    m_TextBoardType.setText(getString(R.string.text_arrival));

                    if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT) {
                        m_ImageBoardType.setImageResource(R.drawable.button_arrival_dark);
                    } else {
                        m_ImageBoardType.setImageResource(R.drawable.button_arrival);
                    }

                    m_ImageBoardType.setContentDescription(getString(R.string.text_accessibility_show) + " " + getString(R.string.text_departure));
                }

                // The adapter's list changes only here, on the UI thread, just before it is told.
                m_Items.clear();
                // For code 0, msg.obj is the items list built by loadData, so the unchecked cast
                // matches what the worker sends.
                m_Items.addAll((ArrayList<Train>) msg.obj);
                m_Adapter.notifyDataSetChanged();

                // If SelectedTrainId is null, every row is skipped. If no row matches, index ends
                // at m_Items.size(), and nothing is highlighted or scrolled.
                int index = 0;
                for (Train train : m_Items) {
                    if (m_Station.SelectedTrainId == null)
                        continue;
                    if (train.getId().equals(m_Station.SelectedTrainId))
                        break;
                    index++;
                }

                Utils.log("INDEX " + m_Station.SelectedTrainId);
                Utils.log("INDEX " + index);

                if (m_Station.SelectedTrainId != null && index < m_Items.size()) {
                    m_Adapter.setSelectedTrain(m_Station.SelectedTrainId);
                    // Scrolls two rows past the match. For example, a selected train at index 2
                    // scrolls to position 4.
                    m_ListView.smoothScrollToPosition(index + 2);
                }
            }
            else if (msg.what == 2)
            {
                // Code 2 means there are more saved stations than the free limit allows without
                // premium; the dialog's button closes the board.
                makeSanitizeDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
            else
            {
                // Code 1 is posted when there is no last station, when the board is empty, or when
                // any exception occurs in the worker.
                showToast(getString(R.string.text_error_travel_planner_no_response));
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android refuses window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_board);

        m_ImageBoardType = (ImageView)findViewById(R.id.image_board_type);
        m_TextBoardType = (TextView)findViewById(R.id.text_departure_arrival);
        m_TextEmpty = (TextView)findViewById(R.id.text_empty);
        m_TrainTypeView = (TrainTypeView)findViewById(R.id.train_type_view);

        m_Items = new ArrayList<>();
        m_SwipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        m_ListView = (ListView) findViewById(R.id.list_afgange);
        // The adapter holds m_Items itself, so the handler mutates that list in place rather than
        // replacing it.
        m_Adapter = new TrainAdapter(BoardActivity.this, m_Items);
        m_ListView.setAdapter(m_Adapter);
        m_ListView.setEmptyView(m_TextEmpty);

        m_TrainTypeView.setOnTrainTypeClickListener(new OnTrainTypeClickListener() {
            @Override
            public void clicked(String trainType) {
                addFilter(trainType);
            }
        });

        m_SwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Passes false so no progress overlay appears on top of the swipe spinner; the
                // handler stops the spinner when the load ends.
                loadData(false);
            }
        });

        m_TextBoardType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickBoardType();
            }
        });

        m_ImageBoardType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickBoardType();
            }
        });

        m_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes m_Items directly, which also holds date header and update
                // rows, so AdapterType decides what a long press does.
                final Train train = m_Items.get(position);

                if (train.AdapterType == AdapterTypeEnum.Train) {
                    UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                    // Following a train requires the no-ads preference; without it a buy dialog
                    // appears. Only train rows consume the long press; header and update rows
                    // return false.
                    boolean premium = prefs.getBoolean(GlobalConstants.PREF_KEY_NO_ADS, false);

                    if (premium) {
                        makeFollowTrainDialog(train, "Board", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // After the follow dialog's action, the header is re-initialised
                                // with the last station's name, or with a bare label if the stack
                                // is empty.
                                Station station = PendlerPalApplication.getLastStation();

                                if (station != null) {
                                    init("Station " + station.Name);
                                } else {
                                    init("Station ");
                                }
                            }
                        });
                    }
                    else
                    {
                        makeBuyDialog(getString(R.string.text_feature_requires_premium_trains));
                    }

                    return true;
                }

                return false;
            }
        });

        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final Train train = m_Items.get(position);

                // Raising Reload makes the next load fetch one more page. Clearing the selection
                // stops the reloaded list from scrolling back to an earlier train.
                if (train.AdapterType == AdapterTypeEnum.Update) {
                    Station station = PendlerPalApplication.getLastStation();
                    station.Reload++;
                    station.SelectedTrainId = null;
                    loadData(true);
                } else if (train.AdapterType == AdapterTypeEnum.Train) {
                    // Stored on the station so that, when this board is shown again, the handler
                    // highlights and scrolls to this train.
                    PendlerPalApplication.getLastStation().SelectedTrainId = train.getId();

                    PendlerPalApplication.logEvent("Show Journey", train.Name);

                    PendlerPalApplication.addJourney(train);

                    Intent intent = new Intent(getBaseContext(), JourneyActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });

        PendlerPalApplication.logScreen(BoardActivity.this, "Board");
    }

    /**
     * Always shows the delete icon and sends the right button to deleteStation. If the station is
     * not saved, the next handler run swaps in the add icon, and deleteStation offers to add it.
     */
    private void updateSideMenu()
    {
        if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT) {
            getHeader().getRightImage().setImageResource(R.drawable.button_cancel_dark);
        } else {
            getHeader().getRightImage().setImageResource(R.drawable.button_cancel);
        }

        getHeader().getRightImage().setContentDescription(getString(R.string.text_accessibility_delete_station));
        getHeader().setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteStation();
            }
        });
    }

    /**
     * Flips the application-wide CurrentBoardType, which the worker reads for the fetch and the
     * handler reads for the label, then reloads with the progress overlay.
     */
    private void clickBoardType() {
        String boardType = "";
        if (PendlerPalApplication.CurrentBoardType == PendlerPalApplication.BOARD_TYPE_DEPARTURE) {
            PendlerPalApplication.CurrentBoardType = PendlerPalApplication.BOARD_TYPE_ARRIVAL;
            boardType = "Arrival";
        } else {
            PendlerPalApplication.CurrentBoardType = PendlerPalApplication.BOARD_TYPE_DEPARTURE;
            boardType = "Departure";
        }

        PendlerPalApplication.logEvent("Refresh Board", boardType);

        loadData(true);
    }

    /**
     * Toggles one stored train-type filter and reloads. This method never removes the last
     * remaining filter: with filters [IC], tapping IC shows the toast and keeps it.
     */
    private void addFilter(String trainType) {
        DataAccess dataAccess = new DataAccess(getBaseContext());

        ArrayList<String> filters = dataAccess.getFilters();

        if (filters.contains(trainType)) {
            if (filters.size() <= 1) {
                showToast("You must have one train type selected");
                return;
            }

            dataAccess.removeFilter(trainType);
        } else {
            dataAccess.addFilter(trainType);
        }

        loadData(true);
    }

    /**
     * Fills the shared popup with a delete confirmation for a saved station, or an add
     * confirmation otherwise. Both share the same No handler.
     */
    private void deleteStation() {
        final PopupView popupView = (PopupView) findViewById(R.id.view_popup);

        if (m_StationExists) {
            popupView.setTitle(getString(R.string.text_delete_station_title));
            popupView.setMessage(getString(R.string.text_delete_station_info));
            popupView.setTheme(Utils.getTheme(this));
            popupView.setOnYesNoButtonClick(R.id.button_popup_yes, getString(R.string.button_yes), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupView.setVisibility(View.GONE);

                    PendlerPalApplication.logEvent("Delete Station", m_Station.Name);

                    // Deleting pops the station off the stack, removes it by UIC, and clears the
                    // widget preference if the widget pointed at it. It then asks PendlerService
                    // to refresh and returns to FrontActivity.
                    PendlerPalApplication.popLastStation();

                    new DataAccess(getBaseContext()).removeStation(m_Station.UIC);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                    String stationWidget = prefs.getString("STATION_WIDGET", "");

                    if (stationWidget.equals(m_Station.UIC)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("STATION_WIDGET", "");
                        // commit writes synchronously, so the cleared widget station is stored
                        // before the service refresh starts.
                        editor.commit();
                    }

                    Intent intent = new Intent(getBaseContext(), PendlerService.class);
                    intent.addCategory("storm.frandsen.pendler.REFRESH");
                    startService(intent);

                    intent = new Intent(getBaseContext(), FrontActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            popupView.setTitle(getString(R.string.text_add_station_title));
            popupView.setMessage(getString(R.string.text_add_station_info));
            popupView.setTheme(Utils.getTheme(this));
            popupView.setOnYesNoButtonClick(R.id.button_popup_yes, getString(R.string.button_yes), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupView.setVisibility(View.GONE);

                    PendlerPalApplication.logEvent("Add Station", m_Station.Name);

                    // After saving, the reload finds the UIC in DataAccess, sets m_StationExists
                    // and lets the handler switch the icon to delete; updateSideMenu rewires the
                    // right button straight away.
                    new DataAccess(getBaseContext()).addStation(m_Station.Name, m_Station.UIC, m_Station.Latitude, m_Station.Longitude);

                    showToast(getString(R.string.text_add_station_ok));

                    loadData(true);
                    init("Station");
                    updateSideMenu();
                }
            });
        }

        popupView.setOnYesNoButtonClick(R.id.button_popup_no, getString(R.string.button_no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupView.setVisibility(View.GONE);
            }
        });

        popupView.setInvert(R.id.button_popup_no);

        popupView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The load starts before the null check. With no last station, the worker posts code 1, so
        // a toast appears in addition to the finish call below.
        loadData(true);

        initAd();

        Station station = PendlerPalApplication.getLastStation();

        if (station != null) {
            init("Station " + station.Name);
            updateSideMenu();
        } else {
            finish();
        }
    }

    /**
     * loading=true shows the progress overlay; every path through the handler hides it again.
     */
    public void loadData(final boolean loading) {
        if (loading) {
            showProgress();
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Serialises loads, so a swipe refresh that overlaps the onResume load cannot
                // interleave its clears and adds on m_TrainTypes.
                synchronized (PendlerPalApplication.LockLoad) {
                    try {
                        DataAccess dataAccess = new DataAccess(getBaseContext());
                        UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                        WebAccess webAccess = new WebAccess(getBaseContext());

                        ArrayList<Station> stations = dataAccess.getStations();

                        boolean premium = prefs.getBoolean(GlobalConstants.PREF_KEY_NO_ADS, false);

                        // Boards load only while the saved station count is at most
                        // NUMBER_OF_STATIONS_FOR_FREE, or when premium is set; otherwise code 2 is
                        // posted.
                        if (stations.size() <= GlobalConstants.NUMBER_OF_STATIONS_FOR_FREE || premium) {

                            m_Station = PendlerPalApplication.getLastStation();

                            if (m_Station != null) {
                                m_StationExists = dataAccess.getStation(m_Station.UIC) != null;

                                ArrayList<Train> trains;

                                // UseCurrentTime fetches from the present moment; otherwise the
                                // board starts at the station's stored Date and Time.
                                if (m_Station.UseCurrentTime) {
                                    trains = webAccess.getBoard(m_Station.UIC, PendlerPalApplication.CurrentBoardType, PendlerPalApplication.CurrentCountry);
                                } else {
                                    trains = webAccess.getBoard(m_Station.UIC, PendlerPalApplication.CurrentBoardType, m_Station.Date, m_Station.Time, PendlerPalApplication.CurrentCountry);
                                }

                                // Each reload fetches the next page, starting from the last train already loaded
                                for (int r = 0; r < m_Station.Reload; r++) {
                                    String d = "";
                                    String t = "";

                                    // The last non-null train's Date and Time become the start of
                                    // the next fetch. Each pass re-scans the growing list, so with
                                    // Reload=2 the second fetch starts after page one and the
                                    // third after page two.
                                    for (Train train : trains) {
                                        if (train != null) {
                                            d = train.Date;
                                            t = train.Time;
                                        }
                                    }

                                    trains.addAll(webAccess.getBoard(m_Station.UIC, PendlerPalApplication.CurrentBoardType, d, t, PendlerPalApplication.CurrentCountry));
                                }

                                if (trains.size() == 0) {
                                    // An empty board goes through the catch below, posting code 1,
                                    // which shows a toast and closes the screen.
                                    throw new Exception("No trains");
                                }

                                m_TrainTypes.clear();

                                for (Train train : trains) {
                                    if (!m_TrainTypes.contains(train.RealType)) {
                                        m_TrainTypes.add(train.RealType);
                                    }
                                }

                                ArrayList<String> filters = dataAccess.getFilters();

                                if (trains.size() > 0) {
                                    ArrayList<Train> allowedTrains = new ArrayList<>();

                                    for (Train train : trains) {
                                        // Only trains whose RealType is among the stored filters
                                        // are kept and marked as Train rows. The rest are dropped
                                        // here, though m_TrainTypes still lists their types.
                                        if (filters.contains(train.RealType)) {
                                            train.AdapterType = AdapterTypeEnum.Train;
                                            allowedTrains.add(train);
                                        }
                                    }

                                    ArrayList<Train> withDateHeaders = new ArrayList<>();

                                    String lastDate = "";

                                    // Insert a date header row whenever the date changes
                                    for (Train train : allowedTrains) {
                                        // A header goes before the first train of each new date,
                                        // never before the very first train. For dates A, A, B the
                                        // rows are A, A, header(B), B, with the header's Date
                                        // holding the pretty form.
                                        if (!lastDate.equals("") && !lastDate.equals(train.Date)) {
                                            Train datePlaceholder = new Train();
                                            datePlaceholder.AdapterType = AdapterTypeEnum.Date;
                                            datePlaceholder.Date = train.getPrettyDate();
                                            withDateHeaders.add(datePlaceholder);
                                        }

                                        lastDate = train.Date;
                                        withDateHeaders.add(train);
                                    }

                                    allowedTrains.clear();

                                    for (Train train : withDateHeaders) {
                                        allowedTrains.add(train);
                                    }

                                    // The update row is added only when at least one train passed
                                    // the filters, so an all-filtered board shows just the empty
                                    // view.
                                    if (allowedTrains.size() > 0) {
                                        Train t = new Train();
                                        t.AdapterType = AdapterTypeEnum.Update;
                                        allowedTrains.add(t);
                                    }

                                    trains = allowedTrains;
                                }

                                ArrayList<Train> items = new ArrayList<>();

                                String lastTime = "";

                                // Skip consecutive rows with the same date and time
                                for (Train train : trains) {
                                    // Compares only with the last kept row. For date-times 10:00,
                                    // 10:00, 10:05, 10:00, the second row is dropped and the
                                    // fourth is kept.
                                    if (lastTime.equals("")) {
                                        lastTime = train.getDateTime();
                                        items.add(train);
                                    } else if (!lastTime.equals(train.getDateTime())) {
                                        lastTime = train.getDateTime();
                                        items.add(train);
                                    }
                                }

                                // The list travels as msg.obj; the handler copies it into m_Items
                                // on the UI thread.
                                m_Handler.obtainMessage(0, items).sendToTarget();
                            } else {
                                m_Handler.sendEmptyMessage(1);
                            }
                        }
                        else
                        {
                            m_Handler.sendEmptyMessage(2);
                        }
                    } catch (Exception ex) {
                        m_Handler.sendEmptyMessage(1);
                    }
                }
            }
        };

        thread.start();
    }

    @Override
    public void onBackPressed() {
        // An open side menu is closed first, and the board stays on screen.
        if (isSideMenuOpen()) {
            closeSideMenu();
        } else {
            // Leaving the board pops its station. The app then returns to the journey screen if
            // any journeys remain, or to FrontActivity otherwise.
            PendlerPalApplication.popLastStation();

            if (PendlerPalApplication.getJourneySize() > 0) {
                Intent intent = new Intent(getBaseContext(), JourneyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(getBaseContext(), FrontActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }
}

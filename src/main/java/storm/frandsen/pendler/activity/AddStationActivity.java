package storm.frandsen.pendler.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import storm.frandsen.pendler.DataAccess;
import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.PendlerService;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.UtilsSharedPreferences;
import storm.frandsen.pendler.adapters.AddStationAdapter;
import storm.frandsen.pendler.data.Station;
import storm.frandsen.pendler.view.PopupView;

public class AddStationActivity extends BaseActivity
{
    private EditText m_EditSearch;
    private ListView m_ListStations;
    private ArrayList<Station> m_Items = new ArrayList<Station>();
    private AddStationAdapter m_Adapter;
    private String m_Search = "";
    private ImageView m_ButtonMap;

    /**
     * Get the activity up and running
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must be called before setContentView, or Android rejects the window feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_station);

        m_EditSearch = (EditText)findViewById(R.id.edit_search);
        m_ButtonMap = (ImageView)findViewById(R.id.button_map);
        m_ListStations = (ListView)findViewById(R.id.list_stations);

        m_Adapter = new AddStationAdapter(this, m_Items);

        // Fill our list with each entry corresponding to a station.
        m_ListStations.setAdapter(m_Adapter);

        // Register a text watch, so that when the text changes, we will be able to reload the local stations.
        m_EditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                // The search is lowercased here and names are lowercased in loadData, so matching
                // ignores case.
                m_Search = charSequence.toString().toLowerCase();
                loadData();
            }

            @Override
            public void afterTextChanged(Editable editable) {  }
        });

        m_ButtonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), StationMapActivity.class);
                startActivity(i);
            }
        });

        m_ListStations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
            {

                // pos indexes m_Items, the same list the adapter shows: saved stations first, then
                // the unsaved matches, both built by loadData.
                Station station = m_Items.get(pos);
                DataAccess da = new DataAccess(getBaseContext());
                UtilsSharedPreferences settings = new UtilsSharedPreferences(getBaseContext());
                boolean no_ads = settings.getBoolean(GlobalConstants.PREF_KEY_NO_ADS, false);

                if (!station.Selected)
                {
                    // Adding is blocked once the saved count reaches the free limit, unless the
                    // no-ads preference is set. With a limit of 3, the fourth add shows the buy
                    // dialog instead.
                    if (da.getStations().size() >= GlobalConstants.NUMBER_OF_STATIONS_FOR_FREE && !no_ads)
                    {
                        makeBuyDialog(getString(R.string.text_feature_requires_premium_stations));
                    }
                    else {
                        PendlerPalApplication.logEvent("Add Station", station.Name);
                        da.addStation(station.Name, station.UIC, station.Latitude, station.Longitude);

                        // Ask the service to refresh now that a station was added.
                        Intent service = new Intent(view.getContext(), PendlerService.class);
                        // This category tells PendlerService to refresh after the saved stations
                        // change.
                        service.addCategory("storm.frandsen.pendler.REFRESH");
                        startService(service);

                        showToast(getString(R.string.text_add_station_ok));
                        init("Add Station");

                        // Clearing the text fires onTextChanged, which resets m_Search to "" and
                        // reloads the full list.
                        m_EditSearch.setText("");
                        m_ListStations.smoothScrollToPosition(0);

                        // Close the keyboard when a station is added.
                        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(m_EditSearch.getWindowToken(), 0);
                    }
                }
                else
                {
                    // The popup only asks. Nothing is removed until Yes is pressed, so the
                    // loadData below shows the list unchanged.
                    makeDialogDelete(station);
                }

                // Reload the list.
                loadData();
            }
        });

        PendlerPalApplication.logScreen(this, "Add Station");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        init("Add Station");

        getHeader().setTitle(getString(R.string.text_menu_add_station));

        loadData();

        initAd();
    }

    /**
     * Make a dialog box, asking if the user want to delete the item.
     * @param station: The station to delete
     */
    public void makeDialogDelete(final Station station) {

        final PopupView popup = (PopupView)findViewById(R.id.view_popup);
        popup.setTitle(station.Name);
        popup.setMessage(getString(R.string.text_delete_station_title) + " " + station.Name);
        popup.setTheme(Utils.getTheme(this));

        popup.setOnYesNoButtonClick(R.id.button_popup_yes, getString(R.string.button_yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                popup.setVisibility(View.GONE);

                DataAccess da = new DataAccess(getBaseContext());
                // Removal is keyed by UIC.
                da.removeStation(station.UIC);

                showToast(getString(R.string.text_delete_station_ok));

                loadData();
                init("Add Station");

                // Ask the service to refresh now that a station was removed.
                Intent service = new Intent(getBaseContext(), PendlerService.class);
                service.addCategory("storm.frandsen.pendler.REFRESH");
                startService(service);
            }
        });

        popup.setOnYesNoButtonClick(R.id.button_popup_no, getString(R.string.button_no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                popup.setVisibility(View.GONE);
            }
        });

        popup.setInvert(R.id.button_popup_no);

        // Show popup
        popup.setVisibility(View.VISIBLE);
    }

    private void loadData()
    {
        // First get the list of the stations, and fill each element in the selected list.
        PendlerPalApplication.initStations(getBaseContext());

        DataAccess da = new DataAccess(getBaseContext());
        ArrayList<Station> stations = da.getStations();

        // The adapter holds this same list, so it is cleared and refilled in place rather than
        // replaced.
        m_Items.clear();

        for (Station s : stations)
        {
            // The click handler reads this flag to choose between adding and asking to delete.
            s.Selected = true;

            // If we have a search field, we will do a simple startsWith for each item name.
            if (m_Search.equals("") || s.Name.toLowerCase().startsWith(m_Search))
            {
                m_Items.add(s);
            }
        }

        // Then go through the full station list, and add every station that matches the search
        // and hasn't already been selected.
        for (Station s : PendlerPalApplication.PickStation)
        {
            // An empty search matches every station. Otherwise a name matches when it starts with
            // the lowercased search, so "ab" matches a station named "Abc". Stations already saved
            // are skipped by UIC, so none is listed twice.
            if ((!m_Search.equals("") ? s.Name.toLowerCase().startsWith(m_Search) : true) && !this.isSelected(s, stations))
            {
                // Selected is set on the shared PickStation entries, so the flag persists on those
                // objects between loads.
                s.Selected = false;
                m_Items.add(s);
            }
        }

        // Tell adapter data has changed, so it will reflow the list.
        m_Adapter.notifyDataSetChanged();
    }

    /**
     * Stations are matched by UIC, not by name or object identity. Each call scans every saved
     * station, so loadData costs saved count times full list size.
     */
    private boolean isSelected(Station station, ArrayList<Station> stations)
    {
        boolean ret = false;
        for (Station s : stations)
        {
            if (s.UIC.equals(station.UIC))
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        if (this.isSideMenuOpen())
        {
            closeSideMenu();
        }
        else
        {
            // Go and launch the FrontActivity instead, when we press the hardware back.
            Intent intent = new Intent(this.getBaseContext(), FrontActivity.class);
            // This clears any activities above an existing FrontActivity instead of stacking
            // another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}

/*
 * Lists the user's saved trains. Each resume reads them through DataAccess on a background thread
 * and posts the list to m_Handler. The handler refills the list the adapter holds and shows the
 * empty-state text when it has no items.
 */
package storm.frandsen.pendler.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import storm.frandsen.pendler.DataAccess;
import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.adapters.MyTrainAdapter;
import storm.frandsen.pendler.data.Train;

public class TrainsActivity extends BaseActivity {

    private TextView m_TextEmpty;
    private ListView m_ListTrains;
    /**
     * The same instance is given to the adapter, so it is only cleared and refilled and never
     * reassigned.
     */
    private ArrayList<Train> m_Trains = new ArrayList<Train>();
    private MyTrainAdapter m_Adapter;
    private Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Always hides progress, including after loadData(false), which never showed it.
            hideProgress();
            // The adapter's list changes only here, on the UI thread, just before it is told.
            m_Trains.clear();
            m_Trains.addAll((ArrayList<Train>) msg.obj);
            if (m_Trains.size() == 0)
                m_TextEmpty.setVisibility(View.VISIBLE);
            else
                m_TextEmpty.setVisibility(View.GONE);

            m_Adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_trains);

        m_TextEmpty = (TextView)findViewById(R.id.text_empty_trains);
        m_ListTrains = (ListView)findViewById(R.id.list_trains);

        m_Adapter = new MyTrainAdapter(this, this, m_Trains);
        m_ListTrains.setAdapter(m_Adapter);


        init("Trains");
        getHeader().setTitle(getString(R.string.text_menu_trains));

        PendlerPalApplication.logScreen(this,"Trains");
    }

    private void loadData(final boolean showProgress)
    {
        if (showProgress)
            showProgress();

        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                DataAccess da = new DataAccess(getBaseContext());
                ArrayList<Train> trains = da.getTrains();
                // Message obj carries the loaded list into handleMessage on the UI thread.
                m_Handler.obtainMessage(0, trains).sendToTarget();
            }
        };
        t.start();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A fresh read with a progress indicator on every return, so changes made on other screens
        // appear.
        loadData(true);

        initAd();
    }
}

/*
 * Lists traffic messages for either regional trains (type 0) or S-trains (type 1) and opens one in
 * FeedActivity on tap. The chosen type lives in the shared PendlerPalApplication.CurrentFeedType.
 * Each tab tap, swipe or resume starts a background fetch for that type, and the result comes back
 * through m_Handler. The handler stores it in the shared Feeds list, restyles the tabs and
 * refreshes the adapter, and FeedActivity reads the tapped entry from that same list by position.
 */
package storm.frandsen.pendler.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.WebAccess;
import storm.frandsen.pendler.adapters.FeedAdapter;
import storm.frandsen.pendler.data.FeedEntry;

public class FeedListActivity extends BaseActivity
{
	private SwipeRefreshLayout        m_SwipeRefresh;
	private ListView                  m_ListFeeds;
	/**
	 * The adapter holds this list for its whole life, and only its contents change.
	 */
	private ArrayList<FeedEntry> m_Items = new ArrayList<FeedEntry>();
	private FeedAdapter          m_Adapter;
    private TextView                  m_TextTypeRegional;
	private TextView                  m_TextTypeSTrain;

	/**
	 * Created on the UI thread, so handleMessage runs there. The loader thread sends the feed type
	 * it loaded and its entries; a load for a tab that is no longer chosen is dropped.
	 */
	private Handler m_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// For example, tapping S-train and then quickly regional leaves CurrentFeedType at 0,
			// so the S-train result, tagged what=1, is ignored and the regional one is shown.
			if(msg.what != PendlerPalApplication.CurrentFeedType)
				return;
			PendlerPalApplication.Feeds = (ArrayList<FeedEntry>) msg.obj;
			hideProgress();
			m_SwipeRefresh.setRefreshing(false);
			// The tab matching the loaded type gets the pressed background and the "on" text
			// colour, and init receives a different screen name per tab.
			if(PendlerPalApplication.CurrentFeedType ==0)
			{
				init("Feed List");
				m_TextTypeRegional.setBackgroundResource(R.drawable.switch_back_down);
				m_TextTypeRegional.setTextColor(getResources().getColor(R.color.textColorSwitchOn));
				m_TextTypeSTrain.setBackgroundResource(R.drawable.switch_back_up);
				m_TextTypeSTrain.setTextColor(getResources().getColor(R.color.textColorSwitchOff));
			}
			else
			{
				init("Feed List S");
				m_TextTypeRegional.setBackgroundResource(R.drawable.switch_back_up);
				m_TextTypeRegional.setTextColor(getResources().getColor(R.color.textColorSwitchOff));
				m_TextTypeSTrain.setBackgroundResource(R.drawable.switch_back_down);
				m_TextTypeSTrain.setTextColor(getResources().getColor(R.color.textColorSwitchOn));
			}

			getHeader().setTitle("Feeds");

			// The adapter is bound to m_Items, while each load brings a new list for Feeds, so the
			// contents are copied over rather than the list being swapped.
			m_Items.clear();
			m_Items.addAll(PendlerPalApplication.Feeds);
			m_Adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feed_list);

		m_SwipeRefresh     = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        m_TextTypeRegional = (TextView)findViewById(R.id.text_type_regional);
		m_TextTypeSTrain   = (TextView)findViewById(R.id.text_type_s_train);

		m_SwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A swipe shows no progress overlay, since the swipe spinner is already visible;
				// m_Handler stops the spinner.
				loadData(false);
			}
		});

		m_TextTypeSTrain.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The type is set before loading, so both the fetch and the handler's check use
				// the new tab.
				PendlerPalApplication.CurrentFeedType=1;
				loadData(true);
			}
		});

		m_TextTypeRegional.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PendlerPalApplication.CurrentFeedType=0;
				loadData(true);
			}
		});

		m_ListFeeds=(ListView)findViewById(R.id.list_afgange);

		m_Adapter=new FeedAdapter(this,m_Items);
		m_Adapter.notifyDataSetChanged();
		m_ListFeeds.setAdapter(m_Adapter);
		m_ListFeeds.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				PendlerPalApplication.logEvent("Action","Show Feed");

				Intent myIntent = new Intent(getBaseContext(), FeedActivity.class);
				// A position in m_Items equals the index in Feeds because m_Items is a copy of it,
				// and FeedActivity uses that index.
				myIntent.putExtra("POS",position);
				startActivityForResult(myIntent, 12313);
			}
		});

		PendlerPalApplication.logScreen(this,"Feeds");
	}

	private void loadData(final boolean showProgress)
	{
		if(showProgress)
			showProgress();

		// Fetching runs off the UI thread; views and Feeds are touched only in m_Handler.
		final int feedType = PendlerPalApplication.CurrentFeedType;
		// The type is captured before the thread starts, so a later tab switch cannot change which
		// feed this thread fetches or the tag it sends back.
		new Thread()
		{
			@Override
			public void run()
			{
				WebAccess wa = new WebAccess(getBaseContext());
				ArrayList<FeedEntry> feeds;
				// Type 0 fetches the "Tog" feed, and any other value fetches "S-tog".
				if(feedType==0)
					feeds=wa.getFeeds("Tog");
				else
					feeds=wa.getFeeds("S-tog");

				m_Handler.obtainMessage(feedType, feeds).sendToTarget();
			}
		}.start();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads the current type with the progress overlay on every resume, so returning from a
		// message or another screen shows fresh data.
		loadData(true);
		initAd();
	}

	@Override
	public void onBackPressed()
	{
		if (isSideMenuOpen())
		{
			closeSideMenu();
		}
		else
		{
			Intent newIntent = new Intent(getBaseContext(), FrontActivity.class);
			// CLEAR_TOP closes the screens above an existing FrontActivity in the task rather than
			// stacking another one on top.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
			finish();
		}
	}
}

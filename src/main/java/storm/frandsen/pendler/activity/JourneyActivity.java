/*
 * Shows the stops of the most recently opened train journey as a list, which is reloaded on a
 * background thread each time the screen resumes or the user swipes to refresh. The worker thread
 * takes the last journey from PendlerPalApplication, fetches its detail through WebAccess, checks
 * in DataAccess whether the train is followed, filters the stops, and posts a result code to
 * m_Handler. The handler then updates the header buttons, the type badge, the cancellation label
 * and the list on the UI thread. m_Train is written by the worker and read by every click, scroll
 * and handler callback. Tapping a stop opens the station board, and pressing back pops the
 * journey.
 */
package storm.frandsen.pendler.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import storm.frandsen.pendler.DataAccess;
import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.UtilsSharedPreferences;
import storm.frandsen.pendler.WebAccess;
import storm.frandsen.pendler.adapters.StopAdapter;
import storm.frandsen.pendler.data.Note;
import storm.frandsen.pendler.data.Station;
import storm.frandsen.pendler.data.Stop;
import storm.frandsen.pendler.data.Train;
import storm.frandsen.pendler.view.PopupView;

/**
 * The lint suppression covers m_Handler, an anonymous Handler subclass that keeps an implicit
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class JourneyActivity extends BaseActivity {
	private SwipeRefreshLayout m_SwipeRefresh = null;
	private TextView mTextType;
	private TextView mTextJourneyNote;
	private TextView m_TextCancel;
	private ListView m_ListItems;
	/**
	 * The adapter is built on this exact list, so loads clear and refill it instead of replacing
	 * it.
	 */
	private ArrayList<Stop> m_Items = new ArrayList<Stop>();
    private StopAdapter m_Adapter = null;
    /**
     * Stays null until the first loadData thread runs; it is reassigned on every load.
     */
    private Train m_Train = null;
    /**
     * Row index of the first stop that matches the last shown station; if a load finds no match,
     * the previous value is kept.
     */
    private int m_Pos = 0;
    /**
     * Set by the scroll listener and used by showDialog to pick the route section.
     */
    private int m_CurrentIndex = 0; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_journey);
		
		init("Journey");
		
		m_SwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		mTextType = (TextView)findViewById(R.id.text_type);
		mTextJourneyNote = (TextView)findViewById(R.id.text_journey_note);
		m_TextCancel = (TextView)findViewById(R.id.text_cancel);
		m_ListItems = (ListView)findViewById(R.id.list_stop);
		
		m_Adapter = new StopAdapter(this, m_Items);
		m_ListItems.setAdapter(m_Adapter);
		
		if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT) {
			getHeader().getRightImage().setImageResource(R.drawable.button_map_dark);
			getHeader().getRightImage2().setImageResource(R.drawable.button_add_dark);
		} else {
			getHeader().getRightImage().setImageResource(R.drawable.button_map);
			getHeader().getRightImage2().setImageResource(R.drawable.button_add);
		}
		getHeader().getRightImage2().setVisibility(View.VISIBLE);
		getHeader().getRightImage().setContentDescription(getString(R.string.text_accessibility_show_journey));
		// The second right button toggles following: an already selected journey gets the unfollow
		// dialog, following requires the no-ads preference, and otherwise the buy dialog opens.
		// After either confirm, the data reloads with progress and init runs again.
		getHeader().setOnRight2ClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilsSharedPreferences util = new UtilsSharedPreferences(getBaseContext());
				boolean noads = util.getBoolean(GlobalConstants.PREF_KEY_NO_ADS, false);
				if (m_Train.Journey.Selected) {
					makeUnFollowTrainDialog(m_Train, "Journey", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadData(true);
							init("Journey");
						}
					});
				} else {
					if (noads) {
						makeFollowTrainDialog(m_Train, "Journey", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								loadData(true);
								init("Journey");
							}
						});
					} else {
						makeBuyDialog(getString(R.string.text_feature_requires_premium_trains));
					}
				}
			}
		});
		
		m_SwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Reloads without the progress view; the handler stops the swipe spinner when the
            	// result arrives.
            	loadData(false);
            }
        });
		
		m_ListItems.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
		    public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				m_CurrentIndex = firstVisibleItem;
				
				// The guard keeps get(firstVisibleItem) from running against an empty list before
				// the first load.
				if (m_Items.size() > 0) {
					Stop stop = m_Items.get(firstVisibleItem);
					getHeader().setTitle(m_Train.Journey.getName(stop.RouteIndex));
					
					String direction = m_Train.Journey.getDirection(stop.RouteIndex);
					// An empty section direction falls back to the train's own direction text.
					if (direction.equals("")) {
						mTextJourneyNote.setText(m_Train.Direction);
					} else {
						mTextJourneyNote.setText(direction);
					}
					
					// Same cancellation check as in the handler, so the label stays correct as
					// rows scroll.
					if (m_Train.Journey.Change != null && (m_Train.Journey.Change.Type.equals("CANCELLATION") || m_Train.Journey.Change.Type.equals("DEACTIVATION"))) 
						m_TextCancel.setVisibility(View.VISIBLE);
					else 
						m_TextCancel.setVisibility(View.GONE);
				}
			}
	    });
		
		m_ListItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Stop stop = m_Items.get(position);
				// Normalises the name for an exact comparison, e.g. "Foo St." becomes "foo st",
				// which is then compared to each lowercased station name.
				String stopName = stop.Name.toLowerCase().replace("st.", "st");
				Utils.log("STOP " + stopName);
				
				// PickStation is filled before it is searched.
				PendlerPalApplication.initStations(getBaseContext());
				for (Station station : PendlerPalApplication.PickStation) {
					if (station.Name.toLowerCase().equals(stopName)) {
						Utils.log("Found station " + stop.Name + " " + stop.ArrivalDate + " " + stop.ArrivalTime);
						// The board is pinned to this stop's arrival date and time rather than the
						// current time.
						station.UseCurrentTime = false;
						station.Date = stop.ArrivalDate;
						station.Time = stop.ArrivalTime;
						PendlerPalApplication.logEvent("Action", "Show Station", station.Name);
						PendlerPalApplication.addStation(station);

						UtilsSharedPreferences util = new UtilsSharedPreferences(getBaseContext());
						if (util.getBoolean (GlobalConstants.PREF_KEY_SHOW_ARRIVALS, false)) {
							PendlerPalApplication.CurrentBoardType = PendlerPalApplication.BOARD_TYPE_ARRIVAL;
						} else {
							PendlerPalApplication.CurrentBoardType = PendlerPalApplication.BOARD_TYPE_DEPARTURE;
						}
						
						Intent intent = new Intent(getBaseContext(), BoardActivity.class);
						startActivity(intent);
						// Only the first matching station is opened, and this screen closes behind
						// it.
						finish();
						break;
					}
				}
			}
		});
		
		PendlerPalApplication.logScreen(this, "Journey");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads with the progress view and refreshes the ad.
		loadData(true);
		initAd();
	}
	
	public void loadData(boolean visible) {
		if (visible) showProgress();
		
		new Thread() {
			@Override
			public void run() {
				// A null last journey leads straight to code 3, which closes the screen.
				m_Train = PendlerPalApplication.getLastJourney();
				if (m_Train != null) {
					String url = m_Train.getJourneyURL();
					// With no URL, or when the fetch throws, Journey keeps whatever value it had
					// before, so a stale journey can still be shown.
					if (url != null) {
						Utils.log("Load journey " + url);
						WebAccess web = new WebAccess(getBaseContext());
						try {
							m_Train.Journey = web.getJourneyDetail(url);
							Utils.log("STOPS " + m_Train.Journey.Stops.size());
						} catch (Exception e) {
							Utils.log("ERROR " + e.toString());
						}
					}
					
					DataAccess data = new DataAccess(getBaseContext());
					// Followed status is looked up by JourneyUrl in local storage, not read from
					// the fetched data.
					boolean followed = data.trainExists(m_Train.JourneyUrl);
					
					Station station = PendlerPalApplication.getLastStation();
					
					// A non-empty stop list sends code 0 with the filtered rows; otherwise code 2
					// is sent if the train is followed and code 1 if not.
					if (m_Train.Journey != null && m_Train.Journey.Stops.size() > 0) {
						m_Train.Journey.Selected = followed;
						// The rows are replaced only when new stops arrived, so a failed refresh
						// leaves the old rows in place.
						ArrayList<Stop> items = new ArrayList<Stop>();
						boolean selected = false;
						for (Stop stop : m_Train.Journey.Stops) {
							
							// Remember the first stop matching the last shown station
							if (station != null && stop.Name.toLowerCase().indexOf(station.Name.toLowerCase()) > -1) {
								if (!selected) {
									m_Pos = items.size();
									selected = true;
								}
							}
							
							// Stops with neither an arrival nor a departure date are skipped, and
							// m_Pos counts only the rows before the matched stop.
							if (!stop.ArrivalDate.equals("") || !stop.DepartureDate.equals("")) {
								items.add(stop);
							}
						}
						// The rows travel as msg.obj, so the worker never touches m_Items.
						m_Handler.obtainMessage(0, items).sendToTarget();
					} else {
						if (followed) {
							m_Handler.sendEmptyMessage(2);
						} else {
							m_Handler.sendEmptyMessage(1);
						}
						
					}
				} else {
					m_Handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}
	
	// 0 = journey loaded, 1 = no response, 2 = saved train no longer valid, 3 = no journey
	private Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every result code clears both progress indicators and rebinds the map button to the
			// current m_Train.
			hideProgress();
			m_SwipeRefresh.setRefreshing(false);
			getHeader().setOnRightClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The map screen reads the journey from this application field.
					PendlerPalApplication.CurrentJourney = m_Train;
					Intent intent = new Intent(v.getContext(), JourneyMapActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			
			if (msg.what == 0) {
				// The icon shows cancel for a followed journey and add otherwise, in the theme's
				// variant.
				if (m_Train.Journey.Selected) {
					if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT) {
						getHeader().getRightImage2().setImageResource(R.drawable.button_cancel_dark);
					} else {
						getHeader().getRightImage2().setImageResource(R.drawable.button_cancel);
					}
				} else {
					if (Utils.getTheme(getBaseContext()) == GlobalConstants.THEME_NIGHT) {
						getHeader().getRightImage2().setImageResource(R.drawable.button_add_dark);
					} else {
						getHeader().getRightImage2().setImageResource(R.drawable.button_add);
					}
				}
				
				mTextJourneyNote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog();
					}
				});
				
				// S-trains show the first section's name with an S-train colour; other trains show
				// RealType, and "Togbus" gets a smaller text size to fit.
				if (m_Train.Journey.Type.equals("S")) {
					mTextType.setText(m_Train.Journey.getName(0));
					mTextType.setBackgroundResource(Utils.getSTrainColor(m_Train.Journey.getName(0)));
				} else {
					mTextType.setText(m_Train.Journey.RealType);
					mTextType.setBackgroundResource(Utils.getTrainColor(m_Train.Journey.RealType));
					if (m_Train.Journey.RealType.equals("Togbus")) {
						mTextType.setTextSize(12.0f);
					}
				}
				
				if (m_Train.Journey.Change != null && (m_Train.Journey.Change.Type.equals("CANCELLATION") || m_Train.Journey.Change.Type.equals("DEACTIVATION"))) 
					m_TextCancel.setVisibility(View.VISIBLE);
				else 
					m_TextCancel.setVisibility(View.GONE);
				
				Station station = PendlerPalApplication.getLastStation();
				if (station != null) m_Adapter.setStationName(station.Name);
				// The adapter gets the station name and the journey before the rows change.
				m_Adapter.setJourney(m_Train.Journey);
				// The adapter's list changes only here, on the UI thread, just before it is told.
				m_Items.clear();
				m_Items.addAll((ArrayList<Stop>) msg.obj);
				m_Adapter.notifyDataSetChanged();
				
				// Scrolls two rows past the matched stop when enough rows exist. For example, with
				// m_Pos 5 and 10 rows the target is 7, while with 6 rows it stays at 5.
				if (m_Items.size() > (m_Pos + 2)) {
					m_ListItems.smoothScrollToPosition(m_Pos + 2);
				} else {
					m_ListItems.smoothScrollToPosition(m_Pos);
				}
			} else if (msg.what == 2) {
				mTextJourneyNote.setVisibility(View.GONE);
				mTextType.setVisibility(View.GONE);
				makeDeleteTrainDialog(m_Train);
			} else if (msg.what == 1) {
				showToast(getString(R.string.text_error_travel_planner_no_response));
				PendlerPalApplication.popLastJourney();
				finish();
			} else if (msg.what == 3) {
				PendlerPalApplication.popLastJourney();
				finish();
			}
		}
	};
	
	private void showDialog() {
		final PopupView popup = (PopupView) findViewById(R.id.view_popup);
		// The first visible row's stop gives the route section, as in the scroll listener.
		int routeIndex = m_Items.get(m_CurrentIndex).RouteIndex;
		popup.setTitle(m_Train.Journey.getName(routeIndex));
		StringBuilder sb = new StringBuilder();
		for (Note note : m_Train.Journey.getNotes(routeIndex)) {
			// Direction notes are followed by a blank line and other notes by a single newline;
			// after one more blank line, each message adds its header and text.
			if (note.Type == Note.NOTE_TYPE_DIRECTION) {
				sb.append(note.Text + "\n\n");
			} else {
				sb.append(note.Text + "\n");
			}
		}
		sb.append("\n");
		for (storm.frandsen.pendler.data.Message message : m_Train.Journey.Messages) {
			sb.append(message.Header + "\n" + message.Text + "\n");
		}
		
		popup.setMessage(sb.toString());
		popup.setTheme(Utils.getTheme(this));
		popup.setOnYesNoButtonClick(R.id.button_popup_yes, getString(R.string.button_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.setVisibility(View.GONE);
			}
		});
		popup.setInvert(R.id.button_popup_no);
		popup.setVisibility(View.VISIBLE);
	}
	
	private void makeDeleteTrainDialog(final Train train) {
		final PopupView popup = (PopupView) findViewById(R.id.view_popup);
        // The dialog is modal and offers a single button, Remove, which deletes the followed train
        // by its journey URL and closes the screen.
        popup.setModal(true);
        popup.setTitle(getString(R.string.text_app_version));
        // The "X" in the string resource is replaced by the train's direction.
        popup.setMessage(getString(R.string.text_jouney_no_valid).replace("X", train.Direction));
        popup.setTheme(Utils.getTheme(JourneyActivity.this));
        popup.setOnYesNoButtonClick(R.id.button_popup_yes, getString(R.string.button_remove), new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		popup.setVisibility(View.GONE);
    			DataAccess data = new DataAccess(getBaseContext());
    			data.deleteTrain(train.JourneyUrl);
    			init("Journey");
        		finish();
			}
		});
        popup.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open side menu. Otherwise it pops the journey and returns to the
		// board with CLEAR_TOP, but only if a station is still on the stack.
		if (isSideMenuOpen()) {
			closeSideMenu();
		} else {
			PendlerPalApplication.popLastJourney();
			Station lastStation = PendlerPalApplication.getLastStation();
			if (lastStation != null) {
				Intent intent = new Intent(getBaseContext(), BoardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
		}
	}
}

/*
 * Renders a station row with its name, a status icon and a list of train lines built in code. The
 * trains come from station.getTrainsWithChanges(): if the station has trains but none changed, an
 * OK marker and a "no delays" description are shown; if it has no trains at all, a failed marker
 * and a message chosen by DataIsOK are shown. Each changed train adds a horizontal line with a dot
 * from train.getTimeIndicator() and its details. Whether a line names the direction or the origin
 * depends on the shared PendlerPalApplication.CurrentBoardType, read on every call.
 */
package storm.frandsen.pendler.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.data.Station;
import storm.frandsen.pendler.data.Train;

public class StationAdapter extends BaseAdapter
{
	private ArrayList<Station> m_Items;
	private Context m_Context;
	/**
	 * Dot edge in pixels: 15 dp scaled by screen density, then truncated, so density 2.0 gives 30
	 * and density 1.5 gives 22.
	 */
	private int m_DotSize;
	private float m_Density;

	public StationAdapter(Context context, ArrayList<Station> items)
	{
		m_Context = context;
		m_Items = items;

		m_Density = context.getResources().getDisplayMetrics().density;		
		m_DotSize = (int) (m_Density * 15);
	}

	public int getCount() 
	{
		return m_Items.size();
	}

	public Object getItem(int i) 
	{
		return m_Items.get(i);
	}

	public long getItemId(int i) 
	{
		return 0;
	}

	public View getView(int i, View reUseableView, ViewGroup viewGroup) 
	{
		Station station = m_Items.get(i);

		RelativeLayout layout;
		if (reUseableView != null)
		{
			layout = (RelativeLayout) reUseableView;
		}
		else
		{
			LayoutInflater inflater =(LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) inflater.inflate(R.layout.list_item_station, viewGroup, false);		
		}

		ImageView imageOnTime = (ImageView) layout.findViewById(R.id.image_on_time);
		TextView textStationName = (TextView) layout.findViewById(R.id.text_station_name);	
		LinearLayout layoutChanges = (LinearLayout) layout.findViewById(R.id.layout_changes);

		textStationName.setText(station.Name);
		// A reused row still holds the train lines and description set last time, so they are
		// cleared first.
		layoutChanges.removeAllViews();
		layout.setContentDescription(null);

		ArrayList<Train> trains = station.getTrainsWithChanges();

		// Three cases: trains with changes hide the icon, trains without changes show the OK
		// marker, and no trains show the failed marker plus a message line.
		if (station.Trains.size() > 0)
		{
			if (trains.size() > 0)
			{
				// The row's content description stays null in this case, since it was cleared
				// above.
				imageOnTime.setVisibility(View.GONE);
			}
			else
			{
				imageOnTime.setVisibility(View.VISIBLE);
				imageOnTime.setImageResource(R.drawable.marker_on_time_ok);
				layout.setContentDescription(station.Name + " " + m_Context.getString(R.string.text_accessibility_no_delays));
			}
		}
		else
		{
			imageOnTime.setVisibility(View.VISIBLE);
			imageOnTime.setImageResource(R.drawable.marker_on_time_failed);
			
			TextView textNoTrains = new TextView(m_Context);
			
			// DataIsOK picks between a "no trains for the chosen types" message and a travel
			// planner error message.
			if (station.DataIsOK)
			{
				textNoTrains.setText(m_Context.getString(R.string.text_no_trains_for_given_types));
			}
			else
			{
				textNoTrains.setText(m_Context.getString(R.string.text_error_travel_planner_no_trains_returned));			
			}
			
			// The theme is read on each call rather than cached, so a row picks up a theme change
			// the next time it is built.
			if (Utils.getTheme(m_Context) == GlobalConstants.THEME_NIGHT)
			{
				textNoTrains.setTextColor(m_Context.getResources().getColor(R.color.colorTextDark));
			}
			else
			{
				textNoTrains.setTextColor(Color.BLACK);
			}
			
			layoutChanges.addView(textNoTrains);
		}	

		// Every changed train gets its own line; an empty list adds nothing after the optional
		// message.
		for (Train train : trains)
		{
			LinearLayout layoutNewTrain = new LinearLayout(m_Context);
			LinearLayout.LayoutParams paramsLinearLayoutNewTrain = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutNewTrain.setLayoutParams(paramsLinearLayoutNewTrain);
			layoutNewTrain.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageView imageChange = new ImageView(m_Context);
			LinearLayout.LayoutParams paramsChange = new LinearLayout.LayoutParams(m_DotSize, m_DotSize);
			// The 10 right margin is in raw pixels, not scaled by m_Density like the dot size.
			paramsChange.setMargins(0, 0, 10, 0);
			paramsChange.gravity = Gravity.CENTER_VERTICAL;
			imageChange.setImageResource(train.getTimeIndicator());
			imageChange.setLayoutParams(paramsChange);
			layoutNewTrain.addView(imageChange);

			TextView textChange = new TextView(m_Context);
			LinearLayout.LayoutParams paramsTextChange = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textChange.setLayoutParams(paramsTextChange);
			textChange.setGravity(Gravity.CENTER_VERTICAL);
			
			String destinationText = train.Direction;
			
			// Arrival boards show where the train comes from instead of where it goes.
			if (PendlerPalApplication.CurrentBoardType == PendlerPalApplication.BOARD_TYPE_ARRIVAL)
			{
				destinationText = train.Origin;
			}
			
			// A non-empty Cancelled value marks the train as cancelled; that line omits track and
			// real-time data.
			if (!train.Cancelled.equals(""))
			{
				textChange.setText(train.Time + " - " + train.Name + " - " + destinationText + " - " + m_Context.getString(R.string.text_cancelled));
			}
			else
			{
				// A real-time time replaces the planned time in bold; the track stays plain unless
				// a real-time track differs, e.g. Track "3" with RtTrack "3" shows 3 plain, while
				// RtTrack "5" shows 5 in bold.
				String realTimeText = train.RtTime.equals("") ? train.Time : "<b>" + train.RtTime + "</b>";		
				String trackText = train.RtTrack.equals("") || train.RtTrack.equals(train.Track) ? train.Track : "<b>" + train.RtTrack + "</b>";

				textChange.setText(Html.fromHtml(realTimeText + " - " + train.Name + " - " + trackText + " - " + destinationText));
				// The description is built from the rendered text, so the bold tags are already
				// gone from it.
				textChange.setContentDescription(m_Context.getString(R.string.text_accessibility_delay) + " " + textChange.getText().toString());
			}

			if (Utils.getTheme(m_Context) == GlobalConstants.THEME_NIGHT)
			{
				textChange.setTextColor(m_Context.getResources().getColor(R.color.colorTextDark));
			}
			else
			{
				textChange.setTextColor(Color.BLACK);
			}

			layoutNewTrain.addView(textChange);
			layoutChanges.addView(layoutNewTrain);
		}

		return layout;	
	}
}

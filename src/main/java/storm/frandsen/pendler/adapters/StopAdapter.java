/*
 * Renders the stops of a journey, each row showing train name, stop name, departure, arrival and
 * track. Where a real-time value exists it replaces the planned one, in bold and with a "new"
 * label. setJourney stores a journey whose Change can mark stops as failed, and setStationName
 * stores a name that highlights matching stops; both only store values, which take effect in rows
 * built afterwards. The on-time icon is chosen by the stop and can then be overridden by the
 * journey's change.
 */
package storm.frandsen.pendler.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.data.Journey;
import storm.frandsen.pendler.data.Stop;

public class StopAdapter extends BaseAdapter
{
	private ArrayList<Stop> m_Items;
	private Context m_Context;
	private Journey m_CurrentJourney;
	/**
	 * An empty name turns highlighting off.
	 */
	private String m_CurrentStationName = "";

	public StopAdapter(Context context, ArrayList<Stop> items)
	{
		m_Context = context;
		m_Items = items;
	}

	public void setJourney(Journey journey)
	{
		m_CurrentJourney = journey;
	}

	public void setStationName(String text)
	{
		m_CurrentStationName = text;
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
		Stop stop = m_Items.get(i);

		RelativeLayout layout;
		if (reUseableView != null)
		{
			layout = (RelativeLayout) reUseableView;
		}
		else
		{
			LayoutInflater inflater =(LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) inflater.inflate(R.layout.list_item_stop, viewGroup, false);			
		}

		// Case-insensitive substring match: with setStationName("north"), a stop named "North
		// Harbour" is highlighted.
		if (!m_CurrentStationName.equals("") && stop.Name.toLowerCase().indexOf(m_CurrentStationName.toLowerCase()) > -1)
		{
			if (Utils.getTheme(m_Context) == GlobalConstants.THEME_NIGHT)
			{
				// One fixed background colour for the night theme and another for day;
				// non-matching rows are set transparent so recycled rows lose an old highlight.
				layout.setBackgroundColor(Color.parseColor("#313335"));
			}
			else
			{
				layout.setBackgroundColor(Color.parseColor("#dddddd"));
			}
		}
		else
		{
			layout.setBackgroundColor(Color.TRANSPARENT);
		}

		TextView textStopName = (TextView) layout.findViewById(R.id.text_stop_name);
		TextView textLabelDeparture = (TextView) layout.findViewById(R.id.text_label_departure);
		TextView textDeparture = (TextView) layout.findViewById(R.id.text_departure);
		TextView textArrival = (TextView) layout.findViewById(R.id.text_arrival);
		TextView textLabelArrival = (TextView) layout.findViewById(R.id.text_label_arrival);
		TextView textLabelTrack = (TextView) layout.findViewById(R.id.text_label_track);
		TextView textTrack = (TextView) layout.findViewById(R.id.text_track);
		TextView textTrainName = (TextView) layout.findViewById(R.id.text_train_name);

		ImageView imageOnTime = (ImageView) layout.findViewById(R.id.image_on_time);

		textTrainName.setText(stop.TrainName);

		textStopName.setText(stop.Name);

		// Each pair of branches sets both text and typeface, so a recycled row never keeps a bold
		// face from an earlier stop.
		if (stop.RTDepartureTime.equals(""))
		{
			textLabelDeparture.setText(m_Context.getString(R.string.text_stop_adapter_departure));
			textDeparture.setText(stop.DepartureTime);

			textDeparture.setTypeface(null, Typeface.NORMAL);
			textLabelDeparture.setTypeface(null, Typeface.NORMAL);
		}
		else
		{
			textLabelDeparture.setText(m_Context.getString(R.string.text_stop_adapter_departure_new));
			textDeparture.setText(stop.RTDepartureTime);

			textDeparture.setTypeface(null, Typeface.BOLD);
			textLabelDeparture.setTypeface(null, Typeface.BOLD);
		}

		if (stop.RTArrivalTime.equals(""))
		{
			textLabelArrival.setText(m_Context.getText(R.string.text_stop_adapter_arrival));
			textArrival.setText(stop.ArrivalTime);

			textArrival.setTypeface(null, Typeface.NORMAL);
			textLabelArrival.setTypeface(null, Typeface.NORMAL);
		}
		else
		{
			textLabelArrival.setText(m_Context.getText(R.string.text_stop_adapter_arrival_new));
			textArrival.setText(stop.RTArrivalTime);

			textArrival.setTypeface(null, Typeface.BOLD);
			textLabelArrival.setTypeface(null, Typeface.BOLD);
		}

		if (stop.RTTrack.equals(""))
		{
			textLabelTrack.setText(m_Context.getText(R.string.text_stop_adapter_track));
			textTrack.setText(stop.Track);
			// The description is cleared first, then set to the "unknown" text when the planned
			// track is blank after trimming, such as a value of only spaces.
			textTrack.setContentDescription(null);

			if (stop.Track.trim().equals(""))
			{
				textTrack.setContentDescription(m_Context.getString(R.string.text_accessibility_unknown));
			}

			textTrack.setTypeface(null, Typeface.NORMAL);
			textLabelTrack.setTypeface(null, Typeface.NORMAL);
		}
		else
		{
			textLabelTrack.setText(m_Context.getText(R.string.text_stop_adapter_track_new));
			textTrack.setText(stop.RTTrack);

			textTrack.setTypeface(null, Typeface.BOLD);
			textLabelTrack.setTypeface(null, Typeface.BOLD);
		}

		/**
		 * On time/late indicator
		 */
		int imageResource = stop.getOnTimeIndicator(true, 0);
		// The stop's own indicator is applied first so the journey checks below can override it.
		imageOnTime.setImageResource(imageResource);

		/**
		 * A journey is cancelled, mark the stop as failed
		 */
		if (m_CurrentJourney != null && m_CurrentJourney.Change != null && m_CurrentJourney.Change.Type.equals("CANCELLATION"))
		{
			imageOnTime.setImageResource(R.drawable.marker_on_time_failed);
		}

		/**
		 * Part of the journey is cancelled, mark the affected stops as failed
		 */
		if (m_CurrentJourney != null && m_CurrentJourney.Change != null && m_CurrentJourney.Change.Type.equals("DEACTIVATION"))
		{
			// The range is inclusive: From 2 and To 4 mark stops with RouteIndex 2, 3 and 4 as
			// failed.
			int start = m_CurrentJourney.Change.From;
			int end = m_CurrentJourney.Change.To;

			if (stop.RouteIndex >= start && stop.RouteIndex <= end)
			{   
				imageOnTime.setImageResource(R.drawable.marker_on_time_failed);
			}
		}

		// Runs after the track branches and overrides the empty text with "-" when neither a
		// planned nor a real-time track exists.
		if (stop.Track.equals("") && stop.RTTrack.equals(""))
		{
			textTrack.setText("-");
		}

		// Arrival is hidden only when both planned and real-time times are empty; otherwise it is
		// made visible again, which resets recycled rows.
		if (stop.ArrivalTime.equals("") && stop.RTArrivalTime.equals(""))
		{
			textArrival.setVisibility(View.GONE);
			textLabelArrival.setVisibility(View.GONE);
		}
		else
		{
			textArrival.setVisibility(View.VISIBLE);
			textLabelArrival.setVisibility(View.VISIBLE);
		}

		// Departure follows the same rule as arrival, based on its own planned and real-time
		// values.
		if (stop.DepartureTime.equals("") && stop.RTDepartureTime.equals(""))
		{
			textDeparture.setVisibility(View.GONE);
			textLabelDeparture.setVisibility(View.GONE);
		}
		else
		{
			textDeparture.setVisibility(View.VISIBLE);
			textLabelDeparture.setVisibility(View.VISIBLE);
		}

		return layout;
	}
}

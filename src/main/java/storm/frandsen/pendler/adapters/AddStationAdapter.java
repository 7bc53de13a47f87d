/*
 * Supplies the rows for a station-picking list, where each row shows a station's name and,
 * depending on the station's Selected flag, either a cancel icon with a spoken "delete"
 * description or no icon with a spoken "add" description. The night-or-day theme is read once in
 * the constructor and picks which cancel drawable is used, so a theme change only shows up in a
 * newly built adapter.
 */
package storm.frandsen.pendler.adapters;

import android.content.Context;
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
import storm.frandsen.pendler.data.Station;

public class AddStationAdapter extends BaseAdapter
{
	private ArrayList<Station> m_Items;
	private Context m_Context;
	/**
	 * Theme value from Utils.getTheme, captured at construction and compared with
	 * GlobalConstants.THEME_NIGHT in getView.
	 */
	private int m_Theme;

	public AddStationAdapter(Context context, ArrayList<Station> items)
	{
		m_Context = context;
		m_Items = items;
		m_Theme = Utils.getTheme(context);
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
		// Every position reports id 0, so row ids cannot tell items apart.
		return 0;
	}

	public View getView(int i, View reUseableView, ViewGroup viewGroup) 
	{
		Station station = m_Items.get(i);

		RelativeLayout layout;
		if (reUseableView != null)
		{
			// A recycled row is cast straight to RelativeLayout, so the root of
			// list_item_add_station must be one.
			layout = (RelativeLayout) reUseableView;
		}
		else
		{
			LayoutInflater inflater =(LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) inflater.inflate(R.layout.list_item_add_station, viewGroup, false);			
		}

		ImageView imageEdit = (ImageView) layout.findViewById(R.id.image_edit);
		TextView textName = (TextView) layout.findViewById(R.id.text_station);		
		
		textName.setText(station.Name);

		// Both branches set the icon's visibility and the text's content description, so a
		// recycled row never keeps the previous station's state.
		if (station.Selected)
		{
			imageEdit.setVisibility(View.VISIBLE);

			if (m_Theme == GlobalConstants.THEME_NIGHT)
			{
				imageEdit.setImageResource(R.drawable.button_cancel_dark);
			}
			else
			{
				imageEdit.setImageResource(R.drawable.button_cancel);
			}
			
			textName.setContentDescription(m_Context.getString(R.string.text_delete_station_title) + " " + station.Name);
		}
		else
		{
			imageEdit.setVisibility(View.GONE);
			
			textName.setContentDescription(m_Context.getString(R.string.text_add_station_title) + " " + station.Name);	
		}		
		
		return layout;	
	}
}

/*
 * Lists feed entries as rows with a title, a "from" line and a "to" line, cutting each date string
 * to its first 16 characters. An entry whose Validto is null or empty shows "-" as its end.
 */
package storm.frandsen.pendler.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import storm.frandsen.pendler.R;
import storm.frandsen.pendler.data.FeedEntry;

public class FeedAdapter extends BaseAdapter
{
	private ArrayList<FeedEntry> m_Items;
	private Context m_Context;

	public FeedAdapter(Context context, ArrayList<FeedEntry> items)
	{
		m_Context = context;
		m_Items = items;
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
		FeedEntry entry = m_Items.get(i);

		RelativeLayout layout;
		if (reUseableView != null)
		{
			layout = (RelativeLayout) reUseableView;
		}
		else
		{
			LayoutInflater inflater =(LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) inflater.inflate(R.layout.list_item_feed, viewGroup, false);			
		}

		TextView textTitle = (TextView) layout.findViewById(R.id.text_feed_title);
		TextView textFrom = (TextView) layout.findViewById(R.id.text_feed_from);
		TextView textTo = (TextView) layout.findViewById(R.id.text_feed_to);	

		textTitle.setText(entry.Title);
		// substring(0, 16) needs a non-null Validfrom of at least 16 characters, or it throws; a
		// 19-character value keeps only its first 16.
		textFrom.setText(m_Context.getString(R.string.text_from) + " " + entry.Validfrom.substring(0, 16));
		
		// Validto is checked for null and empty before cutting, but a non-empty value still needs
		// 16 characters.
		if (entry.Validto != null && !entry.Validto.equals(""))
		{
			textTo.setText(m_Context.getString(R.string.text_to) + " " + entry.Validto.substring(0, 16));
		}
		else
		{
			// Setting "-" explicitly keeps a recycled row from showing the previous entry's end
			// date.
			textTo.setText("-");
		}

		return layout;
	}
}

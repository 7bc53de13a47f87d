/*
 * Builds side menu rows from DashboardEntry items and picks the look from each entry's Type.
 * Headers get bold white text and no icon; train entries get a two-line block with time, name,
 * direction and current date plus an icon; store entries get green text with an icon; any other
 * type gets plain white text with an icon. Each call first hides the text and the train block and
 * then shows just what the entry's type needs, so recycled rows start from a known state.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.data.DashboardEntry;

public class SideMenuAdapter extends BaseAdapter
{
	private ArrayList<DashboardEntry> m_Items;
	private Context m_Context;
	/**
	 * Holds the row built by the latest getView call; it is overwritten on every call, so it only
	 * refers to the row last returned.
	 */
	private RelativeLayout m_Layout;

	public SideMenuAdapter(Context context, ArrayList<DashboardEntry> items)
	{
		m_Context = context;
		m_Items = items;
	}

	@Override
	public int getCount() 
	{
		return m_Items.size();
	}

	@Override
	public Object getItem(int i) 
	{
		return m_Items.get(i);
	}

	@Override
	public long getItemId(int i) 
	{
		return 0;
	}

	@Override
	public View getView(int i, View reUseableView, ViewGroup viewGroup) 
	{
		DashboardEntry entry = m_Items.get(i);

		if (reUseableView != null)
		{
			m_Layout = (RelativeLayout) reUseableView;
		}
		else
		{
			LayoutInflater inflater =(LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, while the other adapters pass the list as parent, so the
			// row root gets no layout params from the list here.
			m_Layout = (RelativeLayout) inflater.inflate(R.layout.list_item_sidemenu, null, false);				
		}

		TextView textMenuItem = (TextView) m_Layout.findViewById(R.id.text_menu_item);
		ImageView imageIcon = (ImageView) m_Layout.findViewById(R.id.image_icon);

		/**
		 * For the train option, so we can set train info
		 */
		LinearLayout layoutTrain = (LinearLayout) m_Layout.findViewById(R.id.layout_train);
		TextView textMenuTrain = (TextView) m_Layout.findViewById(R.id.text_menu_train);
		TextView textMenuTrainSub = (TextView) m_Layout.findViewById(R.id.text_menu_train_sub);				

		// Both views start hidden; each branch below turns on only the parts its type uses.
		layoutTrain.setVisibility(View.GONE);
		textMenuItem.setVisibility(View.GONE);
		
		if (entry.Type == DashboardEntry.TYPE_HEADER)
		{
			textMenuItem.setTextColor(Color.WHITE);
			textMenuItem.setVisibility(View.VISIBLE);
			textMenuItem.setTypeface(Typeface.DEFAULT_BOLD);			
			textMenuItem.setText(entry.Text);
			// The header hides the icon, so the other branches set it visible again for rows that
			// were headers before.
			imageIcon.setVisibility(View.GONE);
		}
		else if (entry.Type == DashboardEntry.TYPE_TRAIN)
		{
			// The train branch leaves textMenuItem hidden and does not touch its colour or
			// typeface.
			layoutTrain.setVisibility(View.VISIBLE);
			textMenuTrain.setText(entry.Train.Time + " - " + entry.Train.Name);
			textMenuTrainSub.setText("-> " + entry.Train.Direction + " - " + Utils.getCurrentDateForSideMenu());
			imageIcon.setVisibility(View.VISIBLE);
			imageIcon.setImageResource(entry.Image);
		}
		else if (entry.Type == DashboardEntry.TYPE_STORE)
		{
			// Store rows are the only ones whose text colour comes from a colour resource.
			textMenuItem.setTextColor(m_Context.getResources().getColor(R.color.text_color_green));
			textMenuItem.setVisibility(View.VISIBLE);
			textMenuItem.setTypeface(Typeface.DEFAULT);
			imageIcon.setVisibility(View.VISIBLE);
			textMenuItem.setText(entry.Text);
			imageIcon.setImageResource(entry.Image);
		}
		else
		{
			// Any Type value other than the three checked above falls through to this plain style.
			textMenuItem.setTextColor(Color.WHITE);
			textMenuItem.setVisibility(View.VISIBLE);
			textMenuItem.setTypeface(Typeface.DEFAULT);
			imageIcon.setVisibility(View.VISIBLE);
			textMenuItem.setText(entry.Text);
			imageIcon.setImageResource(entry.Image);
		}

		return m_Layout;
	}
}

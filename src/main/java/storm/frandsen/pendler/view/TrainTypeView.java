/*
 * Row of toggle-style cells, one per train type string, rebuilt from scratch on every update. Each
 * cell's look and spoken description depend on whether DataAccess.getFilters currently lists that
 * type. A tap passes the type to the registered OnTrainTypeClickListener. Cells fill a first line
 * up to a limit set by orientation, and the rest go into a second line.
 */
package storm.frandsen.pendler.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import storm.frandsen.pendler.DataAccess;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;

public class TrainTypeView extends LinearLayout
{
	private Context				m_Context;

	private ArrayList<String>	m_TrainTypes	= new ArrayList<String>();

	private DataAccess			m_DataAccess;

	private OnTrainTypeClickListener			m_Listener;

	public TrainTypeView(Context context)
	{
		super(context);
		init(context);
	}

	public TrainTypeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public TrainTypeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public void setOnTrainTypeClickListener(OnTrainTypeClickListener listener)
	{
		m_Listener = listener;
	}

	private void init(Context context)
	{
		m_Context = context;
		m_DataAccess = new DataAccess(m_Context);
	}

	public void setTrainTypes(ArrayList<String> types)
	{
		// Stores the caller's list itself, so later changes to that list show on the next update.
		m_TrainTypes = types;
		update();
	}

	public void clearTrainTypes()
	{
		m_TrainTypes = new ArrayList<String>();
		update();
	}

	public void update()
	{
		// Filters are read again on each update, so a filter change shows only after update is
		// called.
		ArrayList<String> filters = m_DataAccess.getFilters();

		float scale = getResources().getDisplayMetrics().density;
		int dpWidth = (int) (5 * scale);
		int dpCellWidth = (int) (50 * scale);
		int dpHeight = (int) (30 * scale);

		removeAllViews();

		// Create Linear Layout
		LinearLayout line1 = new LinearLayout(getContext());
		line1.setOrientation(LinearLayout.HORIZONTAL);
		line1.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpHeight);
		line1.setLayoutParams(params);
		LinearLayout line2 = new LinearLayout(getContext());
		line2.setOrientation(LinearLayout.HORIZONTAL);
		line2.setGravity(Gravity.CENTER_HORIZONTAL);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpHeight);
		params.setMargins(0, dpWidth, 0, 0);
		line2.setLayoutParams(params);
		addView(line1);
		int maxInLine = 5;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maxInLine = 10;
		}
		// Example: seven types in portrait exceed 5, so line2 is added and receives the sixth and
		// seventh; in landscape all seven fit in line1.
		if (m_TrainTypes.size() > maxInLine)
			addView(line2);

		int cnt = 0;
		for(final String type : m_TrainTypes)
		{
			TextView t = new TextView(getContext());
			params = new LinearLayout.LayoutParams(dpCellWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, 0, dpWidth, 0);

			t.setLayoutParams(params);

			// Types longer than three characters get 10sp text; shorter ones get 14sp.
			if(type.length() > 3)
				t.setTextSize(10f);
			else
				t.setTextSize(14f);

			t.setText(type);

			t.setContentDescription(Utils.getRealNameForVoice(getContext(), type));

			t.setPadding(dpWidth, dpWidth, dpWidth, dpWidth);

			t.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// The listener field is read at tap time, so it may be set after update has
					// run.
					m_Listener.clicked(type);
				}
			});

			// Filtered types get the switch_back_down background and an accessibility label
			// prefixed with the remove text; all others get switch_back_up and the add text.
			if(filters.contains(type) == true)
			{
				t.setTextColor(getResources().getColor(R.color.textColorSwitchOn));
				t.setBackgroundResource(R.drawable.switch_back_down);
				t.setContentDescription(m_Context.getString(R.string.text_accessibility_remove) + " " + Utils.getRealNameForVoice(m_Context, type));
			}
			else
			{
				t.setTextColor(getResources().getColor(R.color.textColorSwitchOff));
				t.setBackgroundResource(R.drawable.switch_back_up);
				t.setContentDescription(m_Context.getString(R.string.text_accessibility_add) + " " + Utils.getRealNameForVoice(m_Context, type));
			}

			t.setGravity(Gravity.CENTER);

			// Every cell past maxInLine goes to line2, with no further limit.
			if(cnt < maxInLine)
				line1.addView(t);
			else
				line2.addView(t);

			cnt++;
		}
	}
}

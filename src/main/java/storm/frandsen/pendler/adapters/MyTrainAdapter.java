/*
 * Lists the user's followed trains, each row showing time and name, direction with the current
 * date from Utils, and a themed delete icon. Row clicks are handed to the owning BaseActivity:
 * tapping the header asks it to show the train's journey, and tapping the icon asks it for an
 * unfollow dialog. The dialog receives a listener that, if invoked, removes the train from the
 * held list and refreshes the view. The list given to the constructor is held by reference, so
 * that removal also changes the caller's list.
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
import storm.frandsen.pendler.activity.BaseActivity;
import storm.frandsen.pendler.data.Train;

public class MyTrainAdapter extends BaseAdapter
{
	/**
	 * The initial empty list is replaced by the constructor's argument.
	 */
	private ArrayList<Train> m_Items = new ArrayList<Train>();
	private Context m_Context;
	private BaseActivity m_Activity;
	private int m_Theme = 0;

	public MyTrainAdapter(BaseActivity activity, Context context, ArrayList<Train> items)
	{
		m_Context = context;
		m_Items = items;
		m_Theme = Utils.getTheme(context);
		m_Activity = activity;		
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
		// Final so the click listeners created below can capture this row's train.
		final Train train = m_Items.get(i);

		RelativeLayout layout;
		if (reUseableView != null)
		{
			layout = (RelativeLayout) reUseableView;
		}
		else
		{
			LayoutInflater inflater =(LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) inflater.inflate(R.layout.list_item_add_train, viewGroup, false);			
		}

		TextView textTrainHeader = (TextView) layout.findViewById(R.id.text_train_header);
		TextView textTrainSubHeader = (TextView) layout.findViewById(R.id.text_train_sub_header);		
		ImageView imageDelete = (ImageView) layout.findViewById(R.id.image_delete);		

		textTrainHeader.setText(train.Time + " - " + train.Name);			
		textTrainSubHeader.setText("-> " + train.Direction + " - " + Utils.getCurrentDateForSideMenu());

		if (m_Theme == GlobalConstants.THEME_NIGHT)
		{
			imageDelete.setImageResource(R.drawable.button_cancel_dark);
		}
		else
		{
			imageDelete.setImageResource(R.drawable.button_cancel);
		}

		/**
		 * Show journey for train
		 */
		textTrainHeader.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				m_Activity.showJourney(train);
			}
		});
		
		/**
		 * Delete train from favorites
		 */
		imageDelete.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// The inner listener only runs when the dialog calls it, so the train is removed
				// just after the user confirms there.
				m_Activity.makeUnFollowTrainDialog(train, "Trains", new View.OnClickListener() 
				{
					@Override
					public void onClick(View view)
					{
						// remove uses equals and drops the first match; notifyDataSetChanged then
						// rebuilds the rows without it.
						m_Items.remove(train);

						MyTrainAdapter.this.notifyDataSetChanged();
					}
				});				
			}
		});

		return layout;	
	}
}

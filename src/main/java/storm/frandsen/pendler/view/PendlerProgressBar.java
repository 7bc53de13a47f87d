/*
 * Progress overlay that inflates view_progress into itself and consumes every touch, so views
 * underneath cannot be tapped while it is shown; setColor tints its spinner.
 */
package storm.frandsen.pendler.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import storm.frandsen.pendler.R;

public class PendlerProgressBar extends RelativeLayout
{
	private View		layout;
	private ProgressBar	progressBar;

	public PendlerProgressBar(Context context)
	{
		super(context);
		init();
	}

	public PendlerProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public PendlerProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		if(layout == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			layout = inflater.inflate(R.layout.view_progress, this, true);
		}

		progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar_internal);

		// Returning true consumes all touch events that reach the overlay.
		layout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
	}
	
	public void setColor(int color)
	{
		// The tint is only applied from API 29 (Q) up; on older devices the call changes nothing
		// and the spinner keeps the colour it already had.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
		{
			progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
		}
	}
}

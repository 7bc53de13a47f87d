/*
 * Button that styles itself from two inputs: the app theme read through Utils.getTheme and an
 * invert flag. Each constructor and setInvert call init, which picks one of four pairs of
 * background drawable and text colour state list.
 */
package storm.frandsen.pendler.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;

public class BlackButton extends Button
{
	/**
	 * Stays false during construction, so a new button always gets the non-inverted style until
	 * setInvert is called.
	 */
	private boolean			m_Invert	= false;

	public BlackButton(Context context)
	{
		super(context);
		init(context);
	}

	public BlackButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public BlackButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setInvert(boolean invert)
	{
		m_Invert = invert;
		// Reapplies the style at once, so the change shows without recreating the view.
		init(getContext());
	}

	public void init(Context context)
	{
				
		// Any theme other than THEME_NIGHT falls through to the light pair below.
		if(Utils.getTheme(context) == GlobalConstants.THEME_NIGHT)
		{
			if(m_Invert)
			{
				setBackgroundResource(R.drawable.button_black_dark_invert);
				setTextColor(getResources().getColorStateList(R.color.text_color_black_dark_invert));
			}
			else
			{
				setBackgroundResource(R.drawable.button_black_dark);
				setTextColor(getResources().getColorStateList(R.color.text_color_black_dark));
			}
		}
		else
		{
			if(m_Invert)
			{
				setBackgroundResource(R.drawable.button_black_invert);
				setTextColor(getResources().getColorStateList(R.color.text_color_black_invert));
			}
			else
			{
				setBackgroundResource(R.drawable.button_black);
				setTextColor(getResources().getColorStateList(R.color.text_color_black));
			}
		}
	}
}

/*
 * TextView whose text colour follows the app theme: the colorTextDark resource under THEME_NIGHT,
 * plain black otherwise.
 */
package storm.frandsen.pendler.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;

public class PendlerTextView extends TextView
{
	public PendlerTextView(Context context)
	{
		super(context);
		init(context);
	}

	public PendlerTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PendlerTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		// Checked only from the constructors, so a theme change shows only on views created after
		// it.
		if(Utils.getTheme(context) == GlobalConstants.THEME_NIGHT)
			setTextColor(getResources().getColor(R.color.colorTextDark));
		else
			setTextColor(Color.BLACK);
	}
}

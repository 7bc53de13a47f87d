/*
 * Header bar built by inflating view_header into itself, then caching its title text and three
 * image views. Callers set the title text and colour and hook clicks on the images, or reach the
 * images through the getters to change them directly. Every setter and getter works on a cached
 * child, so init must have found each id in the layout.
 */
package storm.frandsen.pendler.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import storm.frandsen.pendler.R;

public class PendlerHeaderView extends RelativeLayout
{
	private RelativeLayout						m_Layout;
	private TextView							m_TextHeader;
	private ImageView							m_ImageLeft;
	private ImageView							m_ImageRight;
	private ImageView							m_ImageRight2;
	private Context								m_Context;

	public PendlerHeaderView(Context context)
	{
		super(context);
		init(context);
	}

	public PendlerHeaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PendlerHeaderView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		if(m_Layout == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			// With a root and attachToRoot true, inflate adds the layout's children to this view
			// and returns this view itself, so m_Layout is the header.
			m_Layout = (RelativeLayout) inflater.inflate(R.layout.view_header, this, true);
		}

		// These lookups run on every init call, whether or not inflation happened in that call.
		m_TextHeader = (TextView) m_Layout.findViewById(R.id.text_header);
		m_ImageLeft = (ImageView) m_Layout.findViewById(R.id.image_left);
		m_ImageRight = (ImageView) m_Layout.findViewById(R.id.image_right);
		m_ImageRight2 = (ImageView) m_Layout.findViewById(R.id.image_right_2);
	}
	
	public ImageView getLeftImage()
	{
		return m_ImageLeft;
	}
	
	public ImageView getRightImage()
	{
		return m_ImageRight;
	}
	
	public ImageView getRightImage2()
	{
		return m_ImageRight2;
	}
	
	public void setOnLeftClickListener(OnClickListener listener)
	{
		m_ImageLeft.setOnClickListener(listener);
	}
	
	public void setOnRightClickListener(OnClickListener listener)
	{
		m_ImageRight.setOnClickListener(listener);
	}
	
	public void setOnRight2ClickListener(OnClickListener listener)
	{
		m_ImageRight2.setOnClickListener(listener);
	}

	public void setTitle(String text)
	{
		m_TextHeader.setText(text);
	}

	public void setTitleColor(int color)
	{
		m_TextHeader.setTextColor(color);
	}
}

/*
 * Full-screen popup overlay holding a panel with a header, a message and a set of optional
 * buttons, inflated from view_popup. Callers theme it, fill in the texts, then reveal the buttons
 * they need by id, each with its own click listener. Touches on the panel are consumed; touches
 * outside it hide the whole view unless it is modal.
 */
package storm.frandsen.pendler.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.R;

public class PopupView extends RelativeLayout
{
	private RelativeLayout	mLayout;
	private RelativeLayout	mLayoutPopup;
	private TextView		mTextHeader;
	private TextView		mTextMessage;
	/**
	 * When true, taps outside the panel leave the popup showing.
	 */
	private boolean			m_Modal	= false;

	public PopupView(Context context)
	{
		super(context);
		init(context);
	}

	public PopupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PopupView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setModal(boolean modal)
	{
		m_Modal = modal;
	}

	public void setTheme(int theme)
	{
		// All eight buttons are hidden first, so setTheme must run before setOnButtonClick or
		// setOnYesNoButtonClick, or the buttons they showed are hidden again.
		mLayoutPopup.findViewById(R.id.button_update).setVisibility(View.GONE);
		mLayoutPopup.findViewById(R.id.button_twitter).setVisibility(View.GONE);
		mLayoutPopup.findViewById(R.id.button_store).setVisibility(View.GONE);
		mLayoutPopup.findViewById(R.id.button_google).setVisibility(View.GONE);
		mLayoutPopup.findViewById(R.id.button_popup_ok).setVisibility(View.GONE);
		mLayoutPopup.findViewById(R.id.button_popup_cancel).setVisibility(View.GONE);
		mLayoutPopup.findViewById(R.id.button_popup_no).setVisibility(View.GONE);
		mLayoutPopup.findViewById(R.id.button_popup_yes).setVisibility(View.GONE);

		if(theme == GlobalConstants.THEME_DAY)
		{
			mLayoutPopup.setBackgroundColor(Color.WHITE);
			mTextHeader.setTextColor(Color.BLACK);
			mTextMessage.setTextColor(Color.BLACK);
		}
		else
		{
			mLayoutPopup.setBackgroundColor(Color.parseColor("#2B2B2B"));
			mTextHeader.setTextColor(Color.parseColor("#AFB1B3"));
			mTextMessage.setTextColor(Color.parseColor("#AFB1B3"));
		}
	}

	public void setOnButtonClick(int buttonID, OnClickListener listener)
	{
		// The id must belong to a view inside the panel; otherwise findViewById returns null here.
		mLayoutPopup.findViewById(buttonID).setVisibility(View.VISIBLE);
		mLayoutPopup.findViewById(buttonID).setOnClickListener(listener);
	}

	public void setInvert(int buttonID)
	{
		// The cast needs the id to name a BlackButton in the popup layout; setInvert then restyles
		// it with the inverted drawables.
		BlackButton button = (BlackButton) mLayoutPopup.findViewById(buttonID);
		button.setInvert(true);
	}

	public void setOnYesNoButtonClick(int buttonID, String text, OnClickListener listener)
	{
		// Works like setOnButtonClick but also replaces the label, so the id must name a Button.
		Button button = (Button) mLayoutPopup.findViewById(buttonID);
		button.setText(text);
		mLayoutPopup.findViewById(buttonID).setVisibility(View.VISIBLE);
		mLayoutPopup.findViewById(buttonID).setOnClickListener(listener);
	}

	private void init(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		mLayout = (RelativeLayout) inflater.inflate(R.layout.view_popup, this, true);
		mLayoutPopup = (RelativeLayout) mLayout.findViewById(R.id.layout_popup_view);

		mTextHeader = (TextView) mLayout.findViewById(R.id.text_popup_header);
		mTextMessage = (TextView) mLayout.findViewById(R.id.text_popup_message);

		// Consuming touches on the panel keeps them from reaching the outer listener, so tapping
		// inside does not dismiss the popup.
		mLayoutPopup.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		mLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Touches anywhere else reach this listener; returning true also keeps them from
				// the views behind the popup.
				if(m_Modal == false)
					setVisibility(View.GONE);
				return true;
			}
		});
	}

	public void setTitle(String text)
	{
		mTextHeader.setText(text);
	}

	public void setMessage(String text)
	{
		mTextMessage.setText(text);
	}
}

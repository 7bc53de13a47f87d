/*
 * Shows one traffic message from the shared feed list as themed HTML in a WebView. The entry is
 * picked by the "POS" extra, an index into PendlerPalApplication.Feeds as filled by the list
 * screen. Header fields are escaped, the description is unescaped one level, and both are
 * normalized through Html before loading.
 */
package storm.frandsen.pendler.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;

import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.data.FeedEntry;

public class FeedActivity extends BaseActivity
{
	private WebView m_WebView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feed);

		init("Feed");

		m_WebView = (WebView)findViewById(R.id.info);
		m_WebView.setBackgroundColor(Color.TRANSPARENT);
		m_WebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		// POS defaults to 0 and must be a valid index into Feeds.
		int pos = getIntent().getIntExtra("POS", 0);
		FeedEntry feed=PendlerPalApplication.Feeds.get(pos);


		String color      = "#000000";
		String color_link = "#000000";

		// The night theme swaps the black text and link colours for lighter ones.
		if (Utils.getTheme(getBaseContext())== GlobalConstants.THEME_NIGHT)
		{
			color = "#AFB1B3";
			color_link = "#CC7832";
		}

		String summary="<html><head><style>body{color:"+color+";} a{color:"+color_link+";}</style></head><body><h3>"+Html.toHtml(Html.fromHtml(feed.Headtext))+"</h3><div><b>Fra:</b> "+encodeText(feed.Validfrom)+"</div><div><b>Til:</b> "+encodeText(feed.Validto)+"</div><div><b>Afsender:</b> "+encodeText(feed.Sender)+"</div><div><b>Type:</b> "+encodeText(feed.Messagetype)+"</div>";

		// Description arrives escaped one level extra. &amp; is replaced last so only one level is
		// undone, e.g. "&amp;lt;" becomes "&lt;", not "<".
		String info=feed.Description.replace("&amp;nbsp;"," ");
		info=info.replace("&lt;","<");
		info=info.replace("&gt;",">");
		// The earlier step already turned escaped non-breaking spaces into plain spaces, so this
		// step cannot leave them behind as "&nbsp;".
		info=info.replace("&amp;","&");

		summary += Html.toHtml(Html.fromHtml(info));

		summary+="</body></html>";

		// With a null base URL relative links would not resolve, so quoted links starting with
		// /link get an absolute host prefix.
		summary=summary.replace("\"/link","\"http://dsb.dk/link");

		m_WebView.loadDataWithBaseURL(null,summary, "text/html", "utf-8", null);

		PendlerPalApplication.logScreen(this,"Show Feed");
	}

	private static String encodeText(Object value)
	{
		// Null fields show as the text "null", and other values are converted with String.valueOf
		// and HTML-escaped.
		return value == null ? "null" : TextUtils.htmlEncode(String.valueOf(value));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		initAd();
	}

	@Override
	public void onBackPressed()
	{
		if (isSideMenuOpen())
		{
			closeSideMenu();
		}
		else
		{
			finish();
		}
	}
}

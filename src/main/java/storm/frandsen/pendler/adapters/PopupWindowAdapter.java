/*
 * Fills the content of Google Maps marker info windows with the marker's title and snippet. One
 * popup view is inflated on first use and reused for every marker, and getInfoWindow returns null
 * so the map keeps its default frame and asks getInfoContents for the inside.
 */
package storm.frandsen.pendler.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import storm.frandsen.pendler.R;

public class PopupWindowAdapter implements GoogleMap.InfoWindowAdapter 
{
	private View m_Popup = null;
	private LayoutInflater m_Inflater = null;

	public PopupWindowAdapter(LayoutInflater i)
	{ 
		m_Inflater = i;
	}

	@Override
	public View getInfoContents(Marker marker)
	{
		// Inflated only once; later calls just overwrite the two texts in the same view.
		if (m_Popup == null)
		{
			m_Popup = m_Inflater.inflate(R.layout.popup, null);
		}

		TextView textTitle = ((TextView) m_Popup.findViewById(R.id.text_title));
		textTitle.setText(marker.getTitle());

		TextView textText = ((TextView) m_Popup.findViewById(R.id.text_info));
		textText.setText(marker.getSnippet());

		// The same view instance is returned each time, so the texts from any earlier marker are
		// replaced.
		return(m_Popup);
	}

	@Override
	public View getInfoWindow(Marker marker)
	{
		return(null);
	}
}

package storm.frandsen.pendler;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service handing out the factory that builds the departure list views for a widget.
 */
public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each widget request gets a new factory, built on the application context and the request
		// intent.
		return (new DepartureViewsFactory(this.getApplicationContext(), intent));
	}
}

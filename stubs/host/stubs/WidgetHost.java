/*
 * The home screen's part of widget updates (the host's, not the app's; built with the tests only).
 * Robolectric applies updates addressed to widget ids but drops those addressed to a provider;
 * the home screen applies such an update to every widget of that provider, and so does this.
 */
package stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

	@RealObject
	private AppWidgetManager manager;

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		manager.updateAppWidget(manager.getAppWidgetIds(provider), views);
	}
}

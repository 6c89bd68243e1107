/*
 * On each widget update, starts SolriLorService with action "4", handing the update to the
 * service; the widget ids and the manager are not used here.
 */
package com.solrilor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.solrilor.service.SolriLorService;

public class SolriLorWidget extends AppWidgetProvider {

	public SolriLorWidget() {
		super();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent i = new Intent(context, SolriLorService.class).setAction("4");
		context.startService(i);
	}
}

/*
 * Provides a 4x1 home-screen widget whose three buttons open the notes list, the tags screen and
 * the note editor. onUpdate builds the views through buildUpdate and pushes them to every placed
 * instance of this provider. onReceive sends a deletion broadcast carrying a single widget id to
 * onDeleted and passes all other broadcasts to the base class.
 */
package com.meltetor.mynotebook;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class WidgetQuickActions4x1 extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds)	{   
		RemoteViews updateViews = buildUpdate(context);
		// Updating by ComponentName instead of the passed appWidgetIds refreshes every instance at
		// once; this works because the views carry no per-widget state.
		ComponentName thisWidget = new ComponentName(context, WidgetQuickActions4x1.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, updateViews);	
    }
	
	/**
	 * Needs only a Context and no provider state, so the same views fit any instance.
	 */
	public static RemoteViews buildUpdate(Context context) {
		//set on click listeners
	    RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_quick_actions_4x1);
		Intent intent = new Intent(context, MyNotes.class);
		// Request code 0 is reused for all three buttons, but each intent targets a different
		// activity, so the system keeps three distinct PendingIntents.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
		                    intent, 0);
		views.setOnClickPendingIntent(R.id.widget_notes, pendingIntent);
		intent = new Intent(context, MyTags.class);
		pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
		views.setOnClickPendingIntent(R.id.widget_tags, pendingIntent);
		intent = new Intent(context, MyNotebookEdit.class);
		pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
		views.setOnClickPendingIntent(R.id.widget_add, pendingIntent);
		
		return views;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			Bundle extras = intent.getExtras();
			// Yields INVALID_APPWIDGET_ID when the extra is absent, and the check below then skips
			// onDeleted.
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			// Other actions, such as update broadcasts, reach onUpdate through the base class
			// dispatcher.
			super.onReceive(context, intent);
		}
	}
}

/*
 * On each alarm broadcast it keeps the device awake while it shows an export notification, exports
 * the notes as JSON, closes the database and schedules the next run. Then it clears the
 * notification and releases the wake lock.
 */
package com.meltetor.mynotebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

public class AutoExportReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE); 
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Export");
		wakeLock.acquire();
			
		NotificationHandler notifications = new NotificationHandler(context);
		notifications.setExportNotification(true);
		
		NotesDBHandler myNotesDb = new NotesDBHandler(context.getApplicationContext());
		myNotesDb.exportJsonNotes();
		myNotesDb.closeDB();
		
		AutoExportHandler alarm = new AutoExportHandler(context);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The alarm fires only once, so this sets the next one. The set time has usually just
		// passed, so getNextAlarm moves it to the same time tomorrow.
		alarm.setAlarm(preferences.getString("autoExport", ""));
		
		notifications.setExportNotification(false);
		
		wakeLock.release();
		
	}
	
}

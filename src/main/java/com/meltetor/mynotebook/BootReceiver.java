/*
 * When its broadcast arrives, it sets up notifications and creates the myNotebook and
 * myNotebook/fonts folders on external storage. It also registers the auto-export alarm again,
 * which AlarmManager does not keep across a device restart.
 */
package com.meltetor.mynotebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Init Notifications
		NotificationHandler notifications = new NotificationHandler(context);
		notifications.initNotifications();
		
		// Init Folders
		initFolders();
		
		// Init Auto Export
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String setTime = preferences.getString("autoExport", "");
		// An empty preference means auto export is off, so no alarm is set.
		if(!setTime.equals("")) {
			AutoExportHandler alarm = new AutoExportHandler(context);
			alarm.setAlarm(setTime);
		}
			
		
	}
	
	private void initFolders(){
		
		try {
	        File myNotebook = new File(Environment.getExternalStorageDirectory(), "myNotebook");
	        if (!myNotebook.exists())
	            myNotebook.mkdirs();
	        // mkdirs also creates missing parent folders; any exception here is ignored, and the
	        // folders are left as they are.
	        File fonts = new File(myNotebook, "fonts");
	        if (!fonts.exists())
	            fonts.mkdirs();
			}
	        catch (Exception e) {}
		
	}

}

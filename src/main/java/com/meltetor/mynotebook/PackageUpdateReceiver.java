/*
 * Reacts to a broadcast only when its data URI names this app's own package; broadcasts for any
 * other package are ignored. On a match it restores the pinned-note notifications and makes sure
 * the storage folders exist. It also re-arms the auto-export alarm when the "autoExport"
 * preference holds a value.
 */
package com.meltetor.mynotebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class PackageUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri uri = intent.getData();

		if (uri.toString().compareTo("package:com.meltetor.mynotebook") == 0) {
			NotificationHandler notificationHandler;
			notificationHandler = new NotificationHandler(context);
			notificationHandler.initNotifications();
			initFolders();
			
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String autoExport = mPrefs.getString("autoExport", "");
			// The empty default is returned when the key is absent, and in that case no alarm is
			// set.
			if (!autoExport.equals("")) {
				AutoExportHandler autoHandler = new AutoExportHandler(context);
				autoHandler.setAlarm(autoExport);
			}
		}

	}

	/**
	 * Creates myNotebook and its fonts subfolder on external storage when they are missing. Any
	 * exception is swallowed, so storage problems do not stop the receiver.
	 */
	private void initFolders() {
		try {
			File root = new File(Environment.getExternalStorageDirectory(), "myNotebook");
			if (!root.exists()) {
				root.mkdirs();
			}
			File fontsRoot = new File(root, "fonts");
			if (!fontsRoot.exists()) {
				fontsRoot.mkdirs();
			}
		} catch (Exception ex) {

		}
	}

}

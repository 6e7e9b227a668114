/*
 * Shows or clears persistent status-bar notifications: one for each pinned note, keyed by the
 * note's Id, and one with a fixed id while an export runs. The icon for both comes from the
 * "notificationIconStyle" preference. initNotifications reads every note through NotesDBHandler
 * and re-posts the pinned ones.
 */
package com.meltetor.mynotebook;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class NotificationHandler {

	Context context;
	NotificationManager notificationManager;
	SharedPreferences preferences;

	public NotificationHandler(Context c) {
		context = c.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Posts an ongoing notification that cannot be cleared for a pinned note, or cancels it when
	 * the note is unpinned. Both calls use the Id converted to int, so they address the same
	 * entry; an Id beyond int range makes that conversion throw NumberFormatException. Using the
	 * Id as the request code keeps each note's PendingIntent separate, and FLAG_UPDATE_CURRENT
	 * refreshes its Id extra.
	 */
	public void setNotification(Note note) {
		if (note.Pinned) {

			int icon = R.drawable.notes_notification_gray;
			// "1" selects the white icon and "2" the black one. Any other value, including the
			// default "0", keeps the gray icon.
			if (preferences.getString("notificationIconStyle", "0").equals("1")) {
				icon = R.drawable.notes_notification_white;
			} else if (preferences.getString("notificationIconStyle", "0").equals("2")) {
				icon = R.drawable.notes_notification_black;
			}

			Notification notification = new Notification(icon, null, 0);
			Intent notificationIntent = new Intent(context, MyNotebook.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("Id", note.Id);
			PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.valueOf(String.valueOf(note.Id)), notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, note.Title, note.Body, contentIntent);
			notification.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;
			notificationManager.notify(Integer.valueOf(String.valueOf(note.Id)), notification);
		} else {
			notificationManager.cancel(Integer.valueOf(String.valueOf(note.Id)));
		}
	}

	/**
	 * Uses the fixed id 123 so that cancel removes exactly the notification that notify posted.
	 */
	public void setExportNotification(boolean exporting) {

		if (exporting) {

			int icon = R.drawable.upload_notification_gray;
			if (preferences.getString("notificationIconStyle", "0").equals("1")) {
				icon = R.drawable.upload_notification_white;
			} else if (preferences.getString("notificationIconStyle", "0").equals("2")) {
				icon = R.drawable.upload_notification_black;
			}

			Intent intent = new Intent(context, MyNotes.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, 0);

			Notification notification = new Notification(icon, null, 0);
			notification.setLatestEventInfo(context, context.getText(R.string.exporting), "",
					contentIntent);
			notification.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;
			notificationManager.notify(123, notification);
		} else {
			notificationManager.cancel(123);
		}
	}

	/**
	 * Opens its own NotesDBHandler and re-posts each pinned note. Unpinned notes are skipped, not
	 * cancelled.
	 */
	public void initNotifications() {

		NotesDBHandler notesDB = new NotesDBHandler(context);
		ArrayList<Note> notes = notesDB.getNotes();

		for (int i = 0; i < notes.size(); i++) {
			Note note = notes.get(i);
			if (note.Pinned) {
				setNotification(note);
			}
		}

	}

}

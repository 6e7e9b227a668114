/*
 * Schedules and cancels one wake-up alarm that broadcasts to AutoExportReceiver at the next
 * occurrence of a time of day given as "HH:MM". setAlarm cancels any earlier alarm and then asks
 * getNextAlarm for the trigger time. setAlarm and cancelAlarm build the same PendingIntent
 * (request code 123, same receiver), which is how the cancel finds the alarm set before.
 */
package com.meltetor.mynotebook;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AutoExportHandler {
	
	Context context;
	AlarmManager alarmManager;
	
	
	public AutoExportHandler(Context c){
		context = c;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	long getNextAlarm(String setTime){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		int hour, minute;
		// The hour is the first two characters and the minute is everything after the third, so
		// "07:30" gives 7 and 30.
		hour = Integer.parseInt(setTime.substring(0, 2));
		minute = Integer.parseInt(setTime.substring(3));
		
		Calendar c2 = Calendar.getInstance();
		c2.set(year, month, day, hour, minute,0);
		c2.set(Calendar.MILLISECOND, 0);
		
		// Adds whole days until the time is not before now. For example, "07:30" asked at 09:00
		// gives 07:30 tomorrow, and "07:30" asked at 07:30:00.010 too; a time equal to now is kept.
		while(c2.getTimeInMillis()<c.getTimeInMillis())
			c2.add(Calendar.DAY_OF_MONTH,1);
		
		return c2.getTimeInMillis();
		
	}
	
	void setAlarm(String time){
		
		cancelAlarm();
		long startTime = getNextAlarm(time);
		
		Intent intent = new Intent(context, AutoExportReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 123, intent, 0);
		
		// This is a one-shot alarm that wakes the device; AutoExportReceiver sets the next one.
		alarmManager.set(AlarmManager.RTC_WAKEUP, startTime , pendingIntent);
		
	}
	
	void cancelAlarm(){
		
		Intent intent = new Intent(context, AutoExportReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 123, intent, 0);
		
		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
		
	}

}

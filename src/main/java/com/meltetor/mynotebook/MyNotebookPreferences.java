/*
 * Builds the settings screen from an XML resource and attaches behaviour to its entries. Click
 * listeners open an email chooser, a donation web page and a store page, and run JSON import or
 * export on a background thread behind a progress dialog. Change listeners for the notification
 * icon style and auto export apply their side effect and store the value themselves. The font list
 * is filled from files found in a fonts folder on external storage.
 */
package com.meltetor.mynotebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.List;

public class MyNotebookPreferences extends PreferenceActivity {
	
	NotesDBHandler notesDB;
	NotificationHandler notificationHandler;
	AutoExportHandler autoExportHandler;
	
	ListPreference font;
	ListPreference notebookStyle;
	ListPreference notificationIconStyle;
	ListPreference autoExport;

	CheckBoxPreference confirmOnBackKey;
	
	Preference contact;
	Preference exportJSON;
	Preference importJSON;
	Preference donate;
	Preference premium;
	
	SharedPreferences.Editor editor;
	Resources res;
	
	Context c;
	ProgressDialog myProgressDialog = null;
	
    /**
     * The preference objects are looked up by key after addPreferencesFromResource, so every key
     * must exist in that XML.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mynotebook_preferences);
        
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        
        editor = p.edit();
        
        res = getResources();
        
        notesDB = new NotesDBHandler(this);
        notificationHandler = new NotificationHandler(this);
        autoExportHandler = new AutoExportHandler(this);
        
        confirmOnBackKey = (CheckBoxPreference) findPreference("confirmOnBackKey");
        
        notificationIconStyle = (ListPreference) findPreference("notificationIconStyle");
        notebookStyle = (ListPreference) findPreference("notebookStyle");
        font = (ListPreference) findPreference("font");
        
        contact = findPreference("contact");
        donate = findPreference("donate");
        premium = findPreference("premium");
        importJSON = findPreference("import");
        exportJSON = findPreference("export");
        autoExport = (ListPreference) findPreference("autoExport");
        
        // Disable premium button if user has premium.
        if(new PremiumChecker().isPremium(this)) premium.setEnabled(false);
        
        contact.setOnPreferenceClickListener(
        		new Preference.OnPreferenceClickListener() {    			
        			public boolean onPreferenceClick(Preference preference) {
        				Intent emailIntent = new Intent(Intent.ACTION_SEND);
        				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "contact@developer.example" ,""});
        				emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_name));
        				emailIntent.setType("message/rfc822");
        				startActivity(Intent.createChooser(emailIntent, res.getString(R.string.contact_me)));
        				// Returning false lets the default click handling continue.
        				return false;
        		}
        	}
        );
        
        donate.setOnPreferenceClickListener(
        		new Preference.OnPreferenceClickListener() {    			
        			public boolean onPreferenceClick(Preference preference) {
        				
        				String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=YOUR_PAYPAL_BUTTON_ID&lc=SE&item_name=Developer&item_number=App%20donation&currency_code=EUR&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted";
        				   				
        				Intent i = new Intent(Intent.ACTION_VIEW);
        				i.setData(Uri.parse(url));
        				startActivity(i);
        				
        				return false;
        		}
        	}
        );
        
        premium.setOnPreferenceClickListener(
        		new Preference.OnPreferenceClickListener() {    			
        			public boolean onPreferenceClick(Preference preference) {

        				Intent i = new Intent(Intent.ACTION_VIEW);
        				i.setData(Uri.parse("market://details?id=com.meltetor.mykey"));
        				startActivity(i);
        				
        				return false;
        		}
        	}
        );
        
        importJSON.setOnPreferenceClickListener(importDialog);
        exportJSON.setOnPreferenceClickListener(exportDialog);
        
        notificationIconStyle.setOnPreferenceChangeListener(
        		new Preference.OnPreferenceChangeListener() {
        			public boolean onPreferenceChange(Preference preference, Object newValue) {
        				// The listener returns false, so the framework does not store newValue;
        				// setValue stores it instead, and it runs before initNotifications.
        				notificationIconStyle.setValue((String)newValue);
        				notificationHandler.initNotifications();
        				return false;
        			}
        		}
        	);
        
        autoExport.setOnPreferenceChangeListener(
        		new Preference.OnPreferenceChangeListener() {
        			public boolean onPreferenceChange(Preference preference, Object newValue) {
        				String time = (String)newValue;
        				
        				// An empty value cancels the auto-export alarm; any other value is passed
        				// to setAlarm as the time.
        				if (time.equals("")) {
        					autoExportHandler.cancelAlarm();
        				} else {
        					autoExportHandler.setAlarm(time);
        				}
        				
        				autoExport.setValue(time);
        				
        				return false;
        			}
        		}
        	);
        
        // The one-slot arrays are used when the fonts folder is missing, leaving only the
        // system-font entry.
        CharSequence[] entries = new CharSequence[1];
        CharSequence[] values = new CharSequence[1];
        
        try {
        	File folder = new File(Environment.getExternalStorageDirectory(), "myNotebook");
        	File fonts = new File(folder, "fonts");
        	
        	if (fonts.exists()) {
        		File[] fontsArray = fonts.listFiles();
        		entries = new CharSequence[fontsArray.length + 1];
        		values = new CharSequence[fontsArray.length + 1];
        		
        		// Slot 0 is reserved for the system font. For example, two files give three
        		// entries: the system font, then each file name, with each file's absolute path as
        		// its value.
        		for (int i = 1; i <= fontsArray.length; i++) {
        			entries[i] = fontsArray[i-1].getName();
        			values[i] = fontsArray[i-1].getAbsolutePath();
        		}
        	}
        } catch (Exception e) {
        	// error loading fonts.
        }
        entries[0] = getText(R.string.system_font);
        // The editor passes this stored path to Typeface.createFromFile. Loading an empty path
        // fails there, so the layout's typeface is kept.
        values[0] = "";
        
        font.setEntries(entries);
        font.setEntryValues(values);
    }
    
    /**
     * The progress dialog is indeterminate and cannot be cancelled. The work then runs off the UI
     * thread: notes are imported, notifications are rebuilt, and the dialog is dismissed.
     */
    Preference.OnPreferenceClickListener importDialog = new Preference.OnPreferenceClickListener() {
		
		public boolean onPreferenceClick(Preference preference) {
			myProgressDialog = ProgressDialog.show(MyNotebookPreferences.this, null, getText(R.string.importing),true,false);
			new Thread(){
				public void run(){
					notesDB.importJsonNotes();
					notificationHandler.initNotifications();
					myProgressDialog.dismiss();
				}
			}.start();
			return false;
		}
	};
	
	/**
	 * Same pattern as importDialog, but it only exports, so notifications are not rebuilt.
	 */
	Preference.OnPreferenceClickListener exportDialog = new Preference.OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference) {
			myProgressDialog = ProgressDialog.show(MyNotebookPreferences.this, null, getText(R.string.exporting),true,false);
			new Thread(){
				public void run(){
					notesDB.exportJsonNotes();
					myProgressDialog.dismiss();
				}
			}.start();
			return false;
		}
	};
    
    /**
     * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY.
     */
    private boolean isCallable(Intent intent) {
		
		List<ResolveInfo> list = getPackageManager().
			queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
}

/*
 * Shows one note read-only, found by the "Id" extra, with a layout and font chosen from the
 * preferences. onCreate runs init before it reads the id, because init stores the intent extras in
 * bundle. onResume reloads the note from NotesDBHandler each time the activity comes back, so
 * edits made in MyNotebookEdit appear on return. The options menu edits, removes or shares the
 * note, and the tags button opens a dialog that lists its tags.
 */
package com.meltetor.mynotebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MyNotebook extends Activity implements View.OnClickListener {

	// View components
	TextView title;
	LinedTextView body;
	ImageButton tagsButton;

	// Connect to DB
	NotesDBHandler notesDB;
	long id; // note id 

	// Display notes
	Bundle bundle;
	Note note = new Note();
	Typeface font;

	SharedPreferences preferences;
	
	// Tags
	AlertDialog.Builder builder;
	AlertDialog alertDialog;

	
	
	boolean noteShowed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
    
		// Each of the three style values picks its own layout.
		if(preferences.getString("notebookStyle", "0").equals("0")){
	        setContentView(R.layout.theme_notepad);					
		}else if(preferences.getString("notebookStyle", "0").equals("1")){
	        setContentView(R.layout.theme_paper);						
		}else if(preferences.getString("notebookStyle", "0").equals("2")){
	        setContentView(R.layout.theme_chalkboard);						
		}
		
		
		init();
		initFonts();
		
		id = bundle.getLong("Id");

	}

	@Override
	protected void onResume() {
		super.onResume();
		loadFromDB();
		// Set only after the first load, so that loadFromDB can tell the first showing from a
		// later resume.
		noteShowed = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		notesDB.closeDB();
	}

	// Initialize everything
	private void init() {

		notesDB = new NotesDBHandler(MyNotebook.this);
		bundle = getIntent().getExtras();

		// View components
		title = (TextView) findViewById(R.id.title);
		body = (LinedTextView) findViewById(R.id.body);
		tagsButton = (ImageButton) findViewById(R.id.tags_button);
		tagsButton.setOnClickListener(this);

	}
	
	private void initFonts(){
		try{
			// The "font" preference holds a file path. If the typeface can't be created, the
			// exception is caught and the default typeface stays.
			font = Typeface.createFromFile(preferences.getString("font", ""));
			title.setTypeface(font);
			body.setTypeface(font);
		}catch(Exception e){
			
		}
	}


	// Fill the view compounds with note values
	private void loadFromDB() {
		try {
			note = notesDB.getNote(id);
			
			// View components
			title.setText(note.Title);
			body.setText(note.Body);
			
			// Load Tags
			if(note.Tags.size()>0)
				tagsButton.setVisibility(View.VISIBLE);				
			else
				tagsButton.setVisibility(View.GONE);
			
		} catch (Exception e) {
			// If the first load fails, a dialog says the note was removed; if a later reload
			// fails, the activity just finishes.
			if (!noteShowed) {
				showErrorDialog();
			} else {
				finish();
			}
		}

	}

	private void editNote() {
		Intent i = new Intent(this, MyNotebookEdit.class);
		i.putExtra("Id", note.Id);
		i.putExtra("Title", note.Title);
		i.putExtra("Body", note.Body);
		// The editor receives the current note's fields as extras, with the tags under the key
		// "Labels".
		i.putExtra("Labels", note.Tags);
		i.putExtra("Pinned", note.Pinned);
		
		startActivity(i);
	}

	private void removeNote() {
		NotificationHandler notification = new NotificationHandler(this);
		notesDB.removeNote(note.Id);
		// After removal the note goes to setNotification marked as unpinned, so
		// NotificationHandler treats it as a note that is no longer pinned.
		note.Pinned=false;
		notification.setNotification(note);
		toast(getText(R.string.note_removed).toString());
		finish();
	}

	private void shareNote() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, note.Title);
		share.putExtra(Intent.EXTRA_TEXT, note.Body);

		// Wraps the send intent in a chooser titled with the share string, so the user picks the
		// app that receives the text.
		startActivity(Intent.createChooser(share, getString(R.string.share)));
	}

	private void showTags() {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_tags, null);
        LinearLayout tags=(LinearLayout) layout.findViewById(R.id.tags);

        int margin = getResources().getDimensionPixelSize(R.dimen.tag_button_margin);

        for (int i = 0; i < note.Tags.size(); i++) {
            // Each tag button gets its own LinearLayout wrapper, and the wrapper's padding from
            // tag_button_margin spaces the buttons apart.
            LinearLayout wrapper = new LinearLayout(this);
            wrapper.setPadding(margin, margin, margin, margin);

            Button tag = new Button(this);
            
            tag.setBackgroundResource(R.drawable.tag_button);
            tag.setText(note.Tags.get(i));
            
            wrapper.addView(tag);
            tags.addView(wrapper);
        }

		builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alertDialog = builder.create();
		
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	private void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MyNotebook.this);
		builder.setMessage(R.string.note_is_removed)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The dialog can't be cancelled, so OK is the only way out, and it
								// closes the activity.
								finish();
							}
						});
		alertDialog = builder.create();
		alertDialog.show();
	}

	private void showRemoveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MyNotebook.this);
		builder.setMessage(R.string.confirm_remove)
				.setCancelable(true)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								removeNote();
							}
						}).setNegativeButton(R.string.no, null);

		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	// Just a toast shortcut function
	private void toast(String msg) {
		Toast.makeText(MyNotebook.this, msg, Toast.LENGTH_SHORT).show();
	}

	// Create Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.edit).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, 1, 0, R.string.remove).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, 2, 0, R.string.share).setIcon(android.R.drawable.ic_menu_share);

		return true;
	}

	// Menu item click listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			editNote();
			return true;

		case 1:
			// Removal asks for confirmation unless the "confirmOnBackKey" preference is false;
			// when the preference is unset it counts as true.
			if (preferences.getBoolean("confirmOnBackKey",
					true)) {
				showRemoveDialog();

			} else {
				removeNote();
			}

			return true;

		case 2:
			shareNote();

			return true;
		}

		// Any other id returns false, so the item is left to the framework.
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == tagsButton) {
			showTags();
		}
	}


}

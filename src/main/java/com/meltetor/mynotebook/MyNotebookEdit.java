/*
 * Lets the user create or edit one note, with a layout and font taken from the default shared
 * preferences. When the launching intent carries note extras, the note is loaded and later
 * updated; otherwise it is treated as new and inserted. Tag edits go into the working list
 * tagArray inside a dialog and are copied into note.Tags only on the dialog's save button. Back
 * and the save menu item both go through savePressed, which can show a confirmation dialog and
 * then calls save before finishing.
 */
package com.meltetor.mynotebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class MyNotebookEdit extends Activity implements View.OnClickListener {

	Context context;
	Note note = new Note();
	Note startNote = new Note();
	boolean update = true;

	HorizontalScrollView tagsWrapper;
	LinearLayout tags;
	EditText labelsText;

	AlertDialog.Builder builder;

	EditText title;
	LinedEditText body;

	boolean inAppCall;
	Bundle b;

	AlertDialog alertDialog;

	SharedPreferences preferences;

	Typeface font;

	NotesDBHandler notesDB;
	NotificationHandler notificationHandler;
	
	TextWatcher textWatcher;
	
	String startTitle;
	String startBody;
	String startTags;

	ArrayList<String> tagArray;

	/**
	 * The layout has to be set before init, because init looks up the title, body and tag button
	 * views in it. initFonts then styles the title and body views that init found.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (preferences.getString("notebookStyle", "0").equals("0")) {
			setContentView(R.layout.theme_notepad_edit);
		} else if (preferences.getString("notebookStyle", "0").equals("1")) {
			setContentView(R.layout.theme_paper_edit);
		} else if (preferences.getString("notebookStyle", "0").equals("2")) {
			setContentView(R.layout.theme_chalkboard_edit);
		}

		init();

		initFonts();

		// Any exception while reading the extras, including when there is no extras bundle at all,
		// leaves update false, so a later save inserts a new note instead of updating one.
		try {
			note.Id = b.getLong("Id");
			note.Title = b.getString("Title");
			note.Body = b.getString("Body");
			note.Tags = b.getStringArrayList("Labels");
			note.Pinned = b.getBoolean("Pinned");

			// These are snapshots for isChanged; the tags are kept as the list's toString form,
			// for example "[Work, Home]".
			startTitle = b.getString("Title");
			startBody = b.getString("Body");
			startTags = b.getStringArrayList("Labels").toString();

			title.setText(note.Title);
			body.setText(note.Body);

		} catch (Exception e) {
			update = false;
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Closes the handler opened in init.
		notesDB.closeDB();
	}

	private void init() {
		
		// Called once from onCreate after setContentView; every field it sets is used by the rest
		// of the activity.
		context = this;
		
		notesDB = new NotesDBHandler(this);
		notificationHandler = new NotificationHandler(this);

		b = getIntent().getExtras();

		tagArray = new ArrayList<String>();

		title = (EditText) findViewById(R.id.title);
		body = (LinedEditText) findViewById(R.id.body);

		ImageButton tagsButton = (ImageButton) findViewById(R.id.tags_button);
		tagsButton.setOnClickListener(this);
		
		// Turns typed text into tags: when the tag input ends with a space, its trimmed,
		// capitalised text becomes a new tag chip.
		textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable edit) {

				String changedText = edit.toString();
				
				String separator = " ";

				// Example: typing "work " trims to "work", capitalises to "Work", empties the
				// input, and adds "Work" unless tagArray already holds it. Typing "work" again
				// plus a space gives the same "Work", so the duplicate toast is shown.
				if (changedText.length() > 0 
						&& changedText.substring(changedText.length() - 1)
						.equals(separator)) {
					changedText = toFirstLetterUpperCase(changedText.trim());

					// The input is emptied before the empty and duplicate checks, so a lone space
					// or a duplicate also clears the field.
					clearTagList();

					if (changedText.length() == 0)
						return;

					if (!tagArray.contains(changedText)) {
						addTagToTemp(changedText);
						addToTagList(changedText);
						// Posting waits until the new chip has been laid out, so the scroll
						// reaches the true right edge.
						tags.post(new Runnable() {
							public void run() {
								tagsWrapper.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
							}
						});
					} else {
						toast(getString(R.string.error_tag_already_added));
					}
				}
			}
		};
	}

	/**
	 * If loading the font file at the stored path fails, the exception is swallowed and both views
	 * keep the typeface from their layout.
	 */
	private void initFonts() {
		try {
			font = Typeface.createFromFile(preferences.getString("font", ""));
			title.setTypeface(font);
			body.setTypeface(font);
		} catch (Exception e) {
			// error loading font
		}
	}

	/**
	 * Inserts or updates depending on update, then returns whatever sync returns.
	 */
	private boolean save() {
		if (update) {
			updateNote();
		} else {
			saveNote();
		}
		return sync();
	}

	private void saveNote() {
		// A new note with an empty title and body is never inserted; only the error toast appears.
		if (title.getText().toString().length() == 0
				&& body.getText().toString().length() == 0) {
			toast(getText(R.string.error_empty_note).toString());
			
		} else {
			Date now = new Date(System.currentTimeMillis());
			note.Title = title.getText().toString();
			note.Body = body.getText().toString();
			note.Created = now;
			note.Changed = now;
			notesDB.saveNote(note);
			toast(getText(R.string.note_saved).toString());
		}
	}

	/**
	 * Clearing both the title and the body deletes an existing note. The notification handler is
	 * called with the note in both branches, after Pinned has been cleared on removal.
	 */
	private void updateNote() {
		if (title.getText().toString().length() == 0
				&& body.getText().toString().length() == 0) {
			notesDB.removeNote(note.Id);
			note.Pinned = false;
			toast(getText(R.string.note_removed).toString());
		} else {
			Date now = new Date(System.currentTimeMillis());
			note.Title = title.getText().toString();
			note.Body = body.getText().toString();
			note.Changed = now;
			notesDB.updateNote(note);
			toast(getText(R.string.note_saved).toString());
		}
		
		notificationHandler.setNotification(note);
	}

	private boolean sync() {
		
		return true;
	}

	/**
	 * Each call inflates a new dialog layout and rebinds tagsWrapper, tags and labelsText to it.
	 */
	private void openTagsDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.dialog_edit_tags, null);

		tagsWrapper = (HorizontalScrollView) layout
				.findViewById(R.id.tags_wrapper);
		tags = (LinearLayout) layout.findViewById(R.id.tags);

		// tags must be bound before updateTagList, which adds chips to it. tagArray is reloaded
		// from note.Tags, so edits from a cancelled earlier dialog are dropped.
		initTempTags();
		updateTagList();

		labelsText = (EditText) layout.findViewById(R.id.tags_input);

		labelsText.addTextChangedListener(textWatcher);

		this.builder = new AlertDialog.Builder(this);
		this.builder.setView(layout);
		this.builder.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Text still in the input when save is pressed is kept as a tag too, using
						// the same trimming, capitalising and duplicate rules as the watcher.
						String tempText = toFirstLetterUpperCase(labelsText
								.getText().toString().trim());

						if (tempText.length() != 0 && !tagArray.contains(tempText)) {
							addTagToTemp(tempText);
						}

						saveTagsToNote();
					}
				});

		// Cancel leaves note.Tags untouched, so the changes in tagArray are lost.
		this.builder.setNegativeButton(R.string.cancel, null);

		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	private void initTempTags() {
		tagArray.clear();
		for (int i = 0; i < note.Tags.size(); i++) {
			tagArray.add(note.Tags.get(i));
		}
	}

	private void addTagToTemp(String tag) {
		tagArray.add(tag);
	}

	private void removeTagFromTemp(String tag) {
		tagArray.remove(tag);
	}

	private void saveTagsToNote() {
		note.Tags.clear();
		for (int i = 0; i < tagArray.size(); i++) {
			note.Tags.add(tagArray.get(i));
		}
	}

	private void addToTagList(String tag) {

		int padding = getResources().getDimensionPixelSize(
				R.dimen.tag_button_margin);

		LinearLayout wrapper = new LinearLayout(this);
		wrapper.setPadding(padding, padding, padding, padding);

		Button tagButton = new Button(this);

		tagButton.setBackgroundResource(R.drawable.tag_button);
		tagButton.setText(tag);

		// A long press removes the first tag in tagArray whose text matches the chip, then
		// rebuilds every chip.
		tagButton.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				Button b = (Button) v;
				removeTagFromTemp(b.getText().toString());
				updateTagList();
				return true;
			}
		});

		wrapper.addView(tagButton);
		tags.addView(wrapper);
	}

	private void updateTagList() {
		// Rebuilds the chip row from tagArray in its current order.
		tags.removeAllViews();
		if (tagArray.size() > 0) {
			for (int i = 0; i < tagArray.size(); i++) {
				addToTagList(tagArray.get(i));
			}
		}
	}

	private void clearTagList() {
		// The watcher is detached while the input is cleared, so that setText("") does not run
		// afterTextChanged again.
		labelsText.removeTextChangedListener(textWatcher);
		labelsText.setText("");
		labelsText.addTextChangedListener(textWatcher);
	}

	/**
	 * Unchanged existing notes finish without saving. Changed notes, and new notes with text, show
	 * the confirmation dialog when "confirmOnBackKey" is set (true by default); otherwise they
	 * save directly.
	 */
	private void savePressed() {

		if (update) {
			if (isChanged()) {
				if (preferences.getBoolean("confirmOnBackKey", true)) {
					showConfirmDialog();
				} else {
					save();
					finish();
				}
			} else {
				finish();
			}
		} else {
			if (title.getText().toString().equals("")
					&& body.getText().toString().equals("")) {
				// For an empty new note, save only shows the empty-note toast before the activity
				// finishes.
				save();
				finish();
			} else {
				if (preferences.getBoolean("confirmOnBackKey", true)) {
					showConfirmDialog();
				} else {
					save();
					finish();
				}
			}
		}
	}

	/**
	 * Upper-cases only the first character: "home" gives "Home" and "mY tag" gives "MY tag"; an
	 * empty string is returned unchanged.
	 */
	private String toFirstLetterUpperCase(String text) {

		if (text.length() > 0) {
			String f = text.substring(0, 1).toUpperCase();
			String rest = text.substring(1);
			return f + rest;
		} else {
			return text;
		}
	}

	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * As a side effect, this copies the current title and body into note. The tag comparison uses
	 * toString, so the same tags in a different order count as a change.
	 */
	private boolean isChanged() {

		note.Title = title.getText().toString();
		note.Body = body.getText().toString();

		if (note.Body.equals(startBody) && note.Title.equals(startTitle)
				&& note.Tags.toString().equals(startTags)) {
			return false;
		} else {
			return true;
		}
	}
	
	private void showConfirmDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// When both fields are empty, the dialog asks whether to remove the note, and yes runs
		// save, whose update path deletes it. Otherwise the dialog offers save or don't save; both
		// choices finish the activity.
		if (title.getText().toString().equals("") && body.getText().toString().equals("")) {

			builder.setMessage(R.string.confirm_remove).setCancelable(true)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									save();
									finish();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});

		} else {
			builder.setMessage(R.string.confirm_save).setCancelable(true)
					.setPositiveButton(R.string.save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									save();
									finish();
								}
							})
					.setNegativeButton(R.string.dont_save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
		}

		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status;
		// Back is consumed (returns true), so the activity closes only when savePressed or its
		// dialog calls finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			savePressed();
			status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}

	public void onClick(View v) {
		openTagsDialog();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.save).setIcon(
				android.R.drawable.ic_menu_save);
		menu.add(0, 1, 0, R.string.cancel).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean select = true;

		// Ids 0 and 1 are the save and cancel items added in onCreateOptionsMenu; cancel finishes
		// without saving.
		switch (item.getItemId()) {
		case 0:
			savePressed();
			break;
		case 1:
			finish();
			break;
		default:
			select = false;
			break;
		}
		return select;
	}
}

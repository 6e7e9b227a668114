/*
 * Lets the user pick a note, a tag or one of three fixed app screens, and returns a launcher
 * shortcut for the chosen item as this activity's result. Three icon-only tabs each hold a
 * ListView whose adapter reads directly from the activity's notes, tags or other list. init reads
 * the sort preferences and opens NotesDBHandler once. Every onResume reloads and re-sorts the
 * lists, then notifies the adapters. A tap wraps a target intent with a shortcut name, an icon and
 * the INSTALL_SHORTCUT action, sets it as RESULT_OK, shows a toast and finishes.
 */
package com.meltetor.mynotebook;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MyShortcutCreator extends TabActivity {
	private static final String NOTES_TAB_TAG = "Notes";
	private static final String TAGS_TAB_TAG = "Tags";
	private static final String OTHER_TAB_TAG = "Other";
	TabHost tabHost;
	NotesDBHandler notesDB;
	NotesAdapter notesAdapter;
	TagsAdapter tagsAdapter;
	OtherAdapter otherAdapter;
	ListView notesList;
	ListView tagsList;
	ListView otherList;
	TextView noNotesText;
	TextView noTagsText;
	Typeface font;
	SharedPreferences preferences;
	/**
	 * The field name taken from the first word of the notes sort preference, such as "Changed";
	 * the flag below is set only when the second word is DESC.
	 */
	String defaultNotesSort;
	boolean defaultNotesSortDesc;
	String defaultTagsSort;
	boolean defaultTagsSortDesc;
	/**
	 * updateNotesList replaces this list. The adapters read the field on every call, so a clicked
	 * position always indexes the current sorted order.
	 */
	ArrayList<Note> notes = new ArrayList<Note>();
	Bundle bundle;
	ArrayList<Tag> tags = new ArrayList<Tag>();
	ArrayList<OtherShortcut> other = new ArrayList<OtherShortcut>();
	Resources resources;

	/**
	 * init must run before initFonts, because initFonts reads the preferences and sets fonts on
	 * the empty-state views that init looks up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shortcut_creator);

		init();
		initFonts();
	}

	/**
	 * Reloads on every return to the foreground, so notes and tags changed elsewhere show up
	 * before the user picks one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateNotesList();
		updateTagsList();
		fillOtherShortcuts();
	}

	/**
	 * Closes the database handler created in init.
	 */
	public void onDestroy() {
		super.onDestroy();
		notesDB.closeDB();
	}

	private void init() {
		bundle = this.getIntent().getExtras();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		resources = getResources();

		tabHost = getTabHost();
		// Tabs carry an icon and no text label, giving tab 0 Notes, tab 1 Tags and tab 2 Other.
		tabHost.addTab(tabHost.newTabSpec(NOTES_TAB_TAG).setIndicator("", resources.getDrawable(R.drawable.icon_notes)).setContent(R.id.notes_frame));
		tabHost.addTab(tabHost.newTabSpec(TAGS_TAB_TAG).setIndicator("", resources.getDrawable(R.drawable.icon_tags)).setContent(R.id.tags_frame));
		tabHost.addTab(tabHost.newTabSpec(OTHER_TAB_TAG).setIndicator("", resources.getDrawable(R.drawable.icon)).setContent(R.id.other_frame));
		tabHost.setCurrentTab(0);

		notesAdapter = new NotesAdapter(this);
		tagsAdapter = new TagsAdapter(this);
		otherAdapter = new OtherAdapter(this);
		notesDB = new NotesDBHandler(this);

		noNotesText = (TextView) findViewById(R.id.no_notes_text);
		notesList = (ListView) findViewById(R.id.notes_list);
		notesList.setAdapter(notesAdapter);
		notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				createNoteShortcut(position);
			}
		});

		noTagsText = (TextView) findViewById(R.id.no_tags_text);
		tagsList = (ListView) findViewById(R.id.tags_list);
		tagsList.setAdapter(tagsAdapter);
		tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				createTagShortcut(position);
			}
		});

		otherList = (ListView) findViewById(R.id.other_list);
		otherList.setAdapter(otherAdapter);
		otherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				createOtherShortcut(position);
			}
		});

		// Expects two space-separated words, because index 1 is read without a length check. The
		// default "Changed DESC" splits into ["Changed", "DESC"], which sorts by Changed time,
		// newest first.
		String defaultSort[] = preferences.getString("notesDefaultSort", "Changed DESC").split(" ");
		defaultNotesSort = defaultSort[0];
		if (defaultSort[1].equals("DESC"))
			defaultNotesSortDesc = true;

		// The default "Name ASC" leaves defaultTagsSortDesc false, giving an A-to-Z name order.
		defaultSort = preferences.getString("tagsDefaultSort", "Name ASC").split(" ");
		defaultTagsSort = defaultSort[0];
		if (defaultSort[1].equals("DESC"))
			defaultTagsSortDesc = true;
	}

	/**
	 * Uses the font file at the "font" path only when customFontEverywhere is on and the file
	 * exists. Any exception, such as a file Typeface cannot load, falls back to the default.
	 * Adapters later apply the chosen font in getView.
	 */
	private void initFonts() {
		try {
			if (preferences.getBoolean("customFontEverywhere", false)) {
				File fontFile = new File(preferences.getString("font", ""));
				if (fontFile.exists())
					font = Typeface.createFromFile(fontFile);
				else
					font = Typeface.DEFAULT;
			} else {
				font = Typeface.DEFAULT;
			}

			noNotesText.setTypeface(font);
			noTagsText.setTypeface(font);
		} catch (Exception e) {
			font = Typeface.DEFAULT;

			noNotesText.setTypeface(font);
			noTagsText.setTypeface(font);
		}
	}

	/**
	 * Bubble sort over n-1 passes, each swapping adjacent out-of-order pairs. For Changed DESC
	 * with times 5, 9, 7, pass 1 gives 9, 5, 7 and then 9, 7, 5. Pass 2 makes no swap. An
	 * unrecognised sort field leaves the database order unchanged.
	 */
	private void updateNotesList() {
		notes = notesDB.getNotes();
		int n = notes.size();
		for (int i = 1; i < n; i++) {
			for (int j = 0; j < n - i; j++) {
				if (defaultNotesSort.equals("Created")) {
					if (!defaultNotesSortDesc && notes.get(j).Created.getTime() > notes.get(j + 1).Created.getTime())
						Collections.swap(notes, j, j + 1);
					else if (defaultNotesSortDesc && notes.get(j).Created.getTime() < notes.get(j + 1).Created.getTime())
						Collections.swap(notes, j, j + 1);
				} else if (defaultNotesSort.equals("Changed")) {
					if (!defaultNotesSortDesc && notes.get(j).Changed.getTime() > notes.get(j + 1).Changed.getTime())
						Collections.swap(notes, j, j + 1);
					else if (defaultNotesSortDesc && notes.get(j).Changed.getTime() < notes.get(j + 1).Changed.getTime())
						Collections.swap(notes, j, j + 1);
				} else if (defaultNotesSort.equals("Title")) {
					// Titles are lowercased before comparing, so "apple" and "Banana" sort A to Z
					// regardless of case.
					if (!defaultNotesSortDesc && notes.get(j).Title.toLowerCase().compareTo(notes.get(j + 1).Title.toLowerCase()) > 0)
						Collections.swap(notes, j, j + 1);
					else if (defaultNotesSortDesc && notes.get(j).Title.toLowerCase().compareTo(notes.get(j + 1).Title.toLowerCase()) < 0)
						Collections.swap(notes, j, j + 1);
				}
			}
		}

		notesAdapter.notifyDataSetChanged();

		// Shows the empty-state text only when the database returned no notes.
		if (notes.size() > 0)
			noNotesText.setVisibility(View.GONE);
		else
			noNotesText.setVisibility(View.VISIBLE);
	}

	private void updateTagsList() {
		tags = notesDB.getAllTags();

		// Drops the first entry that getAllTags returns before sorting. That list must hold at
		// least one element, or remove(0) throws IndexOutOfBoundsException.
		tags.remove(0);

		int n = tags.size();
		for (int i = 1; i < n; i++) {
			for (int j = 0; j < n - i; j++) {
				if (defaultTagsSort.equals("Count")) {
					if (!defaultTagsSortDesc && tags.get(j).Count > tags.get(j + 1).Count)
						Collections.swap(tags, j, j + 1);
					else if (defaultTagsSortDesc && tags.get(j).Count < tags.get(j + 1).Count)
						Collections.swap(tags, j, j + 1);
				} else if (defaultTagsSort.equals("Name")) {
					// Tag names compare case-sensitively, unlike note titles, so uppercase names
					// sort before lowercase ones.
					if (!defaultTagsSortDesc && tags.get(j).Name.compareTo(tags.get(j + 1).Name) > 0)
						Collections.swap(tags, j, j + 1);
					else if (defaultTagsSortDesc && tags.get(j).Name.compareTo(tags.get(j + 1).Name) < 0)
						Collections.swap(tags, j, j + 1);
				}
			}
		}

		tagsAdapter.notifyDataSetChanged();

		if (tags.size() > 0)
			noTagsText.setVisibility(View.GONE);
		else
			noTagsText.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the list first so that repeated onResume calls do not append duplicates. It then
	 * rebuilds three entries: the notes list, the tags list and the new-note editor.
	 */
	private void fillOtherShortcuts() {
		other.clear();

		OtherShortcut otherItem = new OtherShortcut();
		otherItem.Name = getString(R.string.notes);
		Intent notesIntent = new Intent(this, MyNotes.class);
		// CLEAR_TOP means that launching from the shortcut clears any activities above an existing
		// instance of the target in its task.
		notesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		otherItem.Intent = notesIntent;
		other.add(otherItem);

		otherItem = new OtherShortcut();
		otherItem.Name = getString(R.string.tags);
		Intent tagsIntent = new Intent(this, MyTags.class);
		tagsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		otherItem.Intent = tagsIntent;
		other.add(otherItem);

		otherItem = new OtherShortcut();
		otherItem.Name = getString(R.string.new_note);
		Intent newNoteIntent = new Intent(this, MyNotebookEdit.class);
		newNoteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		otherItem.Intent = newNoteIntent;
		other.add(otherItem);

		otherAdapter.notifyDataSetChanged();
	}

	/**
	 * position comes from the list click and indexes notes in its sorted order. The inner intent
	 * opens MyNotebook with the note's "Id" extra. The outer intent, labelled with the note title,
	 * goes back to the caller through setResult before finish.
	 */
	private void createNoteShortcut(int position) {
		Note note = notes.get(position);

		Intent notebookIntent = new Intent(this, MyNotebook.class);
		notebookIntent.putExtra("Id", note.Id);
		notebookIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, notebookIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, note.Title);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_notes));
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		setResult(RESULT_OK, intent);

		toast(getString(R.string.shortcut_created));

		finish();
	}

	/**
	 * The shortcut opens MyNotes with the tag's name in the "Tag" extra, and the tag name also
	 * serves as the shortcut label.
	 */
	private void createTagShortcut(int position) {
		Tag tag = tags.get(position);

		Intent notesWithTagIntent = new Intent(this, MyNotes.class);
		notesWithTagIntent.putExtra("Tag", tag.Name);
		notesWithTagIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, notesWithTagIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, tag.Name);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_tags));
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		setResult(RESULT_OK, intent);

		toast(getString(R.string.shortcut_created));

		finish();
	}

	/**
	 * Reuses the intent prebuilt in fillOtherShortcuts unchanged, with the app icon instead of a
	 * notes or tags icon.
	 */
	private void createOtherShortcut(int position) {
		OtherShortcut otherShortcut = other.get(position);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, otherShortcut.Intent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, otherShortcut.Name);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		setResult(RESULT_OK, intent);

		toast(getString(R.string.shortcut_created));

		finish();
	}

	/**
	 * Inner class that reads the outer notes field and font. getItemId always returns 0. getView
	 * inflates a fresh row on every call and ignores convertView.
	 */
	public class NotesAdapter extends BaseAdapter {
		Context context;

		public NotesAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return notes.size();
		}

		@Override
		public Object getItem(int position) {
			return notes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Note item = notes.get(position);

			LinearLayout listLayout = (LinearLayout) inflater.inflate(R.layout.list_line_notes, null);

			// The shared note row layout has a star checkbox, which this picker hides.
			CheckBox listStar = (CheckBox) listLayout.findViewById(R.id.list_line_star);
			listStar.setVisibility(View.GONE);

			TextView listTitle = (TextView) listLayout.findViewById(R.id.list_line_title);
			listTitle.setTypeface(font, Typeface.BOLD);
			listTitle.setText(item.Title);

			TextView listBody = (TextView) listLayout.findViewById(R.id.list_line_body);
			listBody.setTypeface(font);
			listBody.setText(item.Body);

			return listLayout;
		}
	}

	/**
	 * Reads the outer tags field. Each row shows the name in bold and the Count as text.
	 */
	public class TagsAdapter extends BaseAdapter {
		Context context;

		public TagsAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Tag item = tags.get(position);

			LinearLayout listLayout = (LinearLayout) inflater.inflate(R.layout.list_line_tags, null);

			TextView listTitle = (TextView) listLayout.findViewById(R.id.tag_line_title);
			listTitle.setTypeface(font, Typeface.BOLD);
			listTitle.setText(item.Name);

			TextView listCount = (TextView) listLayout.findViewById(R.id.tag_line_count);
			listCount.setTypeface(font);
			listCount.setText(String.valueOf(item.Count));

			return listLayout;
		}
	}

	/**
	 * Reads the outer other list built in fillOtherShortcuts. Each row shows only the bold name.
	 */
	public class OtherAdapter extends BaseAdapter {
		Context context;

		public OtherAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return other.size();
		}

		@Override
		public Object getItem(int position) {
			return other.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			OtherShortcut item = other.get(position);

			LinearLayout listLayout = (LinearLayout) inflater.inflate(R.layout.list_line_other, null);

			TextView listTitle = (TextView) listLayout.findViewById(R.id.other_line_title);
			listTitle.setTypeface(font, Typeface.BOLD);
			listTitle.setText(item.Name);

			return listLayout;
		}
	}

	/**
	 * Short-duration toast, shown just before finish on each shortcut creation.
	 */
	private void toast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}
}

/*
 * Shows the notebook's tags in a list with each tag's note count. The user can search them by a
 * case-insensitive substring, sort them by name or count, open a tag's notes, and rename or remove
 * a tag through a context menu. On each resume, updateTagsList reloads tags from NotesDBHandler,
 * sets the first returned entry aside as noTag, and calls filterTagsList. filterTagsList rebuilds
 * tagStrings and filteredTags, and TagsAdapter reads filteredTags directly. Every list position
 * from item clicks and context menus indexes filteredTags, so that list is rebuilt after each
 * database change. The sort starts from the "tagsDefaultSort" preference and is changed only in
 * memory by the options menu.
 */
package com.meltetor.mynotebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;

public class MyTags extends Activity implements View.OnClickListener {
	
	/**
	 * Names of all loaded tags regardless of the search text; the rename dialog refuses a new name
	 * already in this list.
	 */
	ArrayList<String> tagStrings = new ArrayList<String>();
	/**
	 * Tags from the database minus the first entry, which updateTagsList keeps apart in noTag.
	 */
	ArrayList<Tag> allTags = new ArrayList<Tag>();
	/**
	 * The tags of allTags that match the search, in display order; the adapter and every
	 * position-based action index this list.
	 */
	ArrayList<Tag> filteredTags = new ArrayList<Tag>();
	/**
	 * editTag is the tag whose rename dialog is open, read again when Save is pressed.
	 */
	Tag noTag, editTag;
	
	SharedPreferences preferences;
	InputMethodManager inputMethod;
	NotesDBHandler notesDB;
	ListView tagsList;
	TagsAdapter tagsAdapter;
	LinearLayout search;
	EditText searchText, newTagName;
	ImageButton searchButton, hideSearchButton, more;
	TextView noTagsText, headerText;
	Typeface font;
	
	/**
	 * sortObject is "Name" or "Count" and sortDesc picks the direction; filterTagsList reads both
	 * on every call.
	 */
	boolean sortDesc, searchVisible;
	String sortObject;
	TextWatcher searchWatcher, newTagNameWatcher;
	
	Resources resources;
	AlertDialog.Builder builder;
	AlertDialog alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tags);
        init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initFonts();
		updateTagsList();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		notesDB.closeDB();
	}
	
	
	private void init() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		resources = getResources();
		
		inputMethod = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		tagsAdapter = new TagsAdapter(this);
		notesDB = new NotesDBHandler(this);
		
		search = (LinearLayout)findViewById(R.id.search);
		
		searchText = (EditText)findViewById(R.id.search_text);
		searchWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable edit) {
				filterTagsList();
			}
		};
		searchText.addTextChangedListener(searchWatcher);
		
		searchButton = (ImageButton)findViewById(R.id.open_search);
		searchButton.setOnClickListener(this);
		hideSearchButton = (ImageButton)findViewById(R.id.hide_search);
		hideSearchButton.setOnClickListener(this);
		more = (ImageButton)findViewById(R.id.more);
		more.setOnClickListener(this);
		
		noTagsText = (TextView)findViewById(R.id.no_tags_text);
		headerText = (TextView)findViewById(R.id.header_text);
		
		tagsList = (ListView)findViewById(R.id.tags_list);
		tagsList.setAdapter(tagsAdapter);
		tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openTag(position);
			}
		});
		tagsList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Item ids 1 to 3 match the cases handled in onContextItemSelected.
				menu.add(0, 1, 0, resources.getString(R.string.edit_tag));
				menu.add(0, 2, 0, resources.getString(R.string.remove_tag_from_notes));
				menu.add(0, 3, 0, resources.getString(R.string.remove_notes_with_tag));
			}
		});
		
		// Tag names may not contain spaces; strip them as they are typed
		newTagNameWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable edit) {
				String changedText = edit.toString();
				if (changedText.length()>0) {
					if (changedText.contains(" ")) {
						// The caret moves back one place for each removed space before it. For
						// example, typing a space at index 2 of "abc" gives "ab c" with the caret
						// at 3, which becomes "abc" with the caret at 2. setText fires this watcher
						// again, but no spaces are left, so it stops there.
						int selected = changedText.substring(0, Math.max(newTagName.getSelectionStart(), 0)).replace(" ", "").length();
						newTagName.setText(changedText.replaceAll(" ", ""));
						if (selected>=0) newTagName.setSelection(selected);
					}
				}
			}
		};
		
		// The preference holds "<field> <direction>", so "Count DESC" gives sortObject "Count" and
		// sortDesc true; any other direction leaves sortDesc false.
		String[] defaultSort = preferences.getString("tagsDefaultSort", "Name ASC").split(" ");
		sortObject = defaultSort[0];
		if (defaultSort[1].equals("DESC")) sortDesc = true;
	}
	
	/**
	 * Uses the font file path from preferences only when "customFontEverywhere" is on and the file
	 * exists; otherwise, or if loading throws, Typeface.DEFAULT is used. The font field is also
	 * applied to every adapter row.
	 */
	private void initFonts() {
		try {
			if (preferences.getBoolean("customFontEverywhere", false)==true) {
				File fontStyle = new File(preferences.getString("font", ""));
				if (fontStyle.exists()) {
					font = Typeface.createFromFile(fontStyle);
				} else {
					font = Typeface.DEFAULT;
				}
			} else {
				font = Typeface.DEFAULT;
			}
			noTagsText.setTypeface(font);
			headerText.setTypeface(font, Typeface.BOLD);
		} catch (Exception e) {
			font = Typeface.DEFAULT;
			noTagsText.setTypeface(font);
			headerText.setTypeface(font, Typeface.BOLD);
		}
	}
	
	
	private void updateTagsList() {
		allTags = notesDB.getAllTags();
		// getAllTags must return at least one entry; its first element is held as noTag and never
		// listed.
		noTag = allTags.remove(0);
		filterTagsList();
	}
	
	
	private void filterTagsList() {
		tagStrings.clear();
		filteredTags.clear();
		
		Tag tag;
		String tempText = searchText.getText().toString();
		
		int i = 0;
		
		while (i<allTags.size()) {
			tag = allTags.get(i);
			
			// Every name is added before the search test, so the rename duplicate check sees all
			// tags, not just visible ones.
			tagStrings.add(tag.Name);
			
			if (tempText.equals("")) {
				filteredTags.add(tag);
			} else {
				if (tag.Name.toLowerCase().contains(tempText.toLowerCase())) {
					filteredTags.add(tag);
				}
			}
			
			i++;
		}
		
		
		// Bubble sort by the selected field and direction
		int n = filteredTags.size();
		// Each pass i carries the largest key, or the smallest when descending, to index n-i.
		// Swaps happen only on strict inequality, so equal keys keep their order. Name comparison
		// uses compareTo, which is case-sensitive. For example, ascending by Count on counts
		// [3,1,2]: pass 1 gives [1,3,2] then [1,2,3], and pass 2 swaps nothing. With any other
		// sortObject, the filter order stays.
		for (i = 1; i < n; ++i) {
			for (int j = 0; j < n - i; ++j){
				if (sortObject.equals("Count")) {
					if (sortDesc==false && filteredTags.get(j).Count>filteredTags.get(j+1).Count) {
						Collections.swap(filteredTags, j, j+1);
					} else if (sortDesc==true && filteredTags.get(j).Count<filteredTags.get(j+1).Count) {
						Collections.swap(filteredTags, j, j+1);
					}
				} else if (sortObject.equals("Name")) {
					if (sortDesc==false && filteredTags.get(j).Name.compareTo(filteredTags.get(j+1).Name)>0) {
						Collections.swap(filteredTags, j, j+1);
					} else if (sortDesc==true && filteredTags.get(j).Name.compareTo(filteredTags.get(j+1).Name)<0) {
						Collections.swap(filteredTags, j, j+1);
					}
				}
			}
		}
		
		
		// The adapter reads filteredTags live, so it must be told after the list is rebuilt.
		tagsAdapter.notifyDataSetChanged();
		
		if (filteredTags.size()>0) {
			noTagsText.setVisibility(View.GONE);
		} else {
			noTagsText.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Opens MyNotes with the tag's name passed in the "Tag" extra.
	 */
	private void openTag(int position) {
		Tag tag = filteredTags.get(position);
		Intent myNotesWithTag = new Intent(this, MyNotes.class);
		myNotesWithTag.putExtra("Tag", tag.Name);
		startActivity(myNotesWithTag);
	}
	
	/**
	 * A fresh dialog and EditText are built on every call, and newTagName is pointed at the new
	 * field before the space-stripping watcher is attached. The first % in the prompt becomes the
	 * quoted tag name, and quoteReplacement keeps any $ or \ in the name literal.
	 */
	private void editTag(int position) {
		editTag = filteredTags.get(position);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_edit_tag, null);
		
		newTagName = (EditText)layout.findViewById(R.id.edit_tag_input);
		newTagName.addTextChangedListener(newTagNameWatcher);
		
		TextView text = (TextView)layout.findViewById(R.id.edit_tag_text);
		
		text.setText(getText(R.string.edit_tag_text).toString().replaceFirst("%", Matcher.quoteReplacement("\""+editTag.Name+"\"")));
		
		builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The first letter is uppercased and the result trimmed, so "work" becomes "Work".
				// Empty input gives an error, and an exact, case-sensitive match in tagStrings
				// gives an exists error. Otherwise the tag is renamed in the database and the list
				// reloaded.
				String newName = toFirstLetterUpperCase(newTagName.getText().toString()).trim(), toastString;
				
				if (newName.length()==0) {
					toastString = getText(R.string.error_empty_tag).toString();
				} else if (tagStrings.contains(newName)==false) {
					notesDB.editTag(editTag.Name, newName);
					updateTagsList();
					
					// editTag still holds the old tag here, so the two replaceFirst calls fill the
					// first % with the old name and the second with the new one.
					toastString = getText(R.string.tag_changed).toString().replaceFirst("%", Matcher.quoteReplacement("\""+editTag.Name+"\"")).replaceFirst("%", Matcher.quoteReplacement("\""+newName+"\""));
				} else {
					toastString = getText(R.string.error_tag_exists).toString();
				}
				toast(toastString);
			}
		});
		// A null listener makes Cancel simply dismiss the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}
	
	/**
	 * Deletes through the database, reloads so positions stay valid, then replaces every % in the
	 * message with the quoted tag name.
	 */
	private void removeNotesWithTag(int position) {
		Tag tag = filteredTags.get(position);
		notesDB.removeNotesWithTag(tag.Name);
		updateTagsList();
		toast(getText(R.string.notes_with_tag_removed).toString().replaceAll("%", Matcher.quoteReplacement("\""+tag.Name+"\"")));
	}
	
	private void removeTagFromNotes(int position) {
		Tag tag = filteredTags.get(position);
		notesDB.removeTagFromNotes(tag.Name);
		updateTagsList();
		toast(getText(R.string.tag_removed_from_notes).toString().replaceAll("%", Matcher.quoteReplacement("\""+tag.Name+"\"")));
	}
	
	
	/**
	 * Only the first character is uppercased; an empty string is returned unchanged.
	 */
	private String toFirstLetterUpperCase(String text) {
		if (text.length()>0) {
			return text.substring(0, 1).toUpperCase() + text.substring(1);
		} else {
			return text;
		}
	}
	
	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Hiding clears the search text, which fires searchWatcher and refilters to the full list.
	 */
	private void showSearch(boolean visible) {
		if (visible) {
			search.setVisibility(View.VISIBLE);
			searchVisible = true;
			searchText.requestFocus();
			inputMethod.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			searchText.setText("");
			search.setVisibility(View.GONE);
			searchVisible = false;
			inputMethod.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}
	}
	
	
	/**
	 * Dispatches by identity of the three header buttons; the more button opens the options menu.
	 */
	public void onClick(View view) {
		if (view==searchButton) {
			showSearch(true);
		} else if (view==hideSearchButton) {
			showSearch(false);
		} else if (view==more) {
			openOptionsMenu();
		}
	}
	
	
	/**
	 * The checked sort item reflects the saved preference. Group 1 is exclusively checkable, so
	 * checking another sort unchecks the previous one.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu sort = menu.addSubMenu(Menu.NONE, 1, Menu.NONE, R.string.sort).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		MenuItem nameAsc = sort.add(1, 11, Menu.NONE, R.string.sort_name_asc);
		MenuItem nameDesc = sort.add(1, 12, Menu.NONE, R.string.sort_name_desc);
		MenuItem countAsc = sort.add(1, 13, Menu.NONE, R.string.sort_count_asc);
		MenuItem countDesc = sort.add(1, 14, Menu.NONE, R.string.sort_count_desc);
		
		String defaultSort = preferences.getString("tagsDefaultSort", "Name ASC");
		
		if (defaultSort.equals("Name ASC")) {
			nameAsc.setChecked(true);
		} else if (defaultSort.equals("Name DESC")) {
			nameDesc.setChecked(true);
		} else if (defaultSort.equals("Count ASC")) {
			countAsc.setChecked(true);
		} else if (defaultSort.equals("Count DESC")) {
			countDesc.setChecked(true);
		}
		
		sort.setGroupCheckable(1, true, true);
		
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
		
		return true;
	}
	
	/**
	 * Ids 11 to 14 set the sort field and direction and then re-sort. Id 0 opens settings, and any
	 * other id returns false so the system can handle it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		
		switch (item.getItemId()) {
			case 0:
				startActivity(new Intent(this, MyNotebookPreferences.class));
				break;
			case 11:
				item.setChecked(true);
				sortDesc=false;
				sortObject="Name";
				filterTagsList();
				break;
			case 12:
				item.setChecked(true);
				sortDesc=true;
				sortObject="Name";
				filterTagsList();
				break;
			case 13:
				item.setChecked(true);
				sortDesc=false;
				sortObject="Count";
				filterTagsList();
				break;
			case 14:
				item.setChecked(true);
				sortDesc=true;
				sortObject="Count";
				filterTagsList();
				break;
			default:
				ok = false;
		}
		
		return ok;
	}
    
	
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean ok = true;
		
		// The position is relative to the adapter, so it indexes filteredTags.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
		int position = info.position;
		
		switch (menuItem.getItemId()) {
			case 1:
				editTag(position);
				break;
			case 2:
				removeTagFromNotes(position);
				break;
			case 3:
				removeNotesWithTag(position);
				break;
			default:
				ok = false;
		}
		
	    return ok;
	}
	
	
	/**
	 * The search key toggles the search bar. Back first closes an open search bar and otherwise
	 * finishes the activity. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ok = true;
		
		if(keyCode==KeyEvent.KEYCODE_SEARCH) {
			if (searchVisible) {
				showSearch(false);
			} else {
				showSearch(true);
			}
		} else if (keyCode==KeyEvent.KEYCODE_BACK) {
			if (searchVisible) {
				showSearch(false);
			} else {
				finish();
			}
		} else {
			ok = super.onKeyDown(keyCode, event);
		}
		
		return ok;
	}
	
	
	
	
	
	/**
	 * Reads the enclosing activity's filteredTags and font directly. getView inflates a new row on
	 * every call without reusing convertView, and getItemId returns 0 for every row.
	 */
	public class TagsAdapter extends BaseAdapter {
		
		Context context;
		
		public TagsAdapter(Context context) {
			this.context = context;
		}
		
		public int getCount() {
			return filteredTags.size();
		}
		
		public Object getItem(int position) {
			return filteredTags.get(position);
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			Tag tag = filteredTags.get(position);
			
			LinearLayout wrapper = (LinearLayout)inflater.inflate(R.layout.list_line_tags, null);
			
			TextView textV = (TextView)wrapper.findViewById(R.id.tag_line_title);
			textV.setTypeface(font, Typeface.BOLD);
			textV.setText(tag.Name);
			
			textV = (TextView)wrapper.findViewById(R.id.tag_line_count);
			textV.setTypeface(font);
			textV.setText(String.valueOf(tag.Count));
			
			return wrapper;
		}
		
		
	}
	
	
	
	
}

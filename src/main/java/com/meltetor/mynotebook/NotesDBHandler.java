/*
 * Stores notes in one SQLite table, turns rows into Note objects and back, and copies all notes to
 * and from a JSON file on external storage. The constructor opens a writable database through the
 * inner helper and precompiles the insert statement, and every other method relies on the shared
 * db and insertStmt. Tags live in one text column in the List toString form, such as "[a, b]".
 * Every tag query, rename and removal matches that bracket-and-comma layout with four LIKE
 * patterns. closeDB ends the connection, and no method here reopens it.
 */
package com.meltetor.mynotebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotesDBHandler {

	private String DATABASE_NAME;
	private String TABLE_NAME;
	private static final int DATABASE_VERSION = 1;

	private String INSERT;

	private Context context;
	private SQLiteDatabase db;
	private SQLiteStatement insertStmt;

	/**
	 * Creates the Notes table on first open. The column order here fixes the cursor indexes 0 to 8
	 * that every reader uses, so adding or reordering columns means updating each getLong and
	 * getString index.
	 */
	private class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Pinned, Done and Starred hold the strings "true" or "false" rather than numbers, and
			// the readers and the starred query compare that text.
			db.execSQL("CREATE TABLE " + TABLE_NAME
					+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "Title TEXT, Body LONG, Tags TEXT, Changed LONG, Created LONG, Pinned TEXT, Done TEXT, Starred TEXT);");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and all its notes before recreating it. With
			// DATABASE_VERSION fixed at 1, this runs only if that constant is raised.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	public NotesDBHandler(Context context) {
		this.context = context;
		// The name must be set before the OpenHelper below is built, because the helper's
		// constructor passes DATABASE_NAME to SQLiteOpenHelper.
		DATABASE_NAME = context.getString(R.string.app_name);
		TABLE_NAME = "Notes";

		// The eight placeholders are bound by position in saveNote. ID is left out so that
		// AUTOINCREMENT assigns it.
		this.INSERT = "INSERT INTO " + TABLE_NAME + " (Title, Body, Tags, Changed, Created, Pinned, Done, Starred)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

		OpenHelper openHelper = new OpenHelper(this.context);
		// getWritableDatabase creates the file and runs onCreate the first time. The statement
		// compiled next is reused by every saveNote call, including the calls made during import.
		this.db = openHelper.getWritableDatabase();
		this.insertStmt = db.compileStatement(INSERT);

	}

	public Note getNote(long id) {

		// Passing "1" as the limit caps the result at one row. The ID is a long, so the where
		// clause is a plain numeric match such as "ID=42".
		Cursor cur = this.db
				.query(this.TABLE_NAME, null, "ID=" + id, null, null, null, null, "1");

		cur.moveToFirst();
		Note note = new Note();
		note.Id = cur.getLong(0);
		note.Title = cur.getString(1);
		note.Body = cur.getString(2);
		String labels = cur.getString(3);
		// Strips the brackets that List.toString wrote. "[work, home]" becomes "work, home" and
		// splits into work and home. "[]" leaves an empty string whose split gives one empty
		// entry, which the length check below drops.
		labels = labels.substring(1, labels.length() - 1);
		String[] labels_array = labels.split(", ");
		ArrayList<String> tags = new ArrayList<String>();
		int j;
		for (j = 0; j < labels_array.length; j++) {
			if (labels_array[j].length() != 0) {
				tags.add(labels_array[j]);
			}
		}

		j = tags.size();
		int inner, outer;
		// A bubble sort that orders the tags case-insensitively. Each outer pass moves the largest
		// remaining tag to the end, so ["b", "A", "c"] ends as ["A", "b", "c"]. The stored text
		// keeps its original order.
		for (outer = 1; outer < j; outer++) {
			for (inner = 0; inner < j - outer; inner++) {
				if (tags.get(inner).toLowerCase().compareTo(tags.get(inner + 1).toLowerCase()) > 0) {
					Collections.swap(tags, inner, inner + 1);
				}
			}

		}

		note.Tags = tags;

		// Column 4 is Changed and column 5 is Created, so the indexes run opposite to the order of
		// the field assignments.
		note.Created = new Date(cur.getLong(5));
		note.Changed = new Date(cur.getLong(4));
		String pinned = cur.getString(6);
		// Only the exact text "true" maps to true. Any other stored value gives false.
		if (pinned.equals("true")) {
			note.Pinned = true;
		} else {
			note.Pinned = false;
		}
		String done = cur.getString(7);
		if (done.equals("true")) {
			note.Done = true;
		} else {
			note.Done = false;
		}
		String starred = cur.getString(8);
		if (starred.equals("true")) {
			note.Starred = true;
		} else {
			note.Starred = false;
		}
		cur.close();

		return note;

	}

	public ArrayList<Note> getNotes(String filter) {
		return getAllNotes(filter, false);

	}

	public ArrayList<Note> getNotes() {
		return getAllNotes(null, false);
	}

	public ArrayList<Note> getStarred() {
		return getAllNotes(null, true);
	}

	/**
	 * Picks one of three queries, each sorted newest-changed first, then builds the Notes row by
	 * row. When a filter is given, the starred flag is not applied.
	 */
	private ArrayList<Note> getAllNotes(String filter, boolean starred) {

		Cursor cur;

		// all notes
		if (filter == null && !starred) {
			cur = this.db.query(this.TABLE_NAME, null, null, null, null, null, "Changed DESC", null);

			// starred
		} else if (filter == null && starred) {
			// Matches the literal text that saveNote and setStarred write.
			String where = "Starred = 'true'";
			cur = this.db.query(this.TABLE_NAME, null, where, null, null, null, "Changed DESC", null);

			// filtered
		} else {
			// The four patterns cover a tag that is the only entry, the first, a middle or the
			// last in "[a, b, c]". For filter "b" and Tags "[a, b, c]", only "%, b, %" matches. No
			// pattern matches "[a, bb]", so a tag that merely contains the filter text is not
			// selected.
			String where = "Tags LIKE ? OR " + "Tags LIKE ? OR "
					+ "Tags LIKE ? OR " + "Tags LIKE ?";
			String[] whereArgs = new String[] { "[" + filter + "]", "[" + filter + ", %",
					"%, " + filter + ", %", "%, " + filter + "]" };

			cur = this.db.query(this.TABLE_NAME, null, where, whereArgs, null, null, "Changed DESC", null);
		}

		ArrayList<Note> notes = new ArrayList<Note>();

		// moveToFirst returns false for an empty result, so an empty table yields an empty list.
		if (cur.moveToFirst()) {
			do {
				Note note = new Note();
				note.Id = cur.getLong(0);
				note.Title = cur.getString(1);
				note.Body = cur.getString(2);
				// The same parsing and sorting as getNote, repeated for each row. A change to the
				// tag format must be made here, in getNote and in importJsonNotes.
				String labels = cur.getString(3);
				labels = labels.substring(1, labels.length() - 1);
				String[] labels_array = labels.split(", ");
				ArrayList<String> tags = new ArrayList<String>();
				int j;
				for (j = 0; j < labels_array.length; j++) {
					if (labels_array[j].length() != 0) {
						tags.add(labels_array[j]);
					}
				}

				j = tags.size();
				int inner, outer;
				for (outer = 1; outer < j; outer++) {
					for (inner = 0; inner < j - outer; inner++) {
						if (tags.get(inner).toLowerCase().compareTo(tags.get(inner + 1).toLowerCase()) > 0) {
							Collections.swap(tags, inner, inner + 1);
						}
					}

				}
				note.Tags = tags;

				note.Created = new Date(cur.getLong(5));
				note.Changed = new Date(cur.getLong(4));
				String pinned = cur.getString(6);
				if (pinned.equals("true")) {
					note.Pinned = true;
				} else {
					note.Pinned = false;
				}
				String done = cur.getString(7);
				if (done.equals("true")) {
					note.Done = true;
				} else {
					note.Done = false;
				}
				String star = cur.getString(8);
				if (star.equals("true")) {
					note.Starred = true;
				} else {
					note.Starred = false;
				}

				notes.add(note);
			} while (cur.moveToNext());
		}
		cur.close();

		return notes;

	}

	/**
	 * Always inserts a new row and ignores note.Id. clearBindings drops the values from the
	 * previous call on the shared statement first. Title and Body must be non-null, because
	 * bindString rejects null. Tags are stored as the list's toString, so ["a", "b"] becomes "[a,
	 * b]", the form every reader parses.
	 */
	public void saveNote(Note note) {

		this.insertStmt.clearBindings();
		this.insertStmt.bindString(1, note.Title);
		this.insertStmt.bindString(2, note.Body);
		this.insertStmt.bindString(3, note.Tags.toString());
		this.insertStmt.bindLong(4, note.Changed.getTime());
		this.insertStmt.bindLong(5, note.Created.getTime());
		if (note.Pinned) {
			this.insertStmt.bindString(6, "true");
		} else {
			this.insertStmt.bindString(6, "false");
		}
		if (note.Done) {
			this.insertStmt.bindString(7, "true");
		} else {
			this.insertStmt.bindString(7, "false");
		}
		if (note.Starred) {
			this.insertStmt.bindString(8, "true");
		} else {
			this.insertStmt.bindString(8, "false");
		}
		this.insertStmt.executeInsert();

	}

	/**
	 * Rewrites only Title, Body, Tags and Changed in the row whose ID equals note.Id. Created and
	 * the three flags keep their stored values; setPinned and setStarred change two of those flags
	 * separately.
	 */
	public void updateNote(Note note) {

		ContentValues val = new ContentValues(4);
		val.put("Title", note.Title);
		val.put("Body", note.Body);
		val.put("Tags", note.Tags.toString());
		val.put("Changed", note.Changed.getTime());
		db.update(this.TABLE_NAME, val, "ID=" + note.Id, null);

	}

	/**
	 * Writes only the Pinned flag, as "true" or "false", to the row with note.Id. No row changes
	 * if that ID is absent.
	 */
	public void setPinned(Note note) {
		ContentValues val = new ContentValues(1);
		if (note.Pinned) {
			val.put("Pinned", "true");
		} else {
			val.put("Pinned", "false");
		}
		db.update(this.TABLE_NAME, val, "ID=" + note.Id, null);
	}

	public void setStarred(Note note) {
		ContentValues val = new ContentValues(1);
		if (note.Starred) {
			val.put("Starred", "true");
		} else {
			val.put("Starred", "false");
		}
		db.update(this.TABLE_NAME, val, "ID=" + note.Id, null);
	}

	public void removeNote(long id) {

		db.delete(this.TABLE_NAME, "ID=" + id, null);

	}

	/**
	 * Scans every row and counts how many notes carry each tag, in first-seen order. tagsNames
	 * mirrors tags index for index, so indexOf on a name finds its Tag. Notes stored as "[]" all
	 * increment one Tag whose Name is never set. For rows "[a, b]", "[a]" and "[]", a is
	 * incremented twice, b once, and the untagged entry once.
	 */
	public ArrayList<Tag> getAllTags() {

		Cursor cur = db.query(this.TABLE_NAME, null, null, null, null, null, null, null);

		ArrayList<String> tagsNames = new ArrayList<String>();
		ArrayList<Tag> tags = new ArrayList<Tag>();
		Tag untaggedFilter = new Tag();

		if (cur.moveToFirst()) {
			do {

				String tagsString = cur.getString(3);
				if (tagsString.equals("[]")) {
					untaggedFilter.Count++;
				} else {
					tagsString = tagsString.substring(1, tagsString.length() - 1);
					String[] tagsList = tagsString.split(", ");
					for (int i = 0; i < tagsList.length; i++) {
						String tName = tagsList[i];
						if (tName.length() > 0) {
							// Name matching here is exact and case-sensitive, so "Work" and "work"
							// become separate entries. The LIKE queries, by contrast, ignore ASCII
							// case.
							if (tagsNames.contains(tName)) {
								int index = tagsNames.indexOf(tName);
								Tag t = tags.get(index);
								t.Count++;
								tags.set(index, t);
							} else {
								Tag t = new Tag();
								t.Name = tName;
								t.Count++;
								tags.add(t);
								tagsNames.add(tName);
							}
						}
					}
				}

			} while (cur.moveToNext());
		}

		cur.close();
		// The untagged entry is inserted at index 0 only after the scan, so it never shifts the
		// positions that tagsNames relies on during counting.
		tags.add(0, untaggedFilter);
		return tags;

	}

	/**
	 * Renames a tag inside the Tags text with four replace passes, one for each position the tag
	 * can take: alone, first, middle or last. Each pass replaces the tag together with its
	 * brackets or commas. Renaming "b" to "x" turns "[a, b, c]" into "[a, x, c]" and leaves "bb"
	 * untouched. The where arguments are built from oldName, so rows already renamed stop matching
	 * the later passes.
	 */
	public void editTag(String oldName, String newName) {

		String where = "Tags LIKE ? OR " + "Tags LIKE ? OR "
				+ "Tags LIKE ? OR " + "Tags LIKE ?";
		String[] whereArgs = new String[] { "[" + oldName + "]", "[" + oldName + ", %",
				"%, " + oldName + ", %", "%, " + oldName + "]" };

		String prepare = "" + "update " + TABLE_NAME + " set " + "Tags=replace(Tags, '[" + oldName + "]', '[" + newName
				+ "]') or " + "Tags=replace(Tags, '[" + oldName + ", ', '[" + newName + ", ') or " + "Tags=replace(Tags, ', "
				+ oldName + ", ', ', " + newName + ", ') or " + "Tags=replace(Tags, ', " + oldName
				+ "]', ', " + newName + "]') where " + where + ";";

		// Arguments are bound in order: the search text, its replacement, then the four LIKE
		// patterns for the where clause.
		String exec = "UPDATE " + TABLE_NAME + " SET " + "Tags=replace(Tags, ?, ?) where " + where + ";";
		db.execSQL(exec, new Object[] { "[" + oldName + "]", "[" + newName + "]",
				whereArgs[0], whereArgs[1], whereArgs[2], whereArgs[3] });

		exec = "UPDATE " + TABLE_NAME + " SET " + "Tags=replace(Tags, ?, ?) where " + where + ";";
		db.execSQL(exec, new Object[] { "[" + oldName + ", ", "[" + newName + ", ",
				whereArgs[0], whereArgs[1], whereArgs[2], whereArgs[3] });

		exec = "UPDATE " + TABLE_NAME + " SET " + "Tags=replace(Tags, ?, ?) where " + where + ";";
		db.execSQL(exec, new Object[] { ", " + oldName + ", ", ", " + newName + ", ",
				whereArgs[0], whereArgs[1], whereArgs[2], whereArgs[3] });

		exec = "UPDATE " + TABLE_NAME + " SET " + "Tags=replace(Tags, ?, ?) where " + where + ";";
		db.execSQL(exec, new Object[] { ", " + oldName + "]", ", " + newName + "]",
				whereArgs[0], whereArgs[1], whereArgs[2], whereArgs[3] });

	}

	/**
	 * Removes a tag from every note that carries it. Each pass replaces the tag and its delimiters
	 * with only the delimiters that must remain: "[b]" becomes "[]", "[b, " becomes "[", ", b, "
	 * becomes ", ", and ", b]" becomes "]". For "[a, b, c]", the third pass gives "[a, c]".
	 */
	public void removeTagFromNotes(String tag) {

		String where = "Tags LIKE ? OR " + "Tags LIKE ? OR "
				+ "Tags LIKE ? OR " + "Tags LIKE ?";
		String[] whereArgs = new String[] { "[" + tag + "]", "[" + tag + ", %",
				"%, " + tag + ", %", "%, " + tag + "]" };

		String exec = "UPDATE " + TABLE_NAME + " SET " + "Tags=replace(Tags, ?, '[]') where " + where + ";";
		db.execSQL(exec, new Object[] { "[" + tag + "]", whereArgs[0], whereArgs[1], whereArgs[2], whereArgs[3] });

		exec = "UPDATE " + TABLE_NAME + " SET " + "Tags=replace(Tags, ?, '[') where " + where + ";";
		db.execSQL(exec, new Object[] { "[" + tag + ", ", whereArgs[0], whereArgs[1], whereArgs[2], whereArgs[3] });

		exec = "UPDATE " + TABLE_NAME + " SET " + "Tags=replace(Tags, ?, ', ') where " + where + ";";
		db.execSQL(exec, new Object[] { ", " + tag + ", ", whereArgs[0], whereArgs[1], whereArgs[2], whereArgs[3] });

		exec = "UPDATE " + TABLE_NAME + " SET " + "Tags=replace(Tags, ?, ']') where " + where + ";";
		db.execSQL(exec, new Object[] { ", " + tag + "]", whereArgs[0], whereArgs[1], whereArgs[2], whereArgs[3] });

	}

	/**
	 * Deletes every note whose Tags contain the given tag in any of the four positions, using the
	 * same patterns as the filtered query.
	 */
	public void removeNotesWithTag(String tagsFilter) {

		String where = "Tags LIKE ? OR " + "Tags LIKE ? OR "
				+ "Tags LIKE ? OR " + "Tags LIKE ?";
		String[] whereArgs = new String[] { "[" + tagsFilter + "]", "[" + tagsFilter + ", %",
				"%, " + tagsFilter + ", %", "%, " + tagsFilter + "]" };

		db.delete(this.TABLE_NAME, where, whereArgs);

	}

	/**
	 * Reads myNotebook/notes.json, the file exportJsonNotes writes, and inserts each entry as a
	 * new row through saveNote. Exported Ids are ignored, so importing the same file twice adds
	 * the notes twice. Any exception, such as a missing file or a missing required key, returns
	 * false. Notes saved before that point stay in the table.
	 */
	public boolean importJsonNotes() {

		boolean ok = false;

		try {
	        File root = new File(Environment.getExternalStorageDirectory(), "myNotebook");
	        File jsonFile = new File(root, "notes.json");
	        StringBuilder text = new StringBuilder();
	        BufferedReader br = new BufferedReader(new FileReader(jsonFile));
	        String line;
	        while ((line = br.readLine()) != null) {
	            text.append(line);
	            text.append('\n');
	        }
	        br.close();
			JSONArray jArray = new JSONArray(text.toString());
			
			for(int i=0; i<jArray.length(); i++) {
				Note mNote = new Note();
				JSONObject jNote = jArray.getJSONObject(i);
				mNote.Title = jNote.getString("Title");
				mNote.Body = jNote.getString("Body");
				mNote.Changed = new Date(jNote.getLong("Changed"));
				mNote.Created = new Date(jNote.getLong("Created"));
				mNote.Pinned = jNote.getBoolean("Pinned");
				mNote.Starred = jNote.getBoolean("Starred");
				// optBoolean lets entries without a Done key import with Done set to false. Every
				// other key is read with a get method that throws when the key is missing.
				mNote.Done = jNote.optBoolean("Done");
				String labels = jNote.getString("Tags");
				// Tags arrive as the same "[a, b]" text the table stores and are parsed the same
				// way. They are not sorted here.
				labels = labels.substring(1, labels.length() - 1);
				String[] labels_array = labels.split(", ");
				ArrayList<String> tags = new ArrayList<String>();
				int j;
				for (j = 0; j < labels_array.length; j++) {
					if (labels_array[j].length() != 0) {
						tags.add(labels_array[j]);
					}
				}
				mNote.Tags = tags;
				this.saveNote(mNote);
			}
			
			
			ok = true;

		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}

	/**
	 * Writes all notes, newest changed first, as one JSON array to myNotebook/notes.json. It
	 * creates the folder if needed, and FileWriter replaces any earlier file. Returns false when
	 * storage is not mounted or when any step throws.
	 */
	public boolean exportJsonNotes() {

		boolean ok = false;

		if (isExternalStorageAvail()) {
			try {
				JSONArray jsonNotes = new JSONArray();
				ArrayList<Note> notes = getNotes();

				for (int i = 0; i < notes.size(); i++) {

					Note note = notes.get(i);
					JSONObject jsonNote = new JSONObject();

					jsonNote.put("Id", note.Id);
					jsonNote.put("Title", note.Title);
					jsonNote.put("Body", note.Body);
					// Tags are written as the "[a, b]" string rather than as a JSON array, which
					// is the form importJsonNotes parses.
					jsonNote.put("Tags", note.Tags.toString());
					jsonNote.put("Changed", note.Changed.getTime());
					jsonNote.put("Created", note.Created.getTime());
					jsonNote.put("Pinned", note.Pinned);
					jsonNote.put("Starred", note.Starred);
					jsonNote.put("Done", note.Done);
					jsonNotes.put(jsonNote);

				}

				String jsonString = jsonNotes.toString();

				File root = new File(Environment.getExternalStorageDirectory(), "myNotebook");
				if (!root.exists()) {
					root.mkdirs();
				}
				File jsonFile = new File(root, "notes.json");
				FileWriter writer = new FileWriter(jsonFile);
				BufferedWriter out = new BufferedWriter(writer);
				out.write(jsonString);
				out.close();

				ok = true;

			} catch (Exception e) {
				ok = false;
			}
		} else {
			ok = false;
		}

		return ok;

	}

	/**
	 * Returns true only for the MEDIA_MOUNTED state. A read-only mount reports a different state
	 * and gives false.
	 */
	private boolean isExternalStorageAvail() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;

	}

	public void closeDB() {
		this.db.close();
	}

}

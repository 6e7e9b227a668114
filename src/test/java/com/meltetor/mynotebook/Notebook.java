package com.meltetor.mynotebook;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Test data: notes written through the app's own NotesDBHandler, and what a list shows. */
final class Notebook {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a note changed at {@code changed} and created {@code created} ms after the epoch. */
    static void save(String title, String body, long created, long changed, String... tags) {
        Note note = new Note();
        note.Title = title;
        note.Body = body;
        note.Created = new Date(created);
        note.Changed = new Date(changed);
        note.Tags = new ArrayList<String>(Arrays.asList(tags));
        NotesDBHandler db = new NotesDBHandler(context());
        db.saveNote(note);
        db.closeDB();
    }

    static ArrayList<Note> notes() {
        NotesDBHandler db = new NotesDBHandler(context());
        ArrayList<Note> notes = db.getNotes();
        db.closeDB();
        return notes;
    }

    static Note note(String title) {
        for (Note note : notes())
            if (note.Title.equals(title))
                return note;
        return null;
    }

    /** The text of view {@code textId} in each row the list's adapter gives. */
    static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    /** A long-press menu's item for the row at {@code position}. */
    static MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(context()).edit();
    }

    static ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog shown last, as a user does. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}

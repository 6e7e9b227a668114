/*
 * Tests the read-only note screen, opened as a tap on the notes list's first row so that it
 * receives the list's own extras. It checks the shown title and body, the order of tags in the
 * tags dialog, and the menu actions edit, share and remove. It also checks the message shown for
 * an Id that matches no note.
 */
package com.meltetor.mynotebook;

import static com.meltetor.mynotebook.Notebook.dialog;
import static com.meltetor.mynotebook.Notebook.note;
import static com.meltetor.mynotebook.Notebook.press;
import static com.meltetor.mynotebook.Notebook.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteViewTest {

    /** The note screen as a tap on the notes list's first row opens it. */
    private static MyNotebook openFirst() {
        MyNotes list = Robolectric.buildActivity(MyNotes.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.notes_list);
        // A tap on row 0 starts the note screen. That started intent is handed to buildActivity,
        // so the screen sees the same extras as on a device.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        return Robolectric.buildActivity(MyNotebook.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static String text(MyNotebook screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void noteShowsTitleBodyAndTagsInOrder() {
        // The tags are stored as given here, without the editor's capitalising, and must show in
        // alphabetical order with their spelling kept.
        save("Title", "Body", 1, 1, "beta", "Alpha", "gamma");
        MyNotebook screen = openFirst();

        assertEquals("Title", text(screen, R.id.title));
        assertEquals("Body", text(screen, R.id.body));
        screen.findViewById(R.id.tags_button).performClick();
        LinearLayout tags = (LinearLayout) dialog().findViewById(R.id.tags);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < tags.getChildCount(); i++)
            shown.add(((Button) ((LinearLayout) tags.getChildAt(i)).getChildAt(0)).getText().toString());
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), shown);
    }

    @Test
    public void menuEditsSharesAndRemovesTheNote() {
        save("Untagged", "Body", 1, 1);
        MyNotebook screen = openFirst();
        // A note with no tags hides the tags button entirely.
        assertEquals(View.GONE, screen.findViewById(R.id.tags_button).getVisibility());

        // Menu item 0 starts the editor with the note's fields as extras, for example "Title".
        shadowOf(screen).clickMenuItem(0);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyNotebookEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals("Untagged", edit.getStringExtra("Title"));

        // Item 2 starts a chooser, and the share intent wrapped in EXTRA_INTENT carries the body
        // as EXTRA_TEXT.
        shadowOf(screen).clickMenuItem(2);
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Body", share.getStringExtra(Intent.EXTRA_TEXT));

        // Item 1 asks first; the positive button deletes the note and closes the screen.
        shadowOf(screen).clickMenuItem(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(note("Untagged"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void removedNoteSaysSoAndCloses() {
        MyNotebook screen = Robolectric.buildActivity(MyNotebook.class,
                new Intent(Notebook.context(), MyNotebook.class).putExtra("Id", 42L)).setup().get();

        assertEquals(screen.getString(R.string.note_is_removed), shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }
}

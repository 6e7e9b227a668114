/*
 * Drives the note editor the way a user does, with typing, the tags dialog, the back key, the save
 * menu and confirmation dialogs, and then checks what reached the database through Notebook.note
 * and notes. The editor is opened in one of two ways: empty with a null intent, which gives a new
 * note, or through editFirst. editFirst goes through the notes list's long-press Edit, so the
 * editor receives exactly the extras the list sends. Dialog buttons are pressed with
 * Notebook.press, which idles the main looper so that posted work ends before the asserts.
 */
package com.meltetor.mynotebook;

import static com.meltetor.mynotebook.Notebook.contextItem;
import static com.meltetor.mynotebook.Notebook.dialog;
import static com.meltetor.mynotebook.Notebook.note;
import static com.meltetor.mynotebook.Notebook.notes;
import static com.meltetor.mynotebook.Notebook.notifications;
import static com.meltetor.mynotebook.Notebook.press;
import static com.meltetor.mynotebook.Notebook.save;
import static com.meltetor.mynotebook.Notebook.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

    private static MyNotebookEdit open(Intent intent) {
        // setup runs the activity through create, start and resume, so its views exist when the
        // test touches them.
        return Robolectric.buildActivity(MyNotebookEdit.class, intent).setup().get();
    }

    /** The editor as the notes list's long-press Edit opens it for its first row. */
    private static MyNotebookEdit editFirst() {
        MyNotes list = Robolectric.buildActivity(MyNotes.class).setup().get();
        // contextItem(1, 0) is the long-press menu item with id 1 for row 0, the same id
        // NotesListTest checks as Edit.
        list.onContextItemSelected(contextItem(1, 0));
        return open(shadowOf(list).getNextStartedActivity());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void back(Activity screen) {
        // Only a key-down back event is sent; in these tests that alone ends editing.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Opens the tags dialog and types each text into its input. */
    private static LinearLayout tags(Activity screen, String... typed) {
        // Each text is set into the same input in turn, so the dialog must react to text changes
        // as they happen rather than to a button.
        screen.findViewById(R.id.tags_button).performClick();
        for (String text : typed)
            ((EditText) dialog().findViewById(R.id.tags_input)).setText(text);
        return (LinearLayout) dialog().findViewById(R.id.tags);
    }

    @Test
    public void newNoteWithTagsIsSavedFromBackAfterConfirm() {
        MyNotebookEdit editor = open(null);
        type(editor, R.id.title, "Shopping");
        type(editor, R.id.body, "milk");

        // Typing "work " twice leaves a single chip and shows the already-added toast. A trailing
        // space therefore commits a tag, and a second copy of the same tag is refused.
        LinearLayout tags = tags(editor, "work ", "work ");
        assertEquals(1, tags.getChildCount());
        assertEquals(editor.getString(R.string.error_tag_already_added), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.tags_input)).setText("home");
        press(DialogInterface.BUTTON_POSITIVE);

        back(editor);
        // With default settings, back on a changed note asks confirm_save instead of saving at
        // once.
        assertEquals(editor.getString(R.string.confirm_save), shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        Note saved = note("Shopping");
        assertEquals("milk", saved.Body);
        // "work" and "home" are stored as ["Home", "Work"], so the editor capitalises tags and
        // sorts them.
        assertEquals(Arrays.asList("Home", "Work"), saved.Tags);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void tagsDialogLongPressRemovesAndCancelDropsEdits() {
        MyNotebookEdit editor = open(null);
        type(editor, R.id.title, "Tagged");

        LinearLayout tags = tags(editor, "a ", "b ");
        ((LinearLayout) tags.getChildAt(0)).getChildAt(0).performLongClick();
        assertEquals(1, tags.getChildCount());
        press(DialogInterface.BUTTON_POSITIVE);
        tags(editor, "c ");
        // The negative button drops "c", typed after the dialog was reopened, so only the tags
        // confirmed earlier reach the note.
        press(DialogInterface.BUTTON_NEGATIVE);

        // Menu item 0 leads to a dialog whose positive button saves the note without leaving
        // through back.
        shadowOf(editor).clickMenuItem(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("B"), note("Tagged").Tags);
    }

    @Test
    public void emptyNewNoteOnlyToasts() {
        MyNotebookEdit editor = open(null);

        // Back on an editor with neither title nor body saves nothing, shows error_empty_note and
        // still finishes.
        back(editor);

        assertEquals(editor.getString(R.string.error_empty_note), ShadowToast.getTextOfLatestToast());
        assertEquals(0, notes().size());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void dontSaveDropsAndConfirmOffSavesDirectly() {
        MyNotebookEdit editor = open(null);
        type(editor, R.id.title, "Dropped");
        back(editor);
        // The negative button of the confirm_save dialog throws the new note away and closes the
        // editor.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
        assertEquals(0, notes().size());

        // With confirmOnBackKey off, back saves straight away. dialog() still returns the
        // dismissed dialog from the first half, which is why the check is that it is not showing
        // rather than null.
        settings().putBoolean("confirmOnBackKey", false).commit();
        editor = open(null);
        type(editor, R.id.body, "Kept");
        back(editor);
        assertFalse(dialog().isShowing());
        // A note with only a body is still saved, and get(0) works because it is the only note.
        assertEquals("Kept", notes().get(0).Body);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void editingClosesWhenUnchangedAndStoresAChange() {
        save("Title", "Body", 1000, 1000, "Work");
        MyNotebookEdit editor = editFirst();
        assertEquals("Body", ((EditText) editor.findViewById(R.id.body)).getText().toString());
        back(editor);
        // An edit with no changes closes on back without showing any alert, so dialog() is null in
        // this test.
        assertNull(dialog());
        assertTrue(editor.isFinishing());

        editor = editFirst();
        type(editor, R.id.body, "New body");
        back(editor);
        press(DialogInterface.BUTTON_POSITIVE);

        Note changed = note("Title");
        assertEquals("New body", changed.Body);
        assertEquals(Arrays.asList("Work"), changed.Tags);
        // Saving an edit keeps Created at 1000 and sets Changed to a later time. The count of 1
        // shows the note was updated in place, not added a second time.
        assertEquals(1000, changed.Created.getTime());
        assertTrue(changed.Changed.getTime() > 1000);
        assertEquals(1, notes().size());
    }

    @Test
    public void emptiedPinnedNoteIsRemovedAfterConfirm() {
        save("Pinned", "Body", 1, 1);
        MyNotes list = Robolectric.buildActivity(MyNotes.class).setup().get();
        // Menu item 5 pins the note, which posts one notification that removing the note must
        // cancel.
        list.onContextItemSelected(contextItem(5, 0));
        assertEquals(1, notifications().size());

        MyNotebookEdit editor = editFirst();
        type(editor, R.id.title, "");
        type(editor, R.id.body, "");
        back(editor);
        // Emptying both fields of an existing note turns the back prompt into confirm_remove.
        // Confirming deletes the note and also cancels its pin notification.
        assertEquals(editor.getString(R.string.confirm_remove), shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, notes().size());
        assertEquals(0, notifications().size());
        assertTrue(editor.isFinishing());
    }
}

/*
 * Tests the notes list screen: default order, the empty state, search, the sort menu, starring,
 * the starred and tag views, the long-press actions, pin notifications and the details dialog.
 * Notes are written straight to the database with Notebook.save before the screen is built,
 * because the list loads them when it starts. Rows are read through Notebook.rows, which asks the
 * adapter for every position instead of reading only the drawn children. Long-press actions go
 * through onContextItemSelected with contextItem(id, row). As used here, id 1 is edit, 2 remove, 3
 * share, 4 details, 5 pin and 6 unpin.
 */
package com.meltetor.mynotebook;

import static com.meltetor.mynotebook.Notebook.contextItem;
import static com.meltetor.mynotebook.Notebook.dialog;
import static com.meltetor.mynotebook.Notebook.note;
import static com.meltetor.mynotebook.Notebook.notifications;
import static com.meltetor.mynotebook.Notebook.notes;
import static com.meltetor.mynotebook.Notebook.press;
import static com.meltetor.mynotebook.Notebook.rows;
import static com.meltetor.mynotebook.Notebook.save;
import static com.meltetor.mynotebook.Notebook.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotesListTest {

    private MyNotes open(Intent intent) {
        // A null intent opens the full list, with no tag or starred filter.
        return Robolectric.buildActivity(MyNotes.class, intent).setup().get();
    }

    private MyNotes open() {
        return open(null);
    }

    private static ListView list(MyNotes notes) {
        return (ListView) notes.findViewById(R.id.notes_list);
    }

    @Test
    public void listShowsSavedNotesLastChangedFirst() {
        // The Changed values 1000, 3000 and 2000 give the default order New, Middle, Old. The
        // Created values run in another order, so a list sorted by creation would fail.
        save("Old", "first", 1000, 1000);
        save("New", "third", 2000, 3000);
        save("Middle", "second", 3000, 2000);

        MyNotes notes = open();

        assertEquals(Arrays.asList("New", "Middle", "Old"), rows(list(notes), R.id.list_line_title));
        assertEquals(Arrays.asList("third", "second", "first"), rows(list(notes), R.id.list_line_body));
        // The adapter's items are Note objects in the shown order, so position 1 is "Middle".
        assertEquals("Middle", ((Note) list(notes).getItemAtPosition(1)).Title);
        assertEquals(View.GONE, notes.findViewById(R.id.no_notes_text).getVisibility());
    }

    @Test
    public void emptyListShowsNoNotesText() {
        MyNotes notes = open();

        assertEquals(0, list(notes).getAdapter().getCount());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.no_notes_text).getVisibility());
    }

    @Test
    public void searchMatchesTitleBodyAndTagsAndClosesCleared() {
        save("Shopping", "milk", 1, 3);
        save("Work", "report", 1, 2, "Office");
        save("Other", "bread and Milk", 1, 1);
        MyNotes notes = open();

        notes.findViewById(R.id.open_search).performClick();
        assertEquals(View.VISIBLE, notes.findViewById(R.id.search).getVisibility());
        EditText search = (EditText) notes.findViewById(R.id.search_text);
        // "MILK" matches the body "milk" and the "Milk" in "bread and Milk", so case is ignored.
        // The matches stay in Changed order, 3 before 1.
        search.setText("MILK");
        assertEquals(Arrays.asList("Shopping", "Other"), rows(list(notes), R.id.list_line_title));
        // "offi" matches only the tag "Office", and "shop" only the title "Shopping", so search
        // covers tags and titles as well as bodies.
        search.setText("offi");
        assertEquals(Arrays.asList("Work"), rows(list(notes), R.id.list_line_title));
        search.setText("shop");
        assertEquals(Arrays.asList("Shopping"), rows(list(notes), R.id.list_line_title));

        // Hiding the search bar also clears its text, which brings back all 3 notes.
        notes.findViewById(R.id.hide_search).performClick();
        assertEquals(View.GONE, notes.findViewById(R.id.search).getVisibility());
        assertEquals("", search.getText().toString());
        assertEquals(3, list(notes).getAdapter().getCount());
    }

    @Test
    public void sortMenuOrdersByTitleCreatedOrChanged() {
        save("banana", "", 2000, 1000);
        save("Apple", "", 3000, 3000);
        save("cherry", "", 1000, 2000);
        MyNotes notes = open();

        // Ids 11 to 16 pick the sort order. With banana 2000/1000, Apple 3000/3000 and cherry
        // 1000/2000 as Created/Changed: 11 and 12 sort by title both ways; 13 sorts by Created
        // ascending (cherry, banana, Apple) and 14 descending; 15 sorts by Changed ascending
        // (banana, cherry, Apple) and 16 descending.
        shadowOf(notes).clickMenuItem(11);
        assertEquals(Arrays.asList("Apple", "banana", "cherry"), rows(list(notes), R.id.list_line_title));
        shadowOf(notes).clickMenuItem(12);
        assertEquals(Arrays.asList("cherry", "banana", "Apple"), rows(list(notes), R.id.list_line_title));
        shadowOf(notes).clickMenuItem(13);
        assertEquals(Arrays.asList("cherry", "banana", "Apple"), rows(list(notes), R.id.list_line_title));
        shadowOf(notes).clickMenuItem(14);
        assertEquals(Arrays.asList("Apple", "banana", "cherry"), rows(list(notes), R.id.list_line_title));
        shadowOf(notes).clickMenuItem(15);
        assertEquals(Arrays.asList("banana", "cherry", "Apple"), rows(list(notes), R.id.list_line_title));
        shadowOf(notes).clickMenuItem(16);
        assertEquals(Arrays.asList("Apple", "cherry", "banana"), rows(list(notes), R.id.list_line_title));
    }

    @Test
    public void starIsSavedAndStarredViewShowsOnlyStarred() {
        save("Plain", "", 1, 1);
        save("Bright", "", 1, 2);
        MyNotes notes = open();
        // Row 0 is "Bright" because its Changed of 2 beats 1. The row's first child is the star
        // CheckBox, and clicking it stores Starred at once.
        CheckBox star = (CheckBox) ((LinearLayout) list(notes).getChildAt(0)).getChildAt(0);
        star.performClick();
        assertTrue(note("Bright").Starred);
        assertFalse(note("Plain").Starred);

        // The starred button starts another list with a filtering intent. That list shows only
        // starred notes, puts the starred title in its header and hides the menu buttons.
        notes.findViewById(R.id.note_starred).performClick();
        Intent starred = shadowOf(notes).getNextStartedActivity();
        MyNotes starredNotes = open(starred);
        assertEquals(Arrays.asList("Bright"), rows(list(starredNotes), R.id.list_line_title));
        assertEquals(notes.getString(R.string.starred),
                ((TextView) starredNotes.findViewById(R.id.header_text)).getText().toString());
        assertEquals(View.GONE, starredNotes.findViewById(R.id.menu_buttons).getVisibility());
    }

    @Test
    public void tagViewShowsNotesWithThatTagOnly() {
        save("Plan", "", 1, 3, "Work");
        save("Repair", "", 1, 2, "Home", "Workshop");
        save("Budget", "", 1, 1, "Home", "Work", "Money");

        // The tag filter matches whole tags only, so "Workshop" is left out. The matching notes
        // keep Changed order: Plan (3), then Budget (1).
        MyNotes notes = open(new Intent(Notebook.context(), MyNotes.class).putExtra("Tag", "Work"));

        assertEquals(Arrays.asList("Plan", "Budget"), rows(list(notes), R.id.list_line_title));
        assertEquals("Work", ((TextView) notes.findViewById(R.id.header_text)).getText().toString());
        assertEquals(View.GONE, notes.findViewById(R.id.menu_buttons).getVisibility());
    }

    @Test
    public void tagWithNoNotesLeftClosesTheScreen() {
        // A tag that no note carries shows a dialog, and OK closes the screen.
        MyNotes notes = open(new Intent(Notebook.context(), MyNotes.class).putExtra("Tag", "Gone"));

        assertTrue(dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(notes.isFinishing());
    }

    @Test
    public void longPressEditAndShareHandOnTheNote() {
        save("Title", "Body", 1, 1, "Work");
        MyNotes notes = open();

        // Edit passes the note's Id, Body and its tags, under the extra key "Labels".
        notes.onContextItemSelected(contextItem(1, 0));
        Intent edit = shadowOf(notes).getNextStartedActivity();
        assertEquals(MyNotebookEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(note("Title").Id, edit.getLongExtra("Id", -1));
        assertEquals("Body", edit.getStringExtra("Body"));
        assertEquals(Arrays.asList("Work"), edit.getStringArrayListExtra("Labels"));

        // Share starts a chooser around an ACTION_SEND intent with the title as the subject and
        // the body as the text.
        notes.onContextItemSelected(contextItem(3, 0));
        Intent chooser = shadowOf(notes).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Title", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressRemoveAsksOnlyWhileConfirmIsOn() {
        save("First", "", 1, 2);
        save("Second", "", 1, 1);
        MyNotes notes = open();

        // Remove asks first. The negative button keeps both notes, and the positive one deletes
        // row 0, "First" (Changed 2), and the list refreshes at once.
        notes.onContextItemSelected(contextItem(2, 0));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, notes().size());
        notes.onContextItemSelected(contextItem(2, 0));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(note("First"));
        assertEquals(Arrays.asList("Second"), rows(list(notes), R.id.list_line_title));

        // The same confirmOnBackKey setting governs removing. With it off, removing row 0, now
        // "Second", happens without asking and toasts note_removed.
        settings().putBoolean("confirmOnBackKey", false).commit();
        notes.onContextItemSelected(contextItem(2, 0));
        assertEquals(0, notes().size());
        assertEquals(notes.getString(R.string.note_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinPostsAnOngoingNotificationThatOpensTheNote() {
        save("Pinned", "Body", 1, 1);
        MyNotes notes = open();
        long id = note("Pinned").Id;

        // Pinning sets Pinned and posts an ongoing notification. Its id is the note Id cast to
        // int, and its content intent opens the note screen with that Id.
        notes.onContextItemSelected(contextItem(5, 0));

        assertTrue(note("Pinned").Pinned);
        Notification notification = notifications().getNotification((int) id);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyNotebook.class.getName(), opens.getComponent().getClassName());
        assertEquals(id, opens.getLongExtra("Id", -1));

        // Unpinning clears the flag and cancels the notification with the same id.
        notes.onContextItemSelected(contextItem(6, 0));
        assertFalse(note("Pinned").Pinned);
        assertNull(notifications().getNotification((int) id));
    }

    @Test
    public void detailsShowTitleAndTags() {
        save("Detailed", "", 1, 1, "Work", "Home");
        MyNotes notes = open();

        notes.onContextItemSelected(contextItem(4, 0));

        // The details dialog's content is reached through getRootView of a known view;
        // details_tags holds one child per tag, 2 here.
        View details = dialog().findViewById(R.id.details_title).getRootView();
        assertEquals("Detailed", ((TextView) details.findViewById(R.id.details_title)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.details_tags_wrapper).getVisibility());
        LinearLayout tags = (LinearLayout) details.findViewById(R.id.details_tags);
        assertEquals(2, tags.getChildCount());
    }
}

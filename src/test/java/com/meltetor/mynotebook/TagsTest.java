/*
 * Drives the tags screen through the steps a user takes, then checks the result in the list rows,
 * the tags stored on each note and the latest toast. Most tests start from saveWorkNotes, whose
 * fixed tags make every expected order and count traceable. Context actions go through contextItem
 * with an action number and a list row. The checks show that 1 renames, 2 strips the tag from its
 * notes and 3 deletes the notes carrying it.
 */
package com.meltetor.mynotebook;

import static com.meltetor.mynotebook.Notebook.contextItem;
import static com.meltetor.mynotebook.Notebook.dialog;
import static com.meltetor.mynotebook.Notebook.note;
import static com.meltetor.mynotebook.Notebook.notes;
import static com.meltetor.mynotebook.Notebook.press;
import static com.meltetor.mynotebook.Notebook.rows;
import static com.meltetor.mynotebook.Notebook.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    /** The tags screen as the notes list's tags button opens it. */
    private static MyTags open() {
        // MyTags is opened from the notes screen's intent, so that screen must exist first.
        MyNotes notes = Robolectric.buildActivity(MyNotes.class).setup().get();
        notes.findViewById(R.id.note_tags).performClick();
        // The intent the tags button started is replayed, so MyTags receives exactly what the app
        // would pass it.
        return Robolectric.buildActivity(MyTags.class, shadowOf(notes).getNextStartedActivity()).setup().get();
    }

    private static ListView list(MyTags tags) {
        return (ListView) tags.findViewById(R.id.tags_list);
    }

    /** Notes with Work first, in the middle, last and alone, and Workshop, which starts like it. */
    private static void saveWorkNotes() {
        // Counts that result: Alpha 2, Work 4, Workshop 1 and Zoo 2, plus one untagged note.
        save("First", "", 1, 1, "Work", "Zoo");
        save("Middle", "", 1, 1, "Alpha", "Work", "Zoo");
        save("Last", "", 1, 1, "Alpha", "Work");
        save("Alone", "", 1, 1, "Work");
        save("Shop", "", 1, 1, "Workshop");
        save("Untagged", "", 1, 1);
    }

    private static void rename(MyTags tags, String typed) {
        // Row 0 of whatever order the list is in at the time.
        tags.onContextItemSelected(contextItem(1, 0));
        ((EditText) dialog().findViewById(R.id.edit_tag_input)).setText(typed);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void tagsShowCountsSortSearchAndOpenTheirNotes() {
        saveWorkNotes();
        MyTags tags = open();

        // By default the rows are in A–Z order, and each count is the number of notes carrying
        // that tag.
        assertEquals(Arrays.asList("Alpha", "Work", "Workshop", "Zoo"), rows(list(tags), R.id.tag_line_title));
        assertEquals(Arrays.asList("2", "4", "1", "2"), rows(list(tags), R.id.tag_line_count));
        shadowOf(tags).clickMenuItem(12);
        // Item 12 reverses the alphabetical order.
        assertEquals(Arrays.asList("Zoo", "Workshop", "Work", "Alpha"), rows(list(tags), R.id.tag_line_title));
        shadowOf(tags).clickMenuItem(14);
        // Item 14 sorts by count, largest first: Work 4, then Zoo and Alpha with 2 each, then
        // Workshop 1. Item 13 gives exactly the reverse.
        assertEquals(Arrays.asList("Work", "Zoo", "Alpha", "Workshop"), rows(list(tags), R.id.tag_line_title));
        shadowOf(tags).clickMenuItem(13);
        assertEquals(Arrays.asList("Workshop", "Zoo", "Alpha", "Work"), rows(list(tags), R.id.tag_line_title));
        shadowOf(tags).clickMenuItem(11);

        tags.findViewById(R.id.open_search).performClick();
        ((EditText) tags.findViewById(R.id.search_text)).setText("WORK");
        // Matching ignores case, and "WORK" also finds Workshop because it is contained in it.
        assertEquals(Arrays.asList("Work", "Workshop"), rows(list(tags), R.id.tag_line_title));
        ((EditText) tags.findViewById(R.id.search_text)).setText("none");
        // No match shows the empty-list text rather than a blank list.
        assertEquals(View.VISIBLE, tags.findViewById(R.id.no_tags_text).getVisibility());
        tags.findViewById(R.id.hide_search).performClick();

        // With the search closed and the order back to A–Z, row 1 is Work.
        list(tags).performItemClick(list(tags).getChildAt(1), 1, 0);
        Intent opened = shadowOf(tags).getNextStartedActivity();
        assertEquals(MyNotes.class.getName(), opened.getComponent().getClassName());
        assertEquals("Work", opened.getStringExtra("Tag"));
    }

    @Test
    public void renameStripsSpacesCapitalisesAndReachesEveryPlace() {
        saveWorkNotes();
        MyTags tags = open();
        // The count order puts Work at row 0, so the rename below targets it.
        shadowOf(tags).clickMenuItem(14);

        tags.onContextItemSelected(contextItem(1, 0));
        assertTrue(((TextView) dialog().findViewById(R.id.edit_tag_text)).getText().toString().contains("\"Work\""));
        EditText input = (EditText) dialog().findViewById(R.id.edit_tag_input);
        // The input drops spaces as they are typed: "my job" becomes "myjob".
        input.setText("my job");
        assertEquals("myjob", input.getText().toString());
        input.setSelection(input.length());
        input.getText().insert(input.length(), "  ");
        assertEquals("myjob", input.getText().toString());
        // Spaces appended at the end are also dropped, and the cursor stays after the fifth
        // character.
        assertEquals(5, input.getSelectionStart());
        press(DialogInterface.BUTTON_POSITIVE);

        String toast = ShadowToast.getTextOfLatestToast();
        // The toast names the old tag before the new one, and the stored name is capitalised to
        // Myjob.
        assertTrue(toast, toast.indexOf("\"Work\"") < toast.indexOf("\"Myjob\""));
        assertEquals(Arrays.asList("Myjob", "Zoo"), note("First").Tags);
        assertEquals(Arrays.asList("Alpha", "Myjob", "Zoo"), note("Middle").Tags);
        assertEquals(Arrays.asList("Alpha", "Myjob"), note("Last").Tags);
        assertEquals(Arrays.asList("Myjob"), note("Alone").Tags);
        // Only whole tags are renamed, so Workshop is left as it was.
        assertEquals(Arrays.asList("Workshop"), note("Shop").Tags);
    }

    @Test
    public void renameRefusesEmptyAndExistingNames() {
        saveWorkNotes();
        MyTags tags = open();

        // A single space is stripped to an empty name.
        rename(tags, " ");
        assertEquals(tags.getString(R.string.error_empty_tag), ShadowToast.getTextOfLatestToast());
        // In A–Z order row 0 is Alpha, and "zoo" is refused as existing despite its case, so
        // Middle keeps all three tags.
        rename(tags, "zoo");
        assertEquals(tags.getString(R.string.error_tag_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha", "Work", "Zoo"), note("Middle").Tags);
    }

    @Test
    public void removeTagFromNotesKeepsTheNotes() {
        saveWorkNotes();
        MyTags tags = open();

        // Row 1 in A–Z order is Work.
        tags.onContextItemSelected(contextItem(2, 1));

        assertEquals(Arrays.asList("Zoo"), note("First").Tags);
        assertEquals(Arrays.asList("Alpha", "Zoo"), note("Middle").Tags);
        assertEquals(Arrays.asList("Alpha"), note("Last").Tags);
        // A note whose only tag was removed stays, with an empty tag list.
        assertEquals(Arrays.asList(), note("Alone").Tags);
        assertEquals(Arrays.asList("Workshop"), note("Shop").Tags);
        assertEquals(Arrays.asList("Alpha", "Workshop", "Zoo"), rows(list(tags), R.id.tag_line_title));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"Work\""));
    }

    @Test
    public void removeNotesWithTagKeepsTheOthers() {
        saveWorkNotes();
        MyTags tags = open();

        // This deletes First, Middle, Last and Alone, leaving Shop and Untagged.
        tags.onContextItemSelected(contextItem(3, 1));

        assertNull(note("First"));
        assertNull(note("Alone"));
        assertEquals(2, notes().size());
        // Alpha and Zoo disappear as well, since only the deleted notes carried them.
        assertEquals(Arrays.asList("Workshop"), rows(list(tags), R.id.tag_line_title));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"Work\""));
    }

    @Test
    public void tagNamesWithDollarSignsShowInEveryMessage() {
        save("Bill", "", 1, 1, "Cost$", "Paid");
        save("Fee", "", 1, 1, "Fee$");
        MyTags tags = open();

        // Rows are Cost$, Fee$ and Paid, so row 0 is Cost$.
        tags.onContextItemSelected(contextItem(1, 0));
        assertTrue(((TextView) dialog().findViewById(R.id.edit_tag_text)).getText().toString().contains("\"Cost$\""));
        ((EditText) dialog().findViewById(R.id.edit_tag_input)).setText("Price$");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tag \"Cost$\" renamed to \"Price$\"", ShadowToast.getTextOfLatestToast());
        // After the rename the rows are Fee$, Paid and Price$. Removing Fee$ from its note leaves
        // Paid and Price$, so row 1 below is Price$.
        tags.onContextItemSelected(contextItem(2, 0));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"Fee$\""));
        tags.onContextItemSelected(contextItem(3, 1));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"Price$\""));
    }

    @Test
    public void untaggedNotesAreCountedApart() {
        saveWorkNotes();
        save("Bare", "", 1, 1);
        NotesDBHandler db = new NotesDBHandler(Notebook.context());

        // The first entry counts the notes without tags: Untagged and Bare.
        Tag untagged = db.getAllTags().get(0);

        assertEquals(2, untagged.Count);
        // This handler was opened here, so it is closed here.
        db.closeDB();
    }
}

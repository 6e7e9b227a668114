package com.meltetor.mynotebook;

import static com.meltetor.mynotebook.Notebook.rows;
import static com.meltetor.mynotebook.Notebook.save;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesListTest {

    private MyNotes open() {
        return Robolectric.buildActivity(MyNotes.class).setup().get();
    }

    @Test
    public void listShowsSavedNotesLastChangedFirst() {
        save("Old", "first", 1000, 1000);
        save("New", "third", 2000, 3000);
        save("Middle", "second", 3000, 2000);

        MyNotes notes = open();

        ListView list = (ListView) notes.findViewById(R.id.notes_list);
        assertEquals(Arrays.asList("New", "Middle", "Old"), rows(list, R.id.list_line_title));
        assertEquals(Arrays.asList("third", "second", "first"), rows(list, R.id.list_line_body));
        assertEquals(View.GONE, notes.findViewById(R.id.no_notes_text).getVisibility());
    }

    @Test
    public void emptyListShowsNoNotesText() {
        MyNotes notes = open();

        assertEquals(0, ((ListView) notes.findViewById(R.id.notes_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.no_notes_text).getVisibility());
    }
}

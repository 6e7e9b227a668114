/*
 * Checks that the app's home-screen entry points open the right screens: the 4x1 quick-actions
 * widget and the shortcut picker a launcher starts. Both tests run under Robolectric and use the
 * shared Notebook helpers for the app context and the note store. They read started activities and
 * result intents back through shadows. pick builds a fresh picker for each call and returns its
 * result, and opens unwraps the intent that the shortcut will launch.
 */
package com.meltetor.mynotebook;

import static com.meltetor.mynotebook.Notebook.context;
import static com.meltetor.mynotebook.Notebook.note;
import static com.meltetor.mynotebook.Notebook.save;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void widgetButtonsOpenNotesTagsAndANewNote() {
        List<ResolveInfo> widgets = context().getPackageManager()
                .queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), 0);
        // The manifest must make the quick-actions widget the first receiver of the widget update
        // broadcast. Only then is its RemoteViews applied into a throwaway FrameLayout, which
        // gives real views that can be clicked.
        assertEquals(WidgetQuickActions4x1.class.getName(), widgets.get(0).activityInfo.name);
        View widget = WidgetQuickActions4x1.buildUpdate(context()).apply(context(), new FrameLayout(context()));

        int[] buttons = { R.id.widget_notes, R.id.widget_tags, R.id.widget_add };
        Class<?>[] screens = { MyNotes.class, MyTags.class, MyNotebookEdit.class };
        // buttons and screens are matched by index, so clicking buttons[i] must start screens[i].
        // getNextStartedActivity takes each started intent off the queue, so each round sees only
        // its own click.
        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    /** The picker as the launcher starts it, after a tap on row {@code row} of list {@code list}. */
    private static Intent pick(int list, int row) {
        List<ResolveInfo> pickers = context().getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
        assertEquals(MyShortcutCreator.class.getName(), pickers.get(0).activityInfo.name);
        MyShortcutCreator picker = Robolectric.buildActivity(MyShortcutCreator.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ListView rows = (ListView) picker.findViewById(list);
        // The row is clicked through its laid-out child view, so row must be a row that setup has
        // already drawn.
        rows.performItemClick(rows.getChildAt(row), row, 0);
        // The picker has to finish with RESULT_OK; any other code means the launcher would add no
        // shortcut.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    private static Intent opens(Intent shortcut) {
        // The outer shortcut intent carries the label, and the intent the shortcut opens sits
        // inside it under EXTRA_SHORTCUT_INTENT.
        return shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    @Test
    public void pickerReturnsShortcutsToANoteATagAndAScreen() {
        // A single note with the one tag "Work" makes row 0 of both the notes list and the tags
        // list refer to it.
        save("Pinned note", "", 1, 1, "Work");

        Intent noteShortcut = pick(R.id.notes_list, 0);
        assertEquals("Pinned note", noteShortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(MyNotebook.class.getName(), opens(noteShortcut).getComponent().getClassName());
        // The note shortcut carries the database Id as the long extra "Id". The default of -1
        // makes a missing extra fail the check.
        assertEquals(note("Pinned note").Id, opens(noteShortcut).getLongExtra("Id", -1));

        Intent tagShortcut = pick(R.id.tags_list, 0);
        assertEquals(MyNotes.class.getName(), opens(tagShortcut).getComponent().getClassName());
        assertEquals("Work", opens(tagShortcut).getStringExtra("Tag"));

        // The rows 0, 1 and 2 of the other list lead to the notes list, the tags screen and a new
        // note, the same three screens as the widget buttons.
        assertEquals(MyNotes.class.getName(), opens(pick(R.id.other_list, 0)).getComponent().getClassName());
        assertEquals(MyTags.class.getName(), opens(pick(R.id.other_list, 1)).getComponent().getClassName());
        assertEquals(MyNotebookEdit.class.getName(), opens(pick(R.id.other_list, 2)).getComponent().getClassName());
    }
}

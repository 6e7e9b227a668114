/*
 * Tests the settings screen and everything it drives: the list settings for style, default sorts,
 * font, notification icon and auto-export time, export and import of notes.json in the myNotebook
 * folder on external storage, the daily auto-export alarm, the boot and package-update receivers,
 * and the contact, donate and premium entries. The screen is reached through the notes list's menu
 * item 0. choose acts like a list setting's dialog, running the change listener before it stores
 * the value. tap clicks a setting's row and then waits out any progress dialog. Alarms and
 * notifications are read from Robolectric shadows, and export only works after the external
 * storage state is set to mounted.
 */
package com.meltetor.mynotebook;

import static com.meltetor.mynotebook.Notebook.context;
import static com.meltetor.mynotebook.Notebook.idle;
import static com.meltetor.mynotebook.Notebook.note;
import static com.meltetor.mynotebook.Notebook.notifications;
import static com.meltetor.mynotebook.Notebook.notes;
import static com.meltetor.mynotebook.Notebook.rows;
import static com.meltetor.mynotebook.Notebook.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The settings screen as the notes list's Settings menu item opens it. */
    private static MyNotebookPreferences open() {
        MyNotes notes = Robolectric.buildActivity(MyNotes.class).setup().get();
        // Menu item 0 of the notes list starts the settings screen, and that started intent is
        // reused to build it.
        shadowOf(notes).clickMenuItem(0);
        return Robolectric.buildActivity(MyNotebookPreferences.class, shadowOf(notes).getNextStartedActivity())
                .setup().get();
    }

    /** Picks a value of a list setting, as its dialog does. */
    private static void choose(MyNotebookPreferences settings, String key, String value) {
        ListPreference setting = (ListPreference) settings.findPreference(key);
        Preference.OnPreferenceChangeListener listener = setting.getOnPreferenceChangeListener();
        // As in the real dialog, the listener sees the new value first, and the value is stored
        // only if there is no listener or the listener accepts it.
        if (listener == null || listener.onPreferenceChange(setting, value))
            setting.setValue(value);
    }

    /** Taps a setting's row; for export and import, waits until their progress dialog closes. */
    private static void tap(MyNotebookPreferences settings, String key) throws InterruptedException {
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        // Finds the row index whose adapter item is this setting's object and clicks by that
        // index; no view is needed.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == settings.findPreference(key))
                list.performItemClick(null, i, 0);
        // Export and import show a progress dialog while they run. Each round sleeps 10 ms and
        // idles the main looper so that their finishing step can run. The cap of 500 rounds, about
        // 5 s, keeps a dialog that never closes from hanging the test.
        for (int wait = 0; settings.myProgressDialog != null && settings.myProgressDialog.isShowing() && wait < 500; wait++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static File notebookFolder() {
        // The myNotebook folder under external storage holds notes.json and the fonts folder.
        return new File(Environment.getExternalStorageDirectory(), "myNotebook");
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    private static void pin(String title) {
        // The note is looked up by title first for its Id, and only its Pinned flag is then stored
        // through setPinned.
        NotesDBHandler db = new NotesDBHandler(context());
        Note note = note(title);
        note.Pinned = true;
        db.setPinned(note);
        db.closeDB();
    }

    @Test
    public void styleAndDefaultSortsAreActedOn() {
        save("b", "", 1, 1, "Rare");
        save("a", "", 1, 2, "Common");
        save("c", "", 1, 3, "Common");
        MyTags tags = Robolectric.buildActivity(MyTags.class).setup().get();
        // Menu item 0 of the tags screen also opens settings.
        shadowOf(tags).clickMenuItem(0);
        assertEquals(MyNotebookPreferences.class.getName(),
                shadowOf(tags).getNextStartedActivity().getComponent().getClassName());
        MyNotebookPreferences settings = open();

        // Style "2" must give the chalkboard background. "Title ASC" must list a, b, c even though
        // Changed order is c, a, b. "Count ASC" must put Rare (1 note) before Common (2 notes).
        choose(settings, "notebookStyle", "2");
        choose(settings, "notesDefaultSort", "Title ASC");
        choose(settings, "tagsDefaultSort", "Count ASC");

        MyNotebook screen = Robolectric.buildActivity(MyNotebook.class,
                new Intent().putExtra("Id", note("a").Id)).setup().get();
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        ColorDrawable chalkboard = (ColorDrawable) screen.getResources().getDrawable(R.drawable.chalkboard);
        // The style is checked as the colour of the first child of the content view against the
        // chalkboard drawable's colour.
        assertEquals(chalkboard.getColor(), ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        MyNotes list = Robolectric.buildActivity(MyNotes.class).setup().get();
        assertEquals(Arrays.asList("a", "b", "c"), rows((ListView) list.findViewById(R.id.notes_list), R.id.list_line_title));
        tags = Robolectric.buildActivity(MyTags.class).setup().get();
        assertEquals(Arrays.asList("Rare", "Common"), rows((ListView) tags.findViewById(R.id.tags_list), R.id.tag_line_title));
    }

    @Test
    public void fontListOffersSystemFontAndFontFolderFiles() throws Exception {
        File fonts = new File(notebookFolder(), "fonts");
        fonts.mkdirs();
        // An empty file is enough, since the font list is built from file names alone.
        new File(fonts, "Hand.ttf").createNewFile();

        ListPreference font = (ListPreference) open().findPreference("font");

        // Entry 0 is the system font with an empty value; each font file is shown by its name and
        // stored as its absolute path.
        assertEquals(Arrays.asList(context().getString(R.string.system_font), "Hand.ttf"),
                Arrays.asList(font.getEntries()[0].toString(), font.getEntries()[1].toString()));
        assertEquals(Arrays.asList("", new File(fonts, "Hand.ttf").getAbsolutePath()),
                Arrays.asList(font.getEntryValues()[0].toString(), font.getEntryValues()[1].toString()));
    }

    @Test
    public void iconStyleRepostsPinnedNotes() {
        save("Pinned", "", 1, 1);
        pin("Pinned");

        // Changing the icon style reposts the pinned note's notification, found by its Id as an
        // int, with the black icon.
        choose(open(), "notificationIconStyle", "2");

        assertEquals(R.drawable.notes_notification_black,
                notifications().getNotification((int) note("Pinned").Id).icon);
    }

    @Test
    public void exportWritesNotesJson() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        save("Exported", "Body", 100, 200, "Work", "Home");
        pin("Exported");

        tap(open(), "export");

        // notes.json is a JSON array with one object per note. Tags is a single string in list
        // form, "[Home, Work]", sorted, and Created and Changed are in ms.
        JSONObject exported = new JSONArray(new String(Files.readAllBytes(
                new File(notebookFolder(), "notes.json").toPath()), "UTF-8")).getJSONObject(0);
        assertEquals("Exported", exported.getString("Title"));
        assertEquals("Body", exported.getString("Body"));
        assertEquals("[Home, Work]", exported.getString("Tags"));
        assertEquals(100, exported.getLong("Created"));
        assertEquals(200, exported.getLong("Changed"));
        assertTrue(exported.getBoolean("Pinned"));
        assertFalse(exported.getBoolean("Starred"));
        assertFalse(exported.getBoolean("Done"));
    }

    @Test
    public void exportNeedsMountedStorage() {
        save("Kept", "", 1, 1);
        NotesDBHandler db = new NotesDBHandler(context());

        // With the storage state left as the test starts, exportJsonNotes returns false and writes
        // no file.
        assertFalse(db.exportJsonNotes());
        assertFalse(new File(notebookFolder(), "notes.json").exists());
        db.closeDB();
    }

    @Test
    public void importReadsNotesJsonBack() throws Exception {
        notebookFolder().mkdirs();
        try (FileWriter json = new FileWriter(new File(notebookFolder(), "notes.json"))) {
            // The second object has no "Done" key, which import must read as false. Tags "[Work,
            // Home]" come back sorted, and "[]" becomes an empty list.
            json.write("[{\"Title\":\"Imported\",\"Body\":\"Text\",\"Tags\":\"[Work, Home]\",\"Changed\":20,"
                    + "\"Created\":10,\"Pinned\":true,\"Starred\":true,\"Done\":true},{\"Title\":\"Bare\",\"Body\":\"\","
                    + "\"Tags\":\"[]\",\"Changed\":2,\"Created\":1,\"Pinned\":false,\"Starred\":false}]");
        }

        MyNotebookPreferences settings = open();
        tap(settings, "import");

        // The wait in tap must have seen the import's progress dialog close.
        assertFalse(settings.myProgressDialog.isShowing());
        Note imported = note("Imported");
        assertEquals("Text", imported.Body);
        assertEquals(Arrays.asList("Home", "Work"), imported.Tags);
        assertEquals(10, imported.Created.getTime());
        assertTrue(imported.Pinned && imported.Starred && imported.Done);
        assertEquals(Arrays.asList(), note("Bare").Tags);
        assertFalse(note("Bare").Done);
        // Only "Imported" has Pinned true, so import posts exactly one notification.
        assertEquals(1, notifications().size());
    }

    @Test
    public void autoExportArmsFiresAndRearmsUntilOff() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        save("Daily", "", 1, 1);
        MyNotebookPreferences settings = open();

        // Choosing a time arms an alarm at getNextAlarm("06:00"). getNextScheduledAlarm takes it
        // off the shadow's list, so the null peek shows that only one alarm was set.
        choose(settings, "autoExport", "06:00");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(new AutoExportHandler(context()).getNextAlarm("06:00"), alarm.triggerAtTime);
        assertNull(alarms().peekNextScheduledAlarm());

        // Sending the alarm's PendingIntent runs the export, which writes a non-empty notes.json,
        // posts no notification and arms the alarm again for the same next 06:00.
        alarm.operation.send();
        idle();

        assertTrue(new File(notebookFolder(), "notes.json").length() > 0);
        assertEquals(0, notifications().size());
        assertEquals(alarm.triggerAtTime, alarms().peekNextScheduledAlarm().triggerAtTime);

        // An empty time turns auto-export off and cancels the armed alarm.
        choose(settings, "autoExport", "");
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void alarmFiringOnTimeArmsTheSameTimeTomorrow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone whose clock reads a whole minute now, so the receiver runs in its first milliseconds.
            long now = System.currentTimeMillis();
            // The offset -(now % 60000) makes the local clock read a whole minute at now. For
            // example, with now % 60000 = 12345, the offset is -12345 ms and the local seconds at
            // now are 0.000. The stored time is then the current minute, which has just started,
            // so the receiver must arm exactly now + 86400000. SimpleTimeZone has no daylight
            // saving here, so a day is exactly 24 h.
            TimeZone.setDefault(new SimpleTimeZone((int) -(now % 60000), "OnTime"));
            Calendar clock = Calendar.getInstance();
            clock.setTimeInMillis(now);
            Notebook.settings().putString("autoExport",
                    String.format("%02d:%02d", clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE))).commit();

            new AutoExportReceiver().onReceive(context(), new Intent());

            assertEquals(now + 24 * 60 * 60 * 1000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        } finally {
            // The default zone is JVM-wide, so it is put back even when an assert fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void nextAlarmIsTheNextSuchTimeTodayOrTomorrow() {
        AutoExportHandler handler = new AutoExportHandler(context());
        // "00:00" and "23:59" test the two ends of the day, and "12:30" a time in between.
        for (String time : new String[] { "00:00", "12:30", "23:59" }) {
            long now = System.currentTimeMillis();
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(handler.getNextAlarm(time));

            // The result must fall from just under a second before now to less than a day after
            // it, read exactly the asked hour and minute, and have zero seconds.
            assertTrue(time, next.getTimeInMillis() >= now - 1000);
            assertTrue(time, next.getTimeInMillis() < now + 24 * 60 * 60 * 1000L);
            assertEquals(time, String.format("%02d:%02d", next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE)));
            assertEquals(0, next.get(Calendar.SECOND));
        }
    }

    @Test
    public void bootBringsBackPinsFoldersAndTheAlarm() {
        save("Pinned", "", 1, 1);
        pin("Pinned");
        // BOOT_COMPLETED goes to the manifest's receivers, and idle lets them run. They repost the
        // pinned note and create the fonts folder, and while autoExport is unset they arm no
        // alarm.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertEquals(1, notifications().size());
        assertTrue(new File(notebookFolder(), "fonts").isDirectory());
        assertNull(alarms().peekNextScheduledAlarm());

        // With autoExport set, the same broadcast arms the alarm for the next 21:00.
        Notebook.settings().putString("autoExport", "21:00").commit();
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(new AutoExportHandler(context()).getNextAlarm("21:00"),
                alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void updateReceiverActsForThisPackageOnly() {
        save("Pinned", "", 1, 1);
        pin("Pinned");
        Notebook.settings().putString("autoExport", "06:00").commit();

        // A replaced package other than this app's changes nothing: no notification is reposted
        // and no alarm is armed.
        new PackageUpdateReceiver().onReceive(context(),
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        assertEquals(0, notifications().size());
        assertNull(alarms().peekNextScheduledAlarm());

        Intent mine = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.meltetor.mynotebook"));
        // The manifest must route the replace broadcast for the app's own package to
        // PackageUpdateReceiver. Handling it then redoes what boot does.
        assertEquals(PackageUpdateReceiver.class, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(mine).get(0).getClass());
        new PackageUpdateReceiver().onReceive(context(), mine);
        assertEquals(1, notifications().size());
        assertTrue(new File(notebookFolder(), "fonts").isDirectory());
        assertEquals(new AutoExportHandler(context()).getNextAlarm("06:00"),
                alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void contactDonateAndPremiumStartTheirIntents() throws Exception {
        MyNotebookPreferences settings = open();
        assertTrue(settings.findPreference("premium").isEnabled());

        // Contact starts a chooser around a message/rfc822 intent, donate starts an ACTION_VIEW
        // intent, and premium opens the market page of the key app.
        tap(settings, "contact");
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        tap(settings, "donate");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
        tap(settings, "premium");
        assertEquals(Uri.parse("market://details?id=com.meltetor.mykey"),
                shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void premiumEntryIsDisabledOnlyWithTheKeyAppInstalled() {
        ResolveInfo key = new ResolveInfo();
        key.activityInfo = new android.content.pm.ActivityInfo();
        key.activityInfo.packageName = "com.meltetor.mykey";
        key.activityInfo.name = "com.meltetor.mykey.PremiumKey";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.MAIN")
                .setComponent(new ComponentName("com.meltetor.mykey", "com.meltetor.mykey.PremiumKey")), key);

        assertFalse(open().findPreference("premium").isEnabled());
    }
}

/*
 * Shows a list of notes from NotesDBHandler in one of three modes, chosen by intent extras: all
 * notes, only starred notes, or only notes with a given tag. On each resume, updateNotesList
 * reloads allNotes from the database. It then calls filterNotesList, which copies the notes
 * matching the search text into filteredNotes, sorts them by sortObject and sortDesc, and
 * refreshes NotesAdapter. Every position coming from the list, the context menu or a star checkbox
 * indexes filteredNotes, not allNotes. Edits, removal, pinning and starring are written to the
 * database, and pinning also goes through NotificationHandler. The sort order starts from the
 * notesDefaultSort preference and can be changed for the session from the options menu.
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
import android.text.format.DateFormat;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Activity for the notes list; it also handles clicks for the header buttons and the search bar.
 */
public class MyNotes extends Activity implements View.OnClickListener {
    /*
     * Notes Lists & Adapters
     */
    ArrayList<Note> allNotes = new ArrayList<Note>();
    /**
     * filteredNotes is what the adapter shows, and it holds the same Note objects as allNotes.
     * updateNotesList replaces allNotes with a new list from the database, while filteredNotes is
     * cleared and refilled in place.
     */
    ArrayList<Note> filteredNotes = new ArrayList<Note>();
    NotesAdapter notesAdapter;

    /*
     * Common things
     */
    SharedPreferences preferences;
    /**
     * Created in init and closed in onDestroy, so it stays open for the activity's whole lifetime.
     */
    NotesDBHandler notesDB;
    /**
     * Receives setNotification after a note is pinned, unpinned or removed; on removal the note's
     * Pinned flag is cleared first.
     */
    NotificationHandler notificationHandler;
    /**
     * Holds the launching intent's extras; this is null when the activity was started with no
     * extras at all.
     */
    Bundle bundle;
    Resources resources;
    /**
     * An empty or null value means no tag filter. It can become null when the activity is launched
     * with Starred but no Tag extra, because getString returns null for a missing key.
     */
    String tagFilter = "";
    /**
     * Set by initFonts on every resume; the adapter applies it to each row it builds.
     */
    Typeface font;

    /*
     * UI elements & related things
     */
    InputMethodManager inputMethod;
    /**
     * Holds whichever dialog was created most recently; each dialog method overwrites it.
     */
    AlertDialog alertDialog;
    AlertDialog.Builder builder;
    boolean showStarred;
    boolean sortDesc;
    /**
     * Expected to be Created, Changed or Title; any other value leaves filteredNotes in database
     * order.
     */
    String sortObject;

    /*
     * UI Widgets
     */
    ListView notesList;
    TextWatcher searchWatcher;
    TextView headerText;
    ImageView headerIcon;
    TextView noNotesText;
    ImageButton addNote;
    ImageButton noteTags;
    ImageButton noteStarred;
    ImageButton more;
    LinearLayout search;
    EditText searchText;
    ImageButton searchButton;
    ImageButton hideSearchButton;
    LinearLayout menuButtons;
    /**
     * Tracks whether the search bar is showing, so onKeyDown can decide what the search and back
     * keys do.
     */
    boolean searchVisible;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init, because init looks up every widget with
        // findViewById.
        setContentView(R.layout.main);

        init();

        // When there are no extras, bundle is null and the first call throws, which is caught
        // below. When only Starred is present, getString sets tagFilter to null.
        try {
            showStarred = bundle.getBoolean("Starred", false);
            tagFilter = bundle.getString("Tag");
        } catch (Exception e) {
            /*
             * If there are no extra values in bundle then showStarred
             * and tagFilter are default
             */
        }

        // Starred mode takes precedence over a tag. Both filtered modes hide the main menu buttons
        // and use the header for the mode name.
        if (showStarred) {
            headerText.setText(R.string.starred);
            menuButtons.setVisibility(View.GONE);
            headerIcon.setVisibility(View.VISIBLE);
            headerIcon.setImageResource(R.drawable.star_off);
        } else if (tagFilter != null && tagFilter.length() > 0) {
            headerText.setText(tagFilter);
            menuButtons.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fonts are read again on every resume, so a font change made in the settings screen
        // applies on return.
        initFonts();

        // The list is reloaded from the database on every resume, so notes added or edited in
        // other activities appear when the user comes back.
        updateNotesList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        notesDB.closeDB();
    }

    /*
     * Class initialization
     */
    private void init() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        bundle = this.getIntent().getExtras();

        resources = this.getResources();

        inputMethod = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        notesAdapter = new NotesAdapter(this);

        notesDB = new NotesDBHandler(this);

        notificationHandler = new NotificationHandler(this);

        headerIcon = (ImageView) findViewById(R.id.header_icon);

        search = (LinearLayout) findViewById(R.id.search);

        searchText = (EditText) findViewById(R.id.search_text);

        // afterTextChanged refilters on every edit to the search box. This includes setText("") in
        // showSearch(false), which brings back the full list.
        searchWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence text, int start,
                    int before, int count) {
            }

            public void beforeTextChanged(CharSequence text, int start,
                    int count, int after) {
            }

            public void afterTextChanged(Editable edit) {
                filterNotesList();
            }
        };

        searchText.addTextChangedListener(searchWatcher);

        searchButton = (ImageButton) findViewById(R.id.open_search);
        searchButton.setOnClickListener(this);

        hideSearchButton = (ImageButton) findViewById(R.id.hide_search);
        hideSearchButton.setOnClickListener(this);

        menuButtons = (LinearLayout) findViewById(R.id.menu_buttons);

        headerText = (TextView) findViewById(R.id.header_text);

        noNotesText = (TextView) findViewById(R.id.no_notes_text);

        addNote = (ImageButton) findViewById(R.id.add_note);
        addNote.setOnClickListener(this);

        noteTags = (ImageButton) findViewById(R.id.note_tags);
        noteTags.setOnClickListener(this);

        noteStarred = (ImageButton) findViewById(R.id.note_starred);
        noteStarred.setOnClickListener(this);

        more = (ImageButton) findViewById(R.id.more);
        more.setOnClickListener(this);

        notesList = (ListView) findViewById(R.id.notes_list);
        // The adapter reads filteredNotes directly, so the list only updates when
        // notifyDataSetChanged is called in filterNotesList.
        notesList.setAdapter(notesAdapter);

        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // position indexes filteredNotes.
                openNote(position);
            }
        });

        // Menu ids map to the actions in onContextItemSelected: 1 edit, 2 remove, 3 share, 4
        // details, 5 pin, 6 unpin. Only one of pin or unpin is added, depending on the note's
        // current Pinned state.
        notesList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = info.position;

                menu.add(0, 1, 0, resources.getString(R.string.edit));
                menu.add(0, 2, 0, resources.getString(R.string.remove));
                if (filteredNotes.get(position).Pinned)
                    menu.add(0, 6, 0, resources.getString(R.string.unpin));
                else
                    menu.add(0, 5, 0, resources.getString(R.string.pin));
                menu.add(0, 3, 0, resources.getString(R.string.share));
                menu.add(0, 4, 0, resources.getString(R.string.details));
            }
        });

        // The preference holds a field and an order separated by a space. For example, Title ASC
        // gives sortObject Title and leaves sortDesc false, while the default Changed DESC sets
        // sortDesc true.
        String[] defaultSort = preferences.getString("notesDefaultSort",
                "Changed DESC").split(" ");
        sortObject = defaultSort[0];
        if (defaultSort[1].equals("DESC"))
            sortDesc = true;
    }

    /*
     * Fonts initialization
     */
    private void initFonts() {
        try {
            // A custom font file path from the font preference is used only when
            // customFontEverywhere is on; if the file is missing, the default typeface is used.
            if (preferences.getBoolean("customFontEverywhere", false)) {
                File fontStyle = new File(preferences
                        .getString("font", ""));

                if (fontStyle.exists())
                    this.font = Typeface.createFromFile(fontStyle);
                else
                    this.font = Typeface.DEFAULT;
            } else {
                this.font = Typeface.DEFAULT;
            }

            noNotesText.setTypeface(font);

            headerText.setTypeface(font, Typeface.BOLD);
        } catch (Exception e) {
            /* Have some issues with font file - use default */
            this.font = Typeface.DEFAULT;

            noNotesText.setTypeface(font);

            headerText.setTypeface(font, Typeface.BOLD);
        }
    }

    private void updateNotesList() {
        // The same mode precedence as onCreate: the starred query first, then a tag query,
        // otherwise every note.
        if (showStarred) {
            allNotes = notesDB.getStarred();
        } else if (tagFilter != null && tagFilter.length() > 0) {
            allNotes = notesDB.getNotes(tagFilter);
        } else {
            allNotes = notesDB.getNotes();
        }

        filterNotesList();
    }

    private void filterNotesList() {
        Note note;
        int i;
        int j;
        int n;
        boolean swap;

        // filteredNotes is cleared and refilled in place rather than replaced, because the adapter
        // reads this field.
        filteredNotes.clear();

        // Matching ignores case and checks the title, the body and the text form of the tag list.
        // For example, shop matches a title of Shopping. Empty search text keeps every note.
        String tempText = searchText.getText().toString();

        for (i = 0; i < allNotes.size(); i++) {
            note = allNotes.get(i);

            if (tempText.equals(""))
                filteredNotes.add(note);
            else if (note.Title.toLowerCase().contains(
                    tempText.toLowerCase())
                    || note.Body.toLowerCase().contains(
                            tempText.toLowerCase())
                    || note.Tags.toString().toLowerCase().contains(
                            tempText.toLowerCase()))
                filteredNotes.add(note);
        }

        // Bubble sort: pass j pushes the element that belongs last down to index n-j. For example,
        // Changed DESC with times 1,3,2 goes to 3,1,2 and then 3,2,1 in pass one, and pass two
        // makes no swap. Equal keys never swap, so ties keep database order.
        n = filteredNotes.size();

        /*
         * Bubble sort depending on sortObject and sortDesc variables
         */
        for (j = 1; j < n; j++) {
            for (i = 0; i < n - j; i++) {
                swap = false;
                if (sortObject.equals("Created")) {
                    if (sortDesc == false) {
                        if (filteredNotes.get(i).Created.getTime() > filteredNotes
                                .get(i + 1).Created.getTime())
                            swap = true;
                    } else {
                        if (filteredNotes.get(i).Created.getTime() < filteredNotes
                                .get(i + 1).Created.getTime())
                            swap = true;
                    }
                } else if (sortObject.equals("Changed")) {
                    if (sortDesc == false) {
                        if (filteredNotes.get(i).Changed.getTime() > filteredNotes
                                .get(i + 1).Changed.getTime())
                            swap = true;
                    } else {
                        if (filteredNotes.get(i).Changed.getTime() < filteredNotes
                                .get(i + 1).Changed.getTime())
                            swap = true;
                    }
                } else if (sortObject.equals("Title")) {
                    if (sortDesc == false) {
                        // Titles are lowercased before compareTo, so Apple and apple compare equal
                        // and capitals do not sort ahead of lowercase letters.
                        if (filteredNotes.get(i).Title.toLowerCase()
                                .compareTo(
                                        filteredNotes.get(i + 1).Title
                                                .toLowerCase()) > 0)
                            swap = true;
                    } else {
                        if (filteredNotes.get(i).Title.toLowerCase()
                                .compareTo(
                                        filteredNotes.get(i + 1).Title
                                                .toLowerCase()) < 0)
                            swap = true;
                    }
                }

                if (swap) {
                    Collections.swap(filteredNotes, i, i + 1);
                }
            }
        }

        // Called only after sorting, so the list redraws once in its final order.
        notesAdapter.notifyDataSetChanged();

        if (filteredNotes.size() > 0) {
            noNotesText.setVisibility(View.GONE);
        } else {
            noNotesText.setVisibility(View.VISIBLE);

            // A tag view with no notes and no search text means nothing carries that tag any more.
            // The error dialog's OK button finishes the activity. Because this also runs from
            // onResume, the tag view closes when its last note is removed elsewhere.
            if (tempText.equals("")) {
                if (tagFilter != null && tagFilter.length() > 0) {
                    showErrorDialog();
                }
            }
        }
    }

    /**
     * Adapter over filteredNotes; it builds one row per note with a title, a body and a star
     * checkbox.
     */
    public class NotesAdapter extends BaseAdapter {
        Context context;

        public NotesAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return filteredNotes.size();
        }

        public Object getItem(int position) {
            return filteredNotes.get(position);
        }

        /**
         * Every id is 0; callers use positions instead.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A new row is inflated on each call, and convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout wrapper;
            TextView titleText;
            TextView bodyText;
            CheckBox starBox;

            Note note = filteredNotes.get(position);

            wrapper = (LinearLayout) inflater.inflate(
                    R.layout.list_line_notes, null);

            titleText = (TextView) wrapper.findViewById(R.id.list_line_title);
            titleText.setTypeface(font, Typeface.BOLD);
            titleText.setText(note.Title);

            bodyText = (TextView) wrapper.findViewById(R.id.list_line_body);
            bodyText.setTypeface(font);
            bodyText.setText(note.Body);

            starBox = (CheckBox) wrapper.findViewById(R.id.list_line_star);
            // The checkbox id is set to the row position, so the listener can get the
            // filteredNotes index back through getId.
            starBox.setId(position);
            // The checked state is set before the listener is attached, so showing a row does not
            // trigger a database write.
            if (note.Starred)
                starBox.setChecked(true);
            else
                starBox.setChecked(false);
            starBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // Toggling the star writes straight to the database through setNoteStarred.
                    setNoteStarred(buttonView.getId(), isChecked);
                }
            });

            return wrapper;
        }
    }

    private void openNote(int position) {
        Note note = filteredNotes.get(position);

        // The viewer gets only the note Id.
        Intent myNotebook = new Intent(this, MyNotebook.class);
        myNotebook.putExtra("Id", note.Id);
        startActivity(myNotebook);
    }

    private void editNote(int position) {
        Note note = filteredNotes.get(position);

        // Editing passes the note's Id and current fields. The add button starts the same activity
        // with no extras.
        Intent myNotebook = new Intent(this, MyNotebookEdit.class);
        myNotebook.putExtra("Id", note.Id);
        myNotebook.putExtra("Title", note.Title);
        myNotebook.putExtra("Body", note.Body);
        myNotebook.putExtra("Labels", note.Tags);
        myNotebook.putExtra("Pinned", note.Pinned);
        startActivity(myNotebook);
    }

    private void removeNote(int position) {
        // The Note is taken before updateNotesList replaces both lists, so it can still be used
        // for the notification update afterwards.
        Note note = filteredNotes.get(position);

        notesDB.removeNote(note.Id);

        updateNotesList();

        // Clearing Pinned before setNotification hands the handler an unpinned note for the
        // removed entry.
        note.Pinned = false;
        notificationHandler.setNotification(note);

        toast(getText(R.string.note_removed).toString());
    }

    private void shareNote(int position) {
        Note note = filteredNotes.get(position);

        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, note.Title);
        share.putExtra(Intent.EXTRA_TEXT, note.Body);
        startActivity(Intent.createChooser(share,
                getString(R.string.share)));
    }

    private void setNotePinned(int position, boolean pinned) {
        Note note = filteredNotes.get(position);
        // filteredNotes holds the same objects as allNotes, so indexOf finds this note even when
        // search or a tag filter makes the positions differ.
        int allNotesPosition = allNotes.indexOf(note);

        /*
         * In some cases item positions are different for allNotes and
         * filteredNotes (e.g. when search is enabled or when when we are
         * viewing all notes with specified tag)
         */
        note.Pinned = pinned;

        // The flag is changed on the object first, then saved and passed to the notification
        // handler, so both see the new state.
        notesDB.setPinned(note);

        notificationHandler.setNotification(note);

        allNotes.set(allNotesPosition, note);
        filteredNotes.set(position, note);

        if (note.Pinned) {
            toast(getText(R.string.note_pinned).toString());
        } else {
            toast(getText(R.string.note_unpinned).toString());
        }
    }

    private void setNoteStarred(int position, boolean starred) {
        // Same lookup as setNotePinned; the database write happens immediately, and the list is
        // not refiltered.
        Note note = filteredNotes.get(position);
        int allNotesPosition = allNotes.indexOf(note);

        /*
         * In some cases item positions are different for allNotes and
         * filteredNotes (e.g. when search is enabled or when when we are
         * viewing all notes with specified tag)
         */
        note.Starred = starred;

        notesDB.setStarred(note);

        allNotes.set(allNotesPosition, note);
        filteredNotes.set(position, note);
    }

    private void detailsForNote(int position) {
        Note note = filteredNotes.get(position);
        String format;
        LayoutInflater inflater;
        View layout;
        TextView text;
        TextView changedText;
        TextView createdText;
        LinearLayout tags;
        int padding;
        Button tag;
        LinearLayout wrapper;

        // kk gives a 24-hour hour; hh with aa gives a 12-hour hour with an AM/PM marker, following
        // the device setting.
        if (DateFormat.is24HourFormat(this))
            format = "dd MMMM yyyy kk:mm";
        else
            format = "dd MMMM yyyy hh:mm aa";

        inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layout = inflater.inflate(R.layout.dialog_note_details, null);

        text = (TextView) layout.findViewById(R.id.details_title);
        text.setText(note.Title);

        changedText = (TextView) layout.findViewById(R.id.details_changed);
        changedText.setText(DateFormat.format(format, note.Changed));

        createdText = (TextView) layout.findViewById(R.id.details_created);
        createdText.setText(DateFormat.format(format, note.Created));

        // The tag label and wrapper stay at their layout visibility unless the note has tags. Each
        // tag becomes a button inside a LinearLayout padded by tag_button_margin.
        if (note.Tags.size() > 0) {
            layout.findViewById(R.id.details_tags_label)
                    .setVisibility(View.VISIBLE);
            layout.findViewById(R.id.details_tags_wrapper)
                    .setVisibility(View.VISIBLE);

            tags = (LinearLayout) layout.findViewById(R.id.details_tags);

            padding = resources
                    .getDimensionPixelSize(R.dimen.tag_button_margin);

            for (int i = 0; i < note.Tags.size(); i++) {
                wrapper = new LinearLayout(this);
                wrapper.setPadding(padding, padding, padding, padding);

                tag = new Button(this);
                tag.setBackgroundResource(R.drawable.tag_button);
                tag.setText(note.Tags.get(i));

                wrapper.addView(tag);
                tags.addView(wrapper);
            }
        }

        builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog = builder.create();
        // Touching outside the dialog closes it, just as OK does.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /*
     * Shows alert dialog before removing note
     */
    private void showRemoveDialog(final int position) {
        // Only the yes button removes the note; the no button has a null listener and just
        // dismisses.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.confirm_remove)
                .setCancelable(true)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                removeNote(position);
                            }
                        }).setNegativeButton(R.string.no, null);

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void showErrorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog cannot be cancelled, so the user must press OK, which finishes this activity.
        builder.setMessage(R.string.tag_is_removed)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                finish();
                            }
                        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Showing the bar focuses the search field and asks for the soft keyboard. Hiding it clears
     * the text first, which refilters to the full list, then hides the keyboard.
     */
    private void showSearch(boolean visible) {
        if (visible) {
            search.setVisibility(View.VISIBLE);
            searchVisible = true;

            searchText.requestFocus();
            inputMethod.showSoftInput(searchText,
                    InputMethodManager.SHOW_IMPLICIT);
        } else {
            searchText.setText("");
            search.setVisibility(View.GONE);
            searchVisible = false;

            inputMethod.hideSoftInputFromWindow(
                    searchText.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem titleAsc;
        MenuItem titleDesc;
        MenuItem createdAsc;
        MenuItem createdDesc;
        MenuItem changedAsc;
        MenuItem changedDesc;

        // The sort submenu items use ids 11 to 16, which onOptionsItemSelected handles.
        SubMenu sub = menu
                .addSubMenu(0, 1, 0, R.string.sort)
                .setIcon(
                        android.R.drawable.ic_menu_sort_alphabetically);

        titleAsc = sub.add(1, 11, 0, R.string.sort_title_asc);
        titleDesc = sub.add(1, 12, 0, R.string.sort_title_desc);
        createdAsc = sub.add(1, 13, 0, R.string.sort_created_asc);
        createdDesc = sub.add(1, 14, 0, R.string.sort_created_desc);
        changedAsc = sub.add(1, 15, 0, R.string.sort_changed_asc);
        changedDesc = sub.add(1, 16, 0, R.string.sort_changed_desc);

        // The initial check mark follows the stored preference; later choices update it through
        // item.setChecked.
        String defaultSort = preferences.getString("notesDefaultSort",
                "Changed DESC");

        if (defaultSort.equals("Title ASC")) {
            titleAsc.setChecked(true);
        } else if (defaultSort.equals("Title DESC")) {
            titleDesc.setChecked(true);
        } else if (defaultSort.equals("Created ASC")) {
            createdAsc.setChecked(true);
        } else if (defaultSort.equals("Created DESC")) {
            createdDesc.setChecked(true);
        } else if (defaultSort.equals("Changed ASC")) {
            changedAsc.setChecked(true);
        } else if (defaultSort.equals("Changed DESC")) {
            changedDesc.setChecked(true);
        }

        // Makes group 1 exclusive, so checking one sort item unchecks the others.
        sub.setGroupCheckable(1, true, true);

        // Id 0 opens the preferences screen.
        menu.add(0, 0, 0, R.string.settings).setIcon(
                android.R.drawable.ic_menu_preferences);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // Sort choices only change sortObject and sortDesc for this activity and refilter without
        // reloading. The preference is not written, so the next launch starts from
        // notesDefaultSort again.
        switch (item.getItemId()) {
        case 0:
            startActivity(new Intent(this,
                    MyNotebookPreferences.class));
            break;
        case 11: /* Sort by Title ASC */
            item.setChecked(true);
            sortDesc = false;
            sortObject = "Title";
            filterNotesList();
            break;
        case 12: /* Sort by Title DESC */
            item.setChecked(true);
            sortDesc = true;
            sortObject = "Title";
            filterNotesList();
            break;
        case 13: /* Sort by Created ASC */
            item.setChecked(true);
            sortDesc = false;
            sortObject = "Created";
            filterNotesList();
            break;
        case 14: /* Sort by Created DESC */
            item.setChecked(true);
            sortDesc = true;
            sortObject = "Created";
            filterNotesList();
            break;
        case 15: /* Sort by Changed ASC */
            item.setChecked(true);
            sortDesc = false;
            sortObject = "Changed";
            filterNotesList();
            break;
        case 16: /* Sort by Changed DESC */
            item.setChecked(true);
            sortDesc = true;
            sortObject = "Changed";
            filterNotesList();
            break;
        default:
            ret = false;
            break;
        }

        return ret;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean ret = true;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem
                .getMenuInfo();
        // position indexes filteredNotes, just as in the context menu listener.
        int position = menuInfo.position;

        switch (menuItem.getItemId()) {
        case 1: /* Edit note */
            editNote(position);
            break;
        case 2: /* Remove note */
            // The confirmOnBackKey preference, which defaults to true, also decides whether
            // removal asks for confirmation.
            if (preferences
                    .getBoolean("confirmOnBackKey", true)) {
                showRemoveDialog(position);
            } else {
                removeNote(position);
            }
            break;
        case 3: /* Share note */
            shareNote(position);
            break;
        case 4: /* Show details */
            detailsForNote(position);
            break;
        case 5: /* Pin note */
            setNotePinned(position, true);
            break;
        case 6: /* Unpin note */
            setNotePinned(position, false);
            break;
        default:
            ret = false;
            break;
        }

        return ret;
    }

    public void onClick(View view) {
        // Views are compared by identity against the fields set up in init.
        if (view == addNote) {
            Intent myNotebookEdit = new Intent(this, MyNotebookEdit.class);
            startActivity(myNotebookEdit);
        } else if (view == searchButton) {
            showSearch(true);
        } else if (view == hideSearchButton) {
            showSearch(false);
        } else if (view == noteTags) {
            Intent myTags = new Intent(this, MyTags.class);
            startActivity(myTags);
        } else if (view == noteStarred) {
            // The starred view is another instance of this activity with only a Starred extra, so
            // its tagFilter ends up null.
            Intent myStarred = new Intent(this, MyNotes.class);
            myStarred.putExtra("Starred", true);
            startActivity(myStarred);
        } else if (view == more) {
            openOptionsMenu();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // The search key toggles the search bar. The back key closes the search bar if it is open
        // and otherwise finishes; all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (searchVisible)
                showSearch(false);
            else
                showSearch(true);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchVisible)
                showSearch(false);
            else
                finish();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
}

/*
 * Robolectric tests that drive the home screen's song tabs the way a user would and check what the
 * app leaves behind. setUp resets per-process state and writes three song files, and open() then
 * grants storage, runs the splash and home activities and moves to a tab. Helpers turn taps,
 * overflow-menu picks, long presses and swipes into view clicks or dispatched MotionEvents. The
 * checks read the intents the activity started, the latest dialog or toast, the media store, the
 * favourites and playlist controllers, and the list's titles. Every test calls open() before any
 * tab or gesture helper, and tearDown takes the started activity down.
 */
package com.bridelin.musicplayer;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.activity.SetRingToneActivity;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.controller.PlaylistController;
import com.bridelin.musicplayer.controller.SongsController;
import com.bridelin.musicplayer.fragments.PlaylistFragment;
import com.bridelin.musicplayer.fragments.RecentlyAddedSongsFragment;
import com.bridelin.musicplayer.fragments.SongsFragment;
import com.bridelin.musicplayer.models.PlaylistItem;
import com.bridelin.musicplayer.models.SongInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the song row menu, edit tags, multi-select share, playlist swipe-to-delete, Recently added. */
@RunWith(RobolectricTestRunner.class)
public class SongMenuJobsTest {

    /**
     * Expected start of the content URIs that shares carry for files in the Music folder; the file
     * name follows URL-encoded, so "Morning Light.mp3" appears as Morning%20Light.mp3.
     */
    private static final String PROVIDER = "content://com.bridelin.musicplayer.provider/external_files/Music/";
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    /**
     * Path of the Morning Light file as returned by Host.addSong; tests use it to check that the
     * file exists and to look up its media store row.
     */
    private String morning;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Runs before the cache clear and the song files below, which are added through Host.
        Host.install();
        // FileProvider caches its roots per process; each test here has a new external storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is reached by reflection, so access has to be opened first; get(null) then
        // reads the static map.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // These statics outlive a test in the same process, so a list or sort order left by an
        // earlier test would otherwise leak into this one.
        SongsFragment._songs = new ArrayList<>();
        SongsFragment._currentList = new ArrayList<>();
        SongsFragment.order = null;
        RecentlyAddedSongsFragment.order = null;
        // With these three songs the Recently added tab lists Blue River, Cold Snow, Morning
        // Light, and row 0 of the Songs tab is Morning Light, as the tests below assert.
        morning = Host.addSong("Music", "Morning Light", "Ana Reyes", "First Songs", 1, 100);
        Host.addSong("Music", "Blue River", "Ben Ode", "Second", 2, 300);
        Host.addSong("Music", "Cold Snow", "Cy Lane", "Third", 3, 200);
    }

    @After
    public void tearDown() {
        // Stopping unregisters the fragments from EventBus, so the next test's events reach only its own.
        if (controller != null) {
            // controller stays null when a test fails before open(); the calls follow the
            // lifecycle order pause, stop, destroy.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Storage is granted before the splash starts, and home is started from the splash activity's
     * result, so this order is needed.
     */
    private RecyclerView open(int tab) {
        Host.grantStorage();
        controller = Host.startHome(Host.startSplash().get());
        home = controller.get();
        return tab(tab);
    }

    private RecyclerView tab(int tab) {
        // Index 0 is Songs, 1 is Recently added, and any other value maps to PlaylistFragment; the
        // tests pass 5 for the playlists tab. The idle lets the page's fragment load its list
        // before it is read.
        HomeActivity.viewPager.setCurrentItem(tab);
        Host.idle(500);
        Class<? extends Fragment> type = tab == 0 ? SongsFragment.class
                : tab == 1 ? RecentlyAddedSongsFragment.class : PlaylistFragment.class;
        return Host.list(Host.fragment(home, type));
    }

    /** Opens row i's overflow popup and picks the item, as a tap on it does. */
    private static void choose(RecyclerView list, int i, int itemId) {
        // The click shows a popup menu; its content view is the ListView of menu items, whose
        // adapter items are MenuItems.
        Host.row(list, i).findViewById(R.id.overflow).performClick();
        ListView items = (ListView) shadowOf(Host.app()).getLatestPopupWindow().getContentView();
        for (int p = 0; p < items.getAdapter().getCount(); p++) {
            if (((MenuItem) items.getAdapter().getItem(p)).getItemId() == itemId) {
                // The view argument may be null here; position and id are both p. fail() below is
                // reached only when no item has the id.
                items.performItemClick(null, p, p);
                Host.idle(200);
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /** The share intent inside the chooser the app started last. */
    private Intent shared() {
        // getNextStartedActivity consumes the intent, so each call to shared() reads the next
        // activity started after the previous read. Even a single-song share is expected as
        // ACTION_SEND_MULTIPLE inside a chooser.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send;
    }

    private static List<String> streams(Intent send) {
        List<String> out = new ArrayList<>();
        // EXTRA_STREAM holds a list of Uris; they are turned into strings so they can be compared
        // with PROVIDER plus a file name.
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            out.add(uri.toString());
        }
        return out;
    }

    /** The media store's value of column for the song file at path; null when it has no row. */
    private static String stored(String path, String column) {
        // Matches the DATA column, which holds the file path; try-with-resources closes the
        // cursor, and moveToFirst is false when no row matches, which gives null.
        try (Cursor c = Host.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{column}, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static View sweetButton(int id) {
        // Used for the SweetAlert confirm and cancel buttons, which the tests look up by the
        // library's own ids.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void rowMenuSharesAndDedicatesTheSongFile() {
        RecyclerView list = open(0);

        // Share from the menu must carry the file of row 0, Morning Light.
        choose(list, 0, R.id.action_share);
        assertTrue(streams(shared()).contains(PROVIDER + "Morning%20Light.mp3"));

        choose(list, 0, R.id.action_dedicate);
        Dialog dedicate = ShadowDialog.getLatestDialog();
        ((EditText) dedicate.findViewById(R.id.edt_message)).setText("Happy birthday");
        // Submitting the dedicate dialog must start a share carrying both the song file and the
        // typed message, and must close the dialog.
        dedicate.findViewById(R.id.buttonSubmit).performClick();
        Intent send = shared();
        assertTrue(streams(send).contains(PROVIDER + "Morning%20Light.mp3"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Happy birthday"));
        assertFalse(dedicate.isShowing());
    }

    @Test
    public void rowMenuDeleteWarnsThenDeletesTheFileOnYesOnly() {
        RecyclerView list = open(0);

        choose(list, 0, R.id.action_delete);
        // Cancel leaves the file; confirm deletes it and drops its row, leaving the other two
        // titles in their existing order.
        sweetButton(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        Host.idle(1000);
        assertTrue(new File(morning).exists());

        choose(list, 0, R.id.action_delete);
        sweetButton(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Host.idle(1000);
        assertFalse(new File(morning).exists());
        assertEquals(Arrays.asList("Blue River", "Cold Snow"), Host.titles(list));
    }

    /** What the user's choice on the "Modify system settings" screen leaves behind. */
    private static void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        // The tests pass MODE_ALLOWED or MODE_ERRORED to stand for the user allowing or refusing
        // the Modify system settings screen.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), Host.app().getPackageName(), mode);
    }

    @Test
    public void rowMenuSetsTheSongAsRingtone() {
        RecyclerView list = open(0);
        choose(list, 0, R.id.action_ringtone);
        // The menu only starts SetRingToneActivity; the test builds that activity from the same
        // intent after setting the permission mode.
        Intent start = shadowOf(home).getNextStartedActivity();
        assertEquals(SetRingToneActivity.class.getName(), start.getComponent().getClassName());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        SetRingToneActivity ring = Robolectric.buildActivity(SetRingToneActivity.class, start).setup().get();

        // The default ringtone URI must resolve to a media store row titled Morning Light; the
        // activity also shows a toast and finishes.
        Uri tone = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE);
        try (Cursor c = Host.app().getContentResolver().query(tone, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Morning Light", c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        }
        assertEquals("Morning Light set as ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(ring.isFinishing());
    }

    @Test
    public void ringtoneWithoutWriteSettingsAsksForThatPermission() {
        RecyclerView list = open(0);
        choose(list, 0, R.id.action_ringtone);
        Intent start = shadowOf(home).getNextStartedActivity();
        // MODE_ERRORED makes the activity send the user to the write-settings screen, and no
        // default ringtone is set.
        writeSettings(AppOpsManager.MODE_ERRORED);

        SetRingToneActivity ring = Robolectric.buildActivity(SetRingToneActivity.class, start).setup().get();

        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(ring).getNextStartedActivity().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE));
    }

    /** Adds row i's song to the favourites and to a new playlist through its menu; returns the playlist id. */
    private static String intoFavouritesAndNewPlaylist(RecyclerView list, int i, String playlist) {
        // The item with id action_play_next shows a list dialog whose first entry opens a name
        // dialog, and its positive button creates the playlist.
        choose(list, i, R.id.action_add_favourite);
        choose(list, i, R.id.action_play_next);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.editTextDialogUserInput)).setText(playlist);
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(200);
        // The id is found by a linear scan of all playlists by name; with duplicate names the
        // first match wins, and an AssertionError is thrown when none matches.
        for (PlaylistItem item : new PlaylistController().selectAllPlaylists(Host.app())) {
            if (item.getPlaylistName().equals(playlist)) {
                return item.getId();
            }
        }
        throw new AssertionError("no playlist " + playlist);
    }

    /** Fills the edit-tag dialog the menu opened and saves. */
    private void saveTags(String title, String artist, String album) {
        // The edit-tag dialog is a fragment tagged "dialog"; all three fields are set before save,
        // and the idle lets the write finish.
        View dialog = home.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        ((EditText) dialog.findViewById(R.id.edtrack_name)).setText(title);
        ((EditText) dialog.findViewById(R.id.edartist_name)).setText(artist);
        ((EditText) dialog.findViewById(R.id.edalbum_name)).setText(album);
        dialog.findViewById(R.id.btnsave).performClick();
        Host.idle(500);
    }

    /**
     * The favourite and playlist checks read item 0, so they hold only while the edited song is
     * the first favourite and the playlist's first item.
     */
    private void assertRetagged(String playlist) {
        assertEquals("Evening Light", stored(morning, MediaStore.Audio.Media.TITLE));
        assertEquals("Ana Cruz", stored(morning, MediaStore.Audio.Media.ARTIST));
        assertEquals("Later Songs", stored(morning, MediaStore.Audio.Media.ALBUM));
        SongInfo fav = new SongsController().selectAllFavItems(Host.app()).get(0);
        assertEquals(Arrays.asList("Evening Light", "Ana Cruz", "Later Songs"),
                Arrays.asList(fav.getSongname(), fav.getArtistname(), fav.getAlbumname()));
        SongInfo listed = new PlaylistController().selectAllPlaylistsItems(Host.app(), playlist).get(0);
        assertEquals(Arrays.asList("Evening Light", "Ana Cruz", "Later Songs"),
                Arrays.asList(listed.getSongname(), listed.getArtistname(), listed.getAlbumname()));
    }

    @Test
    public void editTagsFromTheSongsTab() {
        RecyclerView list = open(0);
        // The song goes into favourites and a playlist first, so the retag can be seen spreading
        // to both stored copies.
        String road = intoFavouritesAndNewPlaylist(list, 0, "Road");

        choose(list, 0, R.id.action_edittag);
        saveTags("Evening Light", "Ana Cruz", "Later Songs");

        assertRetagged(road);
        assertTrue(Host.titles(Host.list(Host.fragment(home, SongsFragment.class))).contains("Evening Light"));
        assertEquals("Details changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editTagsFromTheRecentlyAddedTab() {
        RecyclerView list = open(1);
        // Morning Light is row 2 on this tab, so the same song is edited as in the Songs tab test.
        assertEquals("Morning Light", Host.titles(list).get(2));
        String road = intoFavouritesAndNewPlaylist(list, 2, "Road");

        choose(list, 2, R.id.action_edittag);
        saveTags("Evening Light", "Ana Cruz", "Later Songs");

        assertRetagged(road);
        assertEquals(Arrays.asList("Blue River", "Cold Snow", "Evening Light"),
                Host.titles(Host.list(Host.fragment(home, RecentlyAddedSongsFragment.class))));
        // The Songs tab reloads when it is shown again, each song once.
        List<String> songs = Host.titles(tab(0));
        // Sorted because only the set of titles matters here, not the tab's order; it checks each
        // song appears once after the reload.
        Collections.sort(songs);
        assertEquals(Arrays.asList("Blue River", "Cold Snow", "Evening Light"), songs);
    }

    @Test
    public void recentlyAddedListsNewestFirstWithItsOwnSearch() {
        RecyclerView list = open(1);
        assertEquals(Arrays.asList("Blue River", "Cold Snow", "Morning Light"), Host.titles(list));

        // The search menu item shows this tab's own search bar. "SNOW" matching "Cold Snow" shows
        // the filter ignores case, and clearing the text brings back the full list.
        shadowOf(home).clickMenuItem(R.id.action_search);
        View tab = Host.fragment(home, RecentlyAddedSongsFragment.class).getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layoutSearch).getVisibility());
        EditText search = tab.findViewById(R.id.edSearch);
        search.setText("SNOW");
        assertEquals(Arrays.asList("Cold Snow"), Host.titles(list));
        search.setText("");
        assertEquals(Arrays.asList("Blue River", "Cold Snow", "Morning Light"), Host.titles(list));
    }

    @Test
    public void recentlyAddedSortsItsNewestSongsByTitle() {
        RecyclerView list = open(1);

        // The idle of 1100 ms lets the sort and its progress dialog finish before the list and
        // pDialog are checked. Descending by title gives Morning, Cold, Blue.
        shadowOf(home).clickMenuItem(R.id.action_desc);
        Host.idle(1100);
        assertEquals(Arrays.asList("Morning Light", "Cold Snow", "Blue River"), Host.titles(list));
        assertFalse(MyUtils.pDialog.isShowing());

        shadowOf(home).clickMenuItem(R.id.action_asc);
        Host.idle(1100);
        assertEquals(Arrays.asList("Blue River", "Cold Snow", "Morning Light"), Host.titles(list));
    }

    @Test
    public void recentlyAddedWithNoSongsClearsItsSearchAndSorts() {
        // Every file in the Music folder is deleted before the app starts, so the tab loads empty.
        for (File song : new File(morning).getParentFile().listFiles()) {
            song.delete();
        }
        open(1);
        View tab = Host.fragment(home, RecentlyAddedSongsFragment.class).getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvNoText).getVisibility());

        shadowOf(home).clickMenuItem(R.id.action_search);
        EditText search = tab.findViewById(R.id.edSearch);
        // Search and sort on the empty list must leave the no-songs text shown and the progress
        // dialog closed.
        search.setText("snow");
        search.setText("");
        shadowOf(home).clickMenuItem(R.id.action_asc);
        Host.idle(1100);

        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvNoText).getVisibility());
        assertFalse(MyUtils.pDialog.isShowing());
    }

    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the meta state is 0; the event is
        // recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void longPressSelectsARowAndTheActionModeSharesIt() {
        RecyclerView list = open(0);
        View row = list.getChildAt(0);
        // The touch lands 40 px into the row at its vertical middle, inside the row's bounds.
        float x = row.getLeft() + 40, y = (row.getTop() + row.getBottom()) / 2f;

        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Idling past the system long-press timeout, by 100 ms, before lifting turns the touch
        // into a long press.
        Host.idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(list, MotionEvent.ACTION_UP, x, y);
        Host.idle(500);

        View bar = home.findViewById(R.id.action_mode_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("1 selected", ((TextView) bar.findViewById(R.id.action_bar_title)).getText().toString());
        // While the action mode is open the home title text is expected to be empty.
        assertTrue(HomeActivity.tvTitle.getText().toString().isEmpty());

        bar.findViewById(R.id.action_share).performClick();
        List<String> streams = streams(shared());
        // The share must hold two streams, one of them the selected Morning Light; the action mode
        // bar is hidden afterwards.
        assertEquals(2, streams.size());
        assertTrue(streams.contains(PROVIDER + "Morning%20Light.mp3"));
        Host.idle(500);
        assertFalse(bar.isShown());
    }

    private static void longPress(RecyclerView list, View row) {
        float x = row.getLeft() + 40, y = (row.getTop() + row.getBottom()) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        Host.idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(list, MotionEvent.ACTION_UP, x, y);
        Host.idle(500);
    }

    /** A long press on the first row shown, then the action mode's share: that song alone. */
    private void longPressSharesOnlyColdSnow(RecyclerView list) {
        // Callers filter the list first so that its first shown row is Cold Snow.
        longPress(list, list.getChildAt(0));
        View bar = home.findViewById(R.id.action_mode_bar);
        assertEquals("1 selected", ((TextView) bar.findViewById(R.id.action_bar_title)).getText().toString());
        bar.findViewById(R.id.action_share).performClick();

        List<String> streams = streams(shared());
        assertEquals(2, streams.size());
        assertTrue(streams.contains(PROVIDER + "Cold%20Snow.mp3"));
    }

    @Test
    public void longPressOnARecentlyAddedSearchResultSharesThatSong() {
        RecyclerView list = open(1);
        shadowOf(home).clickMenuItem(R.id.action_search);
        ((EditText) Host.fragment(home, RecentlyAddedSongsFragment.class).getView().findViewById(R.id.edSearch)).setText("snow");
        Host.idle(100);
        assertEquals(Arrays.asList("Cold Snow"), Host.titles(list));

        longPressSharesOnlyColdSnow(list);
    }

    @Test
    public void longPressOnASongsSearchResultAfterPlayingItSharesThatSong() {
        RecyclerView list = open(0);
        shadowOf(home).clickMenuItem(R.id.action_search);
        ((EditText) Host.fragment(home, SongsFragment.class).getView().findViewById(R.id.edSearch)).setText("snow");
        Host.idle(100);
        // A plain tap plays Cold Snow first; the long press after it must still select and share
        // that same song.
        tap(list, list.getChildAt(0), list.getChildAt(0).getLeft() + 40);
        assertEquals("Cold Snow", HomeActivity.tvTitle.getText().toString());

        longPressSharesOnlyColdSnow(list);
    }

    @Test
    public void aTapThroughTheListStillPlaysTheRow() {
        RecyclerView list = open(0);
        View row = list.getChildAt(1);

        // Down and up with no idle between them make a tap, not a long press, so row 1, Blue
        // River, starts playing.
        touch(list, MotionEvent.ACTION_DOWN, row.getLeft() + 40, (row.getTop() + row.getBottom()) / 2f);
        touch(list, MotionEvent.ACTION_UP, row.getLeft() + 40, (row.getTop() + row.getBottom()) / 2f);
        Host.idle(500);

        assertEquals("Blue River", HomeActivity.tvTitle.getText().toString());
    }

    @Test
    public void emptyTitleIsRefusedAndNothingIsWritten() {
        RecyclerView list = open(0);
        choose(list, 0, R.id.action_edittag);

        // A title of only spaces counts as empty: a toast is shown, the media store keeps the old
        // tags and the dialog stays open.
        saveTags("  ", "Ana Cruz", "Later Songs");

        assertEquals("Please fill title", ShadowToast.getTextOfLatestToast());
        assertEquals("Morning Light", stored(morning, MediaStore.Audio.Media.TITLE));
        assertEquals("Ana Reyes", stored(morning, MediaStore.Audio.Media.ARTIST));
        assertTrue(((android.support.v4.app.DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());
    }

    private static void swipeLeft(RecyclerView list, View row, float distance) {
        // The drag starts 5 px inside the row's right edge and moves left in 10 equal steps; for a
        // distance of 100 the x positions are from-10, from-20, up to from-100.
        float y = (row.getTop() + row.getBottom()) / 2f, from = row.getRight() - 5;
        touch(list, MotionEvent.ACTION_DOWN, from, y);
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, from - distance * step / 10, y);
        }
        // A draw pass runs the list's item decorations, including the one that draws the swipe
        // button, before the finger lifts.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(list, MotionEvent.ACTION_UP, from - distance, y);
        // The idle lets the row settle after the swipe before the next tap.
        Host.idle(1000);
    }

    private static void tap(RecyclerView list, View row, float x) {
        // Down and up at the row's middle with no idle between them form a single tap at x.
        float y = (row.getTop() + row.getBottom()) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        Host.idle(500);
    }

    private static List<String> playlists() {
        List<String> names = new ArrayList<>();
        // Names come in the order selectAllPlaylists returns.
        for (PlaylistItem item : new PlaylistController().selectAllPlaylists(Host.app())) {
            names.add(item.getPlaylistName());
        }
        return names;
    }

    @Test
    public void swipingAPlaylistRevealsDeleteWhichWarnsThenRemovesIt() {
        RecyclerView songs = open(0);
        String road = intoFavouritesAndNewPlaylist(songs, 0, "Road");
        intoFavouritesAndNewPlaylist(songs, 1, "Home");
        // Road is created first and is expected as the first row of the playlists tab.
        RecyclerView list = tab(5);
        View row = list.getChildAt(0);
        assertEquals("Road", ((TextView) row.findViewById(R.id.tvPlaylistname)).getText().toString());

        swipeLeft(list, row, row.getWidth() - 10);
        // After a near full-width swipe, a tap at the row's middle is expected to hit the revealed
        // delete and open the SweetAlert warning.
        tap(list, row, row.getWidth() / 2f);
        sweetButton(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Host.idle(1000);

        assertEquals(Arrays.asList("Home"), playlists());
        // Deleting the playlist also removes its items, so the lookup by its id gives null.
        assertNull(new PlaylistController().selectAllPlaylistsItems(Host.app(), road));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aPlaylistsTabLoadedAgainKeepsOneSwipeHelper() {
        intoFavouritesAndNewPlaylist(open(0), 0, "Road");
        // Showing the playlists tab, leaving and showing it again loads it twice; the helper must
        // not be attached twice.
        tab(5);
        intoFavouritesAndNewPlaylist(tab(0), 1, "Home");
        RecyclerView list = tab(5);
        assertEquals(2, list.getAdapter().getItemCount());
        // The swipe helper and the decoration that draws its button.
        assertEquals(2, list.getItemDecorationCount());
    }

    @Test
    public void aShortSwipeOrNoKeepsThePlaylist() {
        RecyclerView songs = open(0);
        intoFavouritesAndNewPlaylist(songs, 0, "Road");
        RecyclerView list = tab(5);
        View row = list.getChildAt(0);

        // A 100 px swipe does not reveal delete, so the tap opens no warning. The earlier dialogs
        // were plain AlertDialogs, so they do not pass the instanceof check.
        swipeLeft(list, row, 100);
        tap(list, row, row.getWidth() / 2f);
        assertFalse(ShadowDialog.getLatestDialog() instanceof cn.pedant.SweetAlert.SweetAlertDialog);

        swipeLeft(list, row, row.getWidth() - 10);
        tap(list, row, row.getWidth() / 2f);
        // Cancel on the warning must keep the playlist both in storage and in the adapter.
        sweetButton(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        Host.idle(1000);

        assertEquals(Arrays.asList("Road"), playlists());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}

/*
 * Runs the app's data jobs end to end under Robolectric, doing each step through the views a user
 * would touch: row overflow popups, dialog lists, confirm buttons and the tabs of
 * HomeActivity.viewPager. Before each test, setUp clears the static song lists and change flags
 * and adds three songs in Music, Music/Live and Podcasts. The helpers find rows by their shown
 * text, click them, then idle the main looper so that posted work and reloads finish before the
 * next assert. The idle times are how long each step is given to complete.
 */
package com.bridelin.musicplayer;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.controller.SongsController;
import com.bridelin.musicplayer.fragments.FavouriteFragment;
import com.bridelin.musicplayer.fragments.PlaylistFragment;
import com.bridelin.musicplayer.fragments.PlaylistSongsFragment;
import com.bridelin.musicplayer.fragments.SongsFolderFragment;
import com.bridelin.musicplayer.fragments.SongsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3's jobs through the running app: playlists, favourites, folders, blocking, sort order. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /**
     * Page positions passed to HomeActivity.viewPager.setCurrentItem; they must match the order of
     * the home screen's tabs.
     */
    private static final int SONGS = 0, FOLDERS = 4, PLAYLISTS = 5, FAVOURITES = 6;

    @Before
    public void setUp() {
        Host.install();
        // These lists and flags are static, so without this reset a test would see songs and
        // change flags left by the test before it.
        SongsFragment._songs = SongsFragment._currentList = new ArrayList<>();
        HomeActivity.playlistchanged = HomeActivity.favDataChanged = HomeActivity.datachanged = false;
        Host.addSong("Music", "Morning Light", "Ana Reyes", "First Songs", 1, 100);
        Host.addSong("Music/Live", "Blue Hour", "Ben Ode", "Live Set", 2, 200);
        Host.addSong("Podcasts", "Zeta Talk", "Cy Moss", "Talks", 3, 300);
    }

    @Test
    public void songGoesIntoANewPlaylistThenASecondIntoThatExistingOneAndOneLeavesIt() {
        HomeActivity home = Host.launch();

        // The name is typed with a trailing space, and the next assert expects "Road Trip", so the
        // stored name must be trimmed.
        newPlaylist(home, "Morning Light", "Road Trip ");

        assertEquals(Arrays.asList("Road Trip"), playlistNames(home));
        assertEquals(Arrays.asList("Morning Light"), openPlaylist(home, 0));

        home.onBackPressed();
        Host.idle(100);
        HomeActivity.viewPager.setCurrentItem(SONGS);
        Host.idle(100);
        // The row-menu item with id action_play_next opens the playlist chooser. This time the
        // existing playlist is picked instead of "Create New Playlist", and the playlist count
        // staying at one shows no duplicate was made.
        rowMenu(songsList(home), "Zeta Talk", R.id.action_play_next);
        chooseInLatestList("Road Trip");

        assertEquals(Arrays.asList("Road Trip"), playlistNames(home));
        assertEquals(Arrays.asList("Morning Light", "Zeta Talk"), openPlaylist(home, 0));

        RecyclerView opened = home.getSupportFragmentManager().findFragmentById(R.id.frameLayout).getView()
                .findViewById(R.id.recyclerAlSongs);
        // Removing a song from the open playlist asks for confirmation in a SweetAlertDialog. The
        // open list must update at once, and reopening after going back shows the removal was
        // stored.
        rowMenu(opened, "Morning Light", R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Host.idle(1000);
        assertEquals(Arrays.asList("Zeta Talk"), Host.titles(opened));
        home.onBackPressed();
        Host.idle(100);
        assertEquals(Arrays.asList("Zeta Talk"), openPlaylist(home, 0));
    }

    @Test
    public void thePlayButtonOfAPlaylistEmptiedWhileOpenPlaysNothing() {
        // Cleared before launch, so a player that exists at the end could only have been made by
        // the play button.
        HomeActivity.mediaPlayer = null;
        HomeActivity home = Host.launch();
        newPlaylist(home, "Morning Light", "Road");
        // The playlist is found by its name rather than its position, so the test does not depend
        // on where "Road" is listed.
        assertEquals(Arrays.asList("Morning Light"), openPlaylist(home, playlistNames(home).indexOf("Road")));

        View page = home.getSupportFragmentManager().findFragmentById(R.id.frameLayout).getView();
        rowMenu(page.findViewById(R.id.recyclerAlSongs), "Morning Light", R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Host.idle(1000);
        // The play button is pressed after the playlist's only song was removed, and the assert
        // below needs it to start no player.
        page.findViewById(R.id.fab).performClick();
        Host.idle(200);
        assertNull(HomeActivity.mediaPlayer);
    }

    @Test
    public void favouriteIsListedInItsTabAndLeavesWhenRemoved() {
        HomeActivity home = Host.launch();

        rowMenu(songsList(home), "Blue Hour", R.id.action_add_favourite);
        // The toast text is matched exactly.
        assertEquals("Song added to Favourite", ShadowToast.getTextOfLatestToast());
        HomeActivity.viewPager.setCurrentItem(FAVOURITES);
        Host.idle(100);
        RecyclerView favourites = Host.list(Host.fragment(home, FavouriteFragment.class));
        assertEquals(Arrays.asList("Blue Hour"), Host.titles(favourites));

        rowMenu(favourites, "Blue Hour", R.id.action_delete);
        SweetAlertDialog warning = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        warning.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Host.idle(1000);

        assertEquals(new ArrayList<String>(), Host.titles(favourites));
        // Once the last favourite is removed the stored table is empty, and selectAllFavItems must
        // then give null rather than an empty list.
        assertNull(new SongsController().selectAllFavItems(home));
    }

    @Test
    public void foldersTabListsTheSongFoldersAndOpensOne() {
        HomeActivity home = Host.launch();
        HomeActivity.viewPager.setCurrentItem(FOLDERS);
        Host.idle(100);
        RecyclerView folders = Host.list(Host.fragment(home, SongsFolderFragment.class));

        // The tab starts at the top of the file system, so the storage path is tapped one segment
        // at a time before the song folders show.
        openStorageRoot(folders);
        // Music/Live sits under Music, so only the two top-level song folders are listed here;
        // they are sorted because listing order is not what is checked.
        assertEquals(Arrays.asList("Music", "Podcasts"), sorted(folderNames(folders)));

        openFolder(folders, "Music");
        // Opening Music lists its one subfolder, Live.
        assertEquals(Arrays.asList("Live"), folderNames(folders));
    }

    @Test
    public void comingBackToTheFoldersTabStartsTheTrailAgain() {
        Host.grantStorage();
        // Starts through the splash screen with storage granted, so the real launch path builds
        // the home screen, and keeps the controller so the activity can be paused and resumed.
        ActivityController<HomeActivity> controller = Host.startHome(Host.startSplash().get());
        HomeActivity.viewPager.setCurrentItem(FOLDERS);
        Host.idle(100);
        SongsFolderFragment tab = Host.fragment(controller.get(), SongsFolderFragment.class);
        RecyclerView folders = Host.list(tab);
        openStorageRoot(folders);

        // After pause and resume, tapping the storage path from the top again must work, so the
        // folder trail has to restart at the top level rather than stay at the storage root.
        controller.pause().resume();
        openStorageRoot(folders);
        RecyclerView trail = tab.getView().findViewById(R.id.recyclerViewFolder);
        // The trail holds one entry per tapped path segment; a path such as /a/b/c gives 3.
        assertEquals(Environment.getExternalStorageDirectory().getPath().substring(1).split("/").length,
                trail.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Music", "Podcasts"), sorted(folderNames(folders)));
    }

    @Test
    public void blockedFolderLeavesTheSongsListAndUnblockingBringsItBack() {
        HomeActivity home = Host.launch();
        HomeActivity.viewPager.setCurrentItem(FOLDERS);
        Host.idle(100);
        RecyclerView folders = Host.list(Host.fragment(home, SongsFolderFragment.class));
        openStorageRoot(folders);

        toggleBlock(folders, "Music");
        // Blue Hour lives in Music/Live, so blocking Music must also drop the songs of its
        // subfolders, leaving only Zeta Talk.
        assertEquals(Arrays.asList("Zeta Talk"), Host.titles(songsList(home)));

        HomeActivity.viewPager.setCurrentItem(FOLDERS);
        Host.idle(100);
        // The same lock icon unblocks a blocked folder, and all three songs must come back.
        toggleBlock(folders, "Music");
        assertEquals(Arrays.asList("Blue Hour", "Morning Light", "Zeta Talk"), sorted(Host.titles(songsList(home))));
    }

    @Test
    public void sortOrderChosenInSongsTabSurvivesARestart() {
        HomeActivity home = Host.launch();
        // Descending title order is Zeta Talk, Morning Light, Blue Hour.
        shadowOf(home).clickMenuItem(R.id.action_desc);
        Host.idle(1500);
        assertEquals(Arrays.asList("Zeta Talk", "Morning Light", "Blue Hour"), Host.titles(songsList(home)));

        // A fresh launch must read the stored order back rather than fall back to a default order.
        HomeActivity again = Host.launch();
        assertEquals(Arrays.asList("Zeta Talk", "Morning Light", "Blue Hour"), Host.titles(songsList(again)));

        shadowOf(again).clickMenuItem(R.id.action_asc);
        Host.idle(1500);
        // Checked on yet another launch, so the switch back to ascending must be stored as well.
        assertEquals(Arrays.asList("Blue Hour", "Morning Light", "Zeta Talk"), Host.titles(songsList(Host.launch())));
    }

    @Test
    public void pullToRefreshListsASongAddedSinceTheLaunch() throws Exception {
        HomeActivity home = Host.launch();
        // The song is added after launch, so only a refresh can bring it into the list.
        Host.addSong("Music", "Amber Sky", "Ana Reyes", "First Songs", 1, 400);

        SwipeRefreshLayout pull = Host.fragment(home, SongsFragment.class).getView().findViewById(R.id.swiperefresh);
        // The layout's own drag detection ends by calling the listener the app set.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The field is private, so reflection opens it; if the support library names it
        // differently, getDeclaredField throws NoSuchFieldException and the test fails before any
        // assert.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        Host.idle(1500);

        assertEquals(Arrays.asList("Amber Sky", "Blue Hour", "Morning Light", "Zeta Talk"), sorted(Host.titles(songsList(home))));
        // The refresh must also stop the spinner once its reload is done.
        assertFalse(pull.isRefreshing());
    }

    // ---- helpers: the user's taps, done through the app's own views ----

    private static RecyclerView songsList(HomeActivity home) {
        return Host.list(Host.fragment(home, SongsFragment.class));
    }

    /** Opens the overflow popup of the laid-out row showing that title and picks the item. */
    private static void rowMenu(RecyclerView list, String title, int itemId) {
        // Only rows that are laid out are searched, and if two of them show the same title the
        // last one wins.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(R.id.tvSongName)).getText().toString())) {
                row = child;
            }
        }
        assertNotNull("no row " + title, row);
        row.findViewById(R.id.overflow).performClick();
        // The overflow click shows a popup whose content is cast to a ListView of MenuItem
        // entries; items are matched by id, not by title.
        ListView menu = (ListView) shadowOf(Host.app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                Host.idle(100);
                return;
            }
        }
        // Reached when the popup has no item with that id.
        throw new AssertionError("no menu item " + itemId);
    }

    /** The song's row menu, "Create New Playlist", the name typed, OK. */
    private static void newPlaylist(HomeActivity home, String title, String name) {
        rowMenu(songsList(home), title, R.id.action_play_next);
        chooseInLatestList("Create New Playlist");
        // After "Create New Playlist" is picked, the latest dialog is the name prompt holding
        // editTextDialogUserInput.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    /** Picks the entry with that text in the list of the latest dialog. */
    private static void chooseInLatestList(String text) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by toString(), so each adapter item's text must equal the text
            // the dialog shows.
            if (text.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                Host.idle(100);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private static List<String> playlistNames(HomeActivity home) {
        HomeActivity.viewPager.setCurrentItem(PLAYLISTS);
        Host.idle(100);
        RecyclerView list = Host.list(Host.fragment(home, PlaylistFragment.class));
        List<String> names = new ArrayList<>();
        // The adapter is checked for null on every pass because the tab may have none set; the
        // list of names is then empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) Host.row(list, i).findViewById(R.id.tvPlaylistname)).getText().toString());
        }
        return names;
    }

    /** Taps playlist row i in the Playlists tab; the songs PlaylistSongsFragment then shows. */
    private static List<String> openPlaylist(HomeActivity home, int i) {
        Host.row(Host.list(Host.fragment(home, PlaylistFragment.class)), i).performClick();
        Host.idle(200);
        // The opened playlist replaces the frameLayout content, and this cast fails if the tap
        // opened anything else.
        PlaylistSongsFragment opened = (PlaylistSongsFragment) home.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        return Host.titles((RecyclerView) opened.getView().findViewById(R.id.recyclerAlSongs));
    }

    private static List<String> folderNames(RecyclerView folders) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < folders.getAdapter().getItemCount(); i++) {
            names.add(((TextView) Host.row(folders, i).findViewById(R.id.tvFolderName)).getText().toString());
        }
        return names;
    }

    private static View folderRow(RecyclerView folders, String name) {
        int at = folderNames(folders).indexOf(name);
        // The failure message lists the names shown, which tells a missing folder apart from a
        // wrong level of the trail.
        assertTrue("no folder " + name + " in " + folderNames(folders), at >= 0);
        return Host.row(folders, at);
    }

    private static void openFolder(RecyclerView folders, String name) {
        folderRow(folders, name).performClick();
        Host.idle(100);
    }

    /** Taps down from the top level to the external storage folder, as the user would. */
    private static void openStorageRoot(RecyclerView folders) {
        // substring(1) drops the leading slash so that split yields no empty first part; "/a/b"
        // gives "a" and "b".
        for (String part : Environment.getExternalStorageDirectory().getPath().substring(1).split("/")) {
            openFolder(folders, part);
        }
    }

    /** The folder row's lock icon, "Yes" in the dialog, then back to the Songs tab (it reloads). */
    private static void toggleBlock(RecyclerView folders, String name) {
        // The row's overflow view is the lock icon, and the positive button of the dialog it opens
        // is "Yes".
        folderRow(folders, name).findViewById(R.id.overflow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        HomeActivity.viewPager.setCurrentItem(SONGS);
        // 1500 ms gives the Songs tab's reload time to finish before callers read its titles.
        Host.idle(1500);
    }

    private static List<String> sorted(List<String> names) {
        // Sorts a copy so that the caller's list keeps its order.
        List<String> copy = new ArrayList<>(names);
        Collections.sort(copy);
        return copy;
    }
}

/*
 * Robolectric tests of playback: tapping rows in the Songs, album and artist lists, the sheet's
 * and the notification's controls, dragging and resetting in the current-queue dialog, the
 * favourite heart, and the stored song after a restart. Robolectric only records started services,
 * so deliverToService passes every queued intent to a single NotificationService built on first
 * use. Because of that, play, tap and press each click, then deliver, then idle. The fields carry
 * state between these helpers: the three song paths, the service controller, a rising startId and
 * the current home. setUp clears the statics HomeActivity and SongsFragment share, then scans
 * three songs. Dawn and noon share album id 1, and dawn and dusk share an artist.
 */
package com.bridelin.musicplayer;

import android.app.Notification;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.controller.SongsController;
import com.bridelin.musicplayer.fragments.AlbumListFragment;
import com.bridelin.musicplayer.fragments.FavouriteFragment;
import com.bridelin.musicplayer.fragments.ShowAlbumFragment;
import com.bridelin.musicplayer.fragments.ShowArtistFragment;
import com.bridelin.musicplayer.fragments.SongsFragment;
import com.bridelin.musicplayer.services.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player jobs: tap to play, the sheet's and the notification's controls, the queue, albums, artists, the heart. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * Absolute file paths of the three songs, which list by title in this order.
     */
    private String dawn;
    private String noon;
    private String dusk;
    /** NotificationService as Android keeps it: one instance, created at its first start. */
    private ServiceController<NotificationService> service;
    /**
     * Increases with each delivered intent, like the start ids Android gives onStartCommand.
     */
    private int startId;
    /**
     * The activity the control helpers click on. restart replaces it.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        Host.install();
        HomeActivity.mediaPlayer = null;
        // Resets the play index, the shuffle list and the favourites flag, so no earlier test's
        // state leaks in.
        HomeActivity.newIndex = 0;
        HomeActivity._shufflesongs = new ArrayList<>();
        HomeActivity.favDataChanged = false;
        SongsFragment._currentList = new ArrayList<>();
        SongsFragment._songs = SongsFragment._currentList;
        SongsFragment._allsongs = null;
        dawn = Host.addSong("Music", "Alpha Dawn", "Ana Reyes", "First Songs", 1, 100);
        noon = Host.addSong("Music", "Bright Noon", "Ben Cole", "First Songs", 1, 200);
        // Dusk is alone in "Second Songs" (album id 2), which the album-deletion test relies on.
        dusk = Host.addSong("Music", "Calm Dusk", "Ana Reyes", "Second Songs", 2, 300);
    }

    @Test
    public void tappingASongPlaysItAndTheSheetShowsIt() {
        home = Host.launch();
        RecyclerView songs = Host.list(Host.fragment(home, SongsFragment.class));
        // The Songs tab lists the three titles alphabetically.
        assertEquals(Arrays.asList("Alpha Dawn", "Bright Noon", "Calm Dusk"), Host.titles(songs));

        Host.row(songs, 1).performClick();
        Host.idle(200);

        assertPlaying(noon);
        // The sheet shows title, artist and the next title. After "Bright Noon" (index 1) comes
        // "Calm Dusk".
        assertSheet("Bright Noon", "Ben Cole", "Calm Dusk");
        // Playing starts NotificationService with the startforeground action.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.bridelin.musicplayer.action.startforeground", started.getAction());
    }

    @Test
    public void theSheetsPlayNextAndPreviousDriveThePlayer() {
        play(home = Host.launch(), 0);

        // imgPlay toggles: the first tap pauses, the second resumes the same song.
        tap(R.id.imgPlay);
        assertFalse(HomeActivity.mediaPlayer.isPlaying());
        tap(R.id.imgPlay);
        assertPlaying(dawn);

        tap(R.id.imgNext);
        assertPlaying(noon);
        assertSheet("Bright Noon", "Ben Cole", "Calm Dusk");

        tap(R.id.imgPrev);
        assertPlaying(dawn);
        assertSheet("Alpha Dawn", "Ana Reyes", "Bright Noon");
    }

    @Test
    public void theNotificationsButtonsDriveThePlayer() throws Exception {
        play(home = Host.launch(), 0);

        // press checks each button's action first: 0 is prev, 1 is play, 2 is next.
        press(1, "com.bridelin.musicplayer.action.play");
        assertFalse(HomeActivity.mediaPlayer.isPlaying());
        press(1, "com.bridelin.musicplayer.action.play");
        assertPlaying(dawn);

        press(2, "com.bridelin.musicplayer.action.next");
        assertPlaying(noon);
        assertSheet("Bright Noon", "Ben Cole", "Calm Dusk");

        press(0, "com.bridelin.musicplayer.action.prev");
        assertPlaying(dawn);
        assertSheet("Alpha Dawn", "Ana Reyes", "Bright Noon");
    }

    @Test
    public void theQueuesReorderedHeadPlaysNext() throws Exception {
        play(home = Host.launch(), 0);

        home.findViewById(R.id.imgQueue).performClick();
        Host.idle(100);
        DialogFragment queue = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("CurrentPlayingListDialog");
        RecyclerView rows = queue.getView().findViewById(R.id.recyclerView);
        // Without a measured, laid-out size the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // What ItemTouchHelper calls while the user drags the third row to the top.
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field(queue, "simpleCallbackItemTouchHelper");
        // Moving row 2 onto row 0 makes "Calm Dusk" the queue's head and the sheet's next song.
        drag.onMove(rows, rows.findViewHolderForAdapterPosition(2), rows.findViewHolderForAdapterPosition(0));

        assertEquals("Calm Dusk", HomeActivity.tvnext_songName.getText().toString());
        List<String> reordered = Host.titles(rows);
        assertEquals("Calm Dusk", reordered.get(0));
        // Reset changes the dialog's order, so its first row becomes the row that was second after
        // the drag.
        queue.getView().findViewById(R.id.btnReset).performClick();
        assertEquals(reordered.get(1), Host.titles(rows).get(0));
        // The drag helper is attached as an item decoration, so after the reset the list must have
        // exactly one, not a second.
        assertEquals("one drag helper after the reset", 1, rows.getItemDecorationCount());
        // After the reset, next must still play "Calm Dusk", the song the drag made next.
        tap(R.id.imgNext);
        assertPlaying(dusk);
        assertEquals("Calm Dusk", HomeActivity.tvTitle.getText().toString());
    }

    @Test
    public void theQueueOfAnEmptyLibraryResets() {
        // With every file deleted before launch, reset must leave the queue dialog with zero rows.
        for (String path : new String[]{dawn, noon, dusk}) {
            new java.io.File(path).delete();
        }
        home = Host.launch();
        home.findViewById(R.id.imgQueue).performClick();
        Host.idle(100);
        DialogFragment queue = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("CurrentPlayingListDialog");
        queue.getView().findViewById(R.id.btnReset).performClick();
        assertEquals(0, ((RecyclerView) queue.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void anAlbumOpensItsSongsAndOnePlays() {
        home = Host.launch();
        // Tab 2 is the album grid. "First Songs" holds dawn and noon.
        AlbumListFragment album = openCard(home, 2, ShowAlbumFragment.class, "First Songs");
        RecyclerView list = album.getView().findViewById(R.id.recyclerAlSongs);
        assertEquals(Arrays.asList("Alpha Dawn", "Bright Noon"), Host.titles(list));

        Host.row(list, 1).performClick();
        Host.idle(200);
        assertPlaying(noon);
        // Noon is the album's last song, so the sheet's next wraps to "Alpha Dawn".
        assertSheet("Bright Noon", "Ben Cole", "Alpha Dawn");
    }

    @Test
    public void withShuffleOnTappingAnAlbumSongKeepsTheListInOrder() {
        List<String> expected = new ArrayList<>(Arrays.asList("Alpha Dawn", "Bright Noon"));
        // Adds five songs to album 1, so the album holds seven songs in the expected order.
        for (String title : new String[]{"Cedar", "Delta", "Ember", "Fjord", "Grove"}) {
            Host.addSong("Music", title, "Ana Reyes", "First Songs", 1, 400);
            expected.add(title);
        }
        home = Host.launch();
        // Shuffle is switched on through the stored preference after launch. Tapping row 0 must
        // still play dawn and leave the shown list in its original order.
        PreferenceManagerUtil.setIsShuffle(home, "true");
        AlbumListFragment album = openCard(home, 2, ShowAlbumFragment.class, "First Songs");
        RecyclerView list = album.getView().findViewById(R.id.recyclerAlSongs);

        Host.row(list, 0).performClick();
        Host.idle(200);
        assertPlaying(dawn);
        assertEquals(expected, Host.titles(list));
    }

    @Test
    public void anAlbumWhoseSongsWentAwayPlaysNothing() {
        home = Host.launch();
        // Removes the "Second Songs" rows after the grid has loaded. Opening the album and
        // pressing its fab must then create no player.
        Host.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.ALBUM + "=?", new String[]{"Second Songs"});
        AlbumListFragment album = openCard(home, 2, ShowAlbumFragment.class, "Second Songs");

        album.getView().findViewById(R.id.fab).performClick();
        Host.idle(200);
        assertEquals(null, HomeActivity.mediaPlayer);
    }

    @Test
    public void albumAndArtistGridsKeepOneSpacingAcrossReloads() {
        home = Host.launch();
        for (int tab : new int[]{2, 3}) {
            // albumChanged makes each tab reload its grid. After the reloads, each grid must keep
            // one spacing decoration, not add another per reload.
            HomeActivity.albumChanged = true;
            HomeActivity.viewPager.setCurrentItem(tab);
            Host.idle(100);
        }
        assertEquals(1, Host.list(Host.fragment(home, ShowAlbumFragment.class)).getItemDecorationCount());
        assertEquals(1, Host.list(Host.fragment(home, ShowArtistFragment.class)).getItemDecorationCount());
    }

    @Test
    public void leavingWhileTheAlbumsReloadIsSafe() {
        Host.grantStorage();
        ActivityController<HomeActivity> controller = Host.startHome(Host.startSplash().get());
        List<Runnable> pending = new ArrayList<>();
        // From here on, AsyncTasks are collected instead of run, so the album reload started by
        // the tab switch is still pending when the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        HomeActivity.albumChanged = true;
        HomeActivity.viewPager.setCurrentItem(2);
        controller.pause().stop().destroy();
        assertFalse(pending.isEmpty());
        // Runs the collected tasks after destroy. The test passes if neither they nor the idle
        // throw.
        for (Runnable task : pending) {
            task.run();
        }
        Host.idle(100);
    }

    @Test
    public void anArtistOpensItsSongsAndOnePlays() {
        home = Host.launch();
        // Tab 3 is the artist grid. This artist has dawn and dusk, and tapping row 1 plays dusk,
        // after which the next title wraps to "Alpha Dawn".
        AlbumListFragment artist = openCard(home, 3, ShowArtistFragment.class, "Ana Reyes");
        RecyclerView list = artist.getView().findViewById(R.id.recyclerAlSongs);
        assertEquals(Arrays.asList("Alpha Dawn", "Calm Dusk"), Host.titles(list));

        Host.row(list, 1).performClick();
        Host.idle(200);
        assertPlaying(dusk);
        assertSheet("Calm Dusk", "Ana Reyes", "Alpha Dawn");
    }

    @Test
    public void theHeartAddsAndRemovesTheFavourite() {
        // Index 2 is dusk. The heart adds it to the Favourite tab (tab 6), and a second click
        // removes it.
        play(home = Host.launch(), 2);

        HomeActivity.imgFav.performClick();
        assertTrue(HomeActivity.imgFav.isLiked());
        HomeActivity.viewPager.setCurrentItem(6);
        Host.idle(100);
        assertEquals(Arrays.asList("Calm Dusk"), Host.titles(Host.list(Host.fragment(home, FavouriteFragment.class))));

        HomeActivity.imgFav.performClick();
        assertFalse(HomeActivity.imgFav.isLiked());
        assertFalse(new SongsController().checkIteminfav(home, dusk));
        // Switching away and back makes the Favourite tab reload, so the now-empty list shows its
        // no-items text.
        HomeActivity.viewPager.setCurrentItem(0);
        HomeActivity.viewPager.setCurrentItem(6);
        Host.idle(100);
        assertEquals(View.VISIBLE, Host.fragment(home, FavouriteFragment.class).getView().findViewById(R.id.tvNoText).getVisibility());
    }

    @Test
    public void nextAtTheEndWrapsToTheFirstAndGoesOn() {
        play(home = Host.launch(), 2);

        // From the last song (index 2), next wraps to index 0, dawn, and the following next goes
        // on to noon.
        tap(R.id.imgNext);
        assertPlaying(dawn);
        assertSheet("Alpha Dawn", "Ana Reyes", "Bright Noon");
        tap(R.id.imgNext);
        assertPlaying(noon);
    }

    @Test
    public void theNotificationsNextAtTheEndOfAReorderedQueueWrapsToItsHeadAndGoesOn() throws Exception {
        play(home = Host.launch(), 0);
        // The queue becomes Bright Noon, Calm Dusk, Alpha Dawn, and the next song its head.
        moveInQueue(0, 2);

        // The queue is noon, dusk, dawn. From dawn, next goes to the head, noon, and then dusk,
        // dawn, noon, dusk, wrapping at the end.
        press(2, "com.bridelin.musicplayer.action.next");
        assertPlaying(noon);
        press(2, "com.bridelin.musicplayer.action.next");
        assertPlaying(dusk);
        press(2, "com.bridelin.musicplayer.action.next");
        assertPlaying(dawn);
        press(2, "com.bridelin.musicplayer.action.next");
        assertPlaying(noon);
        assertSheet("Bright Noon", "Ben Cole", "Calm Dusk");
        press(2, "com.bridelin.musicplayer.action.next");
        assertPlaying(dusk);
    }

    @Test
    public void previousWhilePausedGoesBackOneAndAtTheStartStaysOnTheFirst() {
        play(home = Host.launch(), 1);
        // Pauses noon (index 1). Prev then plays dawn, and a second prev on the first song stays
        // on dawn.
        tap(R.id.imgPlay);
        assertFalse(HomeActivity.mediaPlayer.isPlaying());

        tap(R.id.imgPrev);
        assertPlaying(dawn);
        assertSheet("Alpha Dawn", "Ana Reyes", "Bright Noon");
        tap(R.id.imgPrev);
        assertPlaying(dawn);
        assertSheet("Alpha Dawn", "Ana Reyes", "Bright Noon");
    }

    @Test
    public void afterARestartTheSheetsPlayAndNextStartFromTheStoredSong() {
        play(home = Host.launch(), 0);

        // After a restart the sheet shows the stored song. Play resumes dawn, and after a second
        // restart next moves on to noon.
        restart();
        assertEquals("Alpha Dawn", HomeActivity.tvTitle.getText().toString());
        tap(R.id.imgPlay);
        assertPlaying(dawn);

        restart();
        tap(R.id.imgNext);
        assertPlaying(noon);
        assertSheet("Bright Noon", "Ben Cole", "Calm Dusk");
    }

    /** The process ends (its static state goes, the stored preferences stay) and the app starts again. */
    private void restart() {
        // Clears what a new process would not have: the static player, the lists and the service
        // controller. deliverToService then builds a new service, and the stored preferences
        // remain.
        HomeActivity.mediaPlayer = null;
        SongsFragment._currentList = new ArrayList<>();
        SongsFragment._songs = SongsFragment._currentList;
        service = null;
        home = Host.launch();
    }

    // --- helpers ---

    /** Taps row i of the Songs tab and runs the service start it asks for. */
    private void play(HomeActivity home, int i) {
        // Clicks a bound row of the Songs list, lets 200 ms pass, then hands the resulting start
        // intents to the service.
        Host.row(Host.list(Host.fragment(home, SongsFragment.class)), i).performClick();
        Host.idle(200);
        deliverToService();
    }

    /** Presses button i of the shown notification: its intent reaches the service, then the delays pass. */
    private void press(int i, String action) throws Exception {
        // Requires a service built by an earlier play. The buttons are read from its last
        // foreground notification.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // Checks that button i's PendingIntent wraps the expected action, so a button-order
        // mismatch fails here before anything is sent.
        assertEquals(action, shadowOf(shown.actions[i].actionIntent).getSavedIntent().getAction());
        // Sending the PendingIntent queues a start-service intent, which deliverToService then
        // delivers.
        shown.actions[i].actionIntent.send();
        deliverToService();
        Host.idle(300);
    }

    /** A player control: its intent reaches the service, then the service's delays pass. */
    private void tap(int control) {
        // The click only queues intents; delivering them and idling 300 ms lets the service act
        // and its delays pass.
        home.findViewById(control).performClick();
        deliverToService();
        Host.idle(300);
    }

    /** Opens the queue and drags row from to row to, as the user does with a row's handle. */
    private void moveInQueue(int from, int to) throws Exception {
        // Follows the same steps as the queue-reorder test, then dismisses the dialog, so later
        // controls act on the reordered queue.
        home.findViewById(R.id.imgQueue).performClick();
        Host.idle(100);
        DialogFragment queue = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("CurrentPlayingListDialog");
        RecyclerView rows = queue.getView().findViewById(R.id.recyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field(queue, "simpleCallbackItemTouchHelper");
        drag.onMove(rows, rows.findViewHolderForAdapterPosition(from), rows.findViewHolderForAdapterPosition(to));
        queue.dismiss();
        Host.idle(100);
    }

    /** Does what Android does with the services the app started. */
    private void deliverToService() {
        // Takes queued start intents one by one until getNextStartedService returns null, so every
        // intent a click produced is delivered in order.
        for (Intent i = shadowOf(Host.app()).getNextStartedService(); i != null; i = shadowOf(Host.app()).getNextStartedService()) {
            if (service == null) {
                // Built and created only for the first intent. Later intents reach the same
                // instance, as Android keeps one service.
                service = Robolectric.buildService(NotificationService.class, i).create();
            }
            service.get().onStartCommand(i, 0, ++startId);
        }
    }

    private <T extends android.support.v4.app.Fragment> AlbumListFragment openCard(HomeActivity home, int tab, Class<T> grid, String name) {
        // Opens tab 2 (albums) or tab 3 (artists), then binds each card in turn to read its title.
        HomeActivity.viewPager.setCurrentItem(tab);
        Host.idle(100);
        RecyclerView cards = Host.list(Host.fragment(home, grid));
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            View card = Host.row(cards, i);
            if (((TextView) card.findViewById(R.id.title)).getText().toString().equals(name)) {
                // Clicks the matching card's card_view. The fragment then shown in frameLayout is
                // returned as an AlbumListFragment. No match throws an AssertionError.
                card.findViewById(R.id.card_view).performClick();
                Host.idle(100);
                return (AlbumListFragment) home.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
            }
        }
        throw new AssertionError("no card " + name);
    }

    private void assertPlaying(String path) {
        assertNotNull(HomeActivity.mediaPlayer);
        // The player reports a DataSource while the field holds a String path, so both are mapped
        // to the file name before comparing.
        assertEquals(name(path), name(shadowOf(HomeActivity.mediaPlayer).getDataSource()));
        assertTrue(HomeActivity.mediaPlayer.isPlaying());
    }

    private Object name(Object song) {
        // Returns the file name for a path or DataSource of dawn, noon or dusk. Anything else is
        // returned unchanged, so other songs compare by plain equality.
        for (String path : new String[]{dawn, noon, dusk}) {
            if (path.equals(song) || DataSource.toDataSource(path).equals(song)) {
                return path.substring(path.lastIndexOf('/') + 1);
            }
        }
        return song;
    }

    private static void assertSheet(String title, String artist, String next) {
        assertEquals(title, HomeActivity.tvTitle.getText().toString());
        assertEquals(artist, HomeActivity.tvAuthor.getText().toString());
        assertEquals(next, HomeActivity.tvnext_songName.getText().toString());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the owner's own class, so a field declared on a superclass
        // throws NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

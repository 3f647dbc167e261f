/*
 * Checks the rules beneath the user jobs by calling the controllers, DataSource and
 * PreferenceManagerUtil directly against a Robolectric media store. setUp adds two songs and keeps
 * the file paths that addSong returns. Tests compare these paths with stored song URLs and delete
 * one of them to make a song's file disappear. listedSongs() launches the home screen only so that
 * SongsFragment fills _allsongs, then sorts a copy so that index 0 is Morning Light and index 1 is
 * Zeta Talk.
 */
package com.bridelin.musicplayer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.controller.FoldersController;
import com.bridelin.musicplayer.controller.PlaylistController;
import com.bridelin.musicplayer.controller.SongsController;
import com.bridelin.musicplayer.database.DataSource;
import com.bridelin.musicplayer.database.MySQLiteHelper;
import com.bridelin.musicplayer.fragments.SongsFragment;
import com.bridelin.musicplayer.models.FolderModel;
import com.bridelin.musicplayer.models.SongInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under issue 3's jobs: the song query's folder filter, the shared database, playlists, the last song. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private String morning, zeta;

    @Before
    public void setUp() {
        Host.install();
        SongsFragment._songs = SongsFragment._currentList = new ArrayList<>();
        // The fifth argument comes back as the song's album id, 7 here and 9 for Zeta Talk, as the
        // later asserts on getAlbum_id show.
        morning = Host.addSong("Music", "Morning Light", "Ana Reyes", "First Songs", 7, 100);
        zeta = Host.addSong("Podcasts", "Zeta Talk", "Cy Moss", "Talks", 9, 300);
    }

    @Test
    public void songsTabLeavesOutExactlyTheBlockedFoldersSongs() {
        // These names test the folder filter: Music2 shares the prefix of Music, "Rock 'n' Roll"
        // holds a quote, and My_Mix differs from My Mix only by an underscore, which SQL LIKE
        // would treat as any one character.
        Host.addSong("Music2", "Other Room", "Di", "D", 4, 400);
        Host.addSong("Rock 'n' Roll", "Quoted", "Ed", "E", 5, 500);
        Host.addSong("My_Mix", "Underscored", "Fa", "F", 6, 600);
        Host.addSong("My Mix", "Spaced", "Gi", "G", 8, 700);
        String memo = Host.addSong("Memos", "Voice Memo", "Hu", "H", 10, 800);
        ContentValues notMusic = new ContentValues();
        notMusic.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        // Marks Voice Memo as not music in the media store, so it must be missing from the list
        // even before any folder is blocked.
        Host.app().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, notMusic,
                MediaStore.Audio.Media.DATA + "=?", new String[]{memo});

        HomeActivity home = Host.launch();
        assertEquals(Arrays.asList("Morning Light", "Other Room", "Quoted", "Spaced", "Underscored", "Zeta Talk"), songTitles(home));

        for (String folder : new String[]{"Music", "Rock 'n' Roll", "My_Mix"}) {
            FolderModel model = new FolderModel();
            model.setFoldername(folder);
            model.setFolderpath(new File(Environment.getExternalStorageDirectory(), folder).getPath());
            new FoldersController().insertIntoBlock(home, model);
        }
        Host.fragment(home, SongsFragment.class).reloadData();
        Host.idle(1500);
        // Only the three blocked folders' songs go; Music2 and My Mix stay even though their names
        // resemble blocked ones.
        assertEquals(Arrays.asList("Other Room", "Spaced", "Zeta Talk"), songTitles(home));
    }

    @Test
    public void oneCallersCloseLeavesAnotherCallersDatabaseOpen() {
        DataSource first = new DataSource(Host.app());
        first.open();
        SQLiteDatabase db = DataSource.database;

        // Called while first is still open; afterwards the connection first holds must still be
        // open and must see the new row.
        new PlaylistController().addNewPlaylist(Host.app(), "Gym");

        assertTrue(db.isOpen());
        assertEquals(1, db.query(MySQLiteHelper.TABLE_PLAYLIST, null, null, null, null, null, null).getCount());
        // first closes last, and a later controller call must still open the database and read the
        // playlist back.
        first.close();
        assertEquals("Gym", new PlaylistController().selectAllPlaylists(Host.app()).get(0).getPlaylistName());
    }

    @Test
    public void playlistSongsWhoseFilesAreGoneAreLeftOutAndEmptyTablesGiveNull() {
        PlaylistController playlists = new PlaylistController();
        // An empty table gives null, not an empty list, for both playlists and playlist items.
        assertNull(playlists.selectAllPlaylists(Host.app()));
        // The value addNewPlaylist returns is cast to int and turned into text to serve as the
        // playlist id.
        String id = (int) playlists.addNewPlaylist(Host.app(), "Mix") + "";
        assertNull(playlists.selectAllPlaylistsItems(Host.app(), id));

        List<SongInfo> songs = listedSongs();
        playlists.insertIntoPlaylist(Host.app(), id, songs.get(0));
        playlists.insertIntoPlaylist(Host.app(), id, songs.get(1));
        // Morning Light's file is deleted after the song was added, so reading the playlist must
        // skip that song.
        assertTrue(new File(morning).delete());

        List<SongInfo> left = playlists.selectAllPlaylistsItems(Host.app(), id);
        assertEquals(1, left.size());
        assertEquals(zeta, left.get(0).getSongUrl());
        assertEquals(Long.valueOf(9), left.get(0).getAlbum_id());
        // The kept song must come back with the same URL, album id and song id.
        assertEquals(songs.get(1).getSong_id(), left.get(0).getSong_id());
    }

    @Test
    public void lastPlayedSongComesBackWithItsAlbumIdAndAnUnreadableOneGivesNull() {
        SongInfo played = listedSongs().get(1);
        PreferenceManagerUtil.setLastPlayedSong(Host.app(), played);

        SongInfo back = PreferenceManagerUtil.getLastPlayedSong(Host.app());
        assertEquals(zeta, back.getSongUrl());
        assertEquals(Long.valueOf(9), back.getAlbum_id());

        // Overwrites the stored value with text the getter cannot read back as a song; commit()
        // writes it before the read below.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("LastPlayedSong", "bm90IGEgc29uZw==").commit();
        assertNull(PreferenceManagerUtil.getLastPlayedSong(Host.app()));
    }

    @Test
    public void aSongStoredInTheSongsTableIsReadBack() {
        SongsController songs = new SongsController();
        songs.insertIntoSongs(Host.app(), listedSongs().get(0));

        List<SongInfo> stored = songs.selectAllSongs(Host.app());
        assertNotNull(stored);
        assertEquals(1, stored.size());
        assertEquals("Morning Light", stored.get(0).getSongname());
        assertEquals(morning, stored.get(0).getSongUrl());
    }

    /** The songs as the Songs tab loads them: Morning Light, Zeta Talk. */
    private static List<SongInfo> listedSongs() {
        Host.launch();
        List<SongInfo> songs = new ArrayList<>(SongsFragment._allsongs);
        // Sorting by title fixes the indexes whatever order the tab loaded the songs in.
        songs.sort((a, b) -> a.getSongname().compareTo(b.getSongname()));
        return songs;
    }

    private static List<String> songTitles(HomeActivity home) {
        List<String> titles = Host.titles(Host.list(Host.fragment(home, SongsFragment.class)));
        // Sorted because the shown order depends on the chosen sort order.
        Collections.sort(titles);
        return titles;
    }
}

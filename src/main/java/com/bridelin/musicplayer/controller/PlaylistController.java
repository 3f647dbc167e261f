package com.bridelin.musicplayer.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.bridelin.musicplayer.database.DataSource;
import com.bridelin.musicplayer.database.MySQLiteHelper;
import com.bridelin.musicplayer.models.PlaylistItem;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Playlists live in TABLE_PLAYLIST (id and name) and their songs in TABLE_ADDPLAYLIST, where
 * COLUMN_PLAYLISTID holds the playlist's row id as text. Each method opens its own DataSource and
 * closes it before returning.
 */
public class PlaylistController {

    //Retreiving all the playlists, null when there is none
    public ArrayList<PlaylistItem> selectAllPlaylists(Context con) {
        ArrayList<PlaylistItem> playlists = new ArrayList<PlaylistItem>();
        DataSource dataSource = new DataSource(con);
        Cursor cursor = null;
        dataSource.open();

        cursor = DataSource.database.query(MySQLiteHelper.TABLE_PLAYLIST, null, null
                , null, null, null, null);

        int rowCount = cursor.getCount();
        if (rowCount < 1) {
            cursor.close();
            dataSource.close();
            return null;
        }

        PlaylistItem playlistItem;

        cursor.moveToFirst();
        for (int i = 0; i < rowCount; i++) {
            playlistItem = new PlaylistItem();
            // The integer row id is read as text, so row 5 gives "5", the same text callers build
            // from the id addNewPlaylist returns.
            playlistItem.setId(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_ID)));
            playlistItem.setPlaylistName(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_PLAYLISTNAME)));
            playlists.add(playlistItem);
            cursor.moveToNext();
        }

        cursor.close();
        dataSource.close();
        return playlists;
    }


    //check the song (by path) is already in the playlist
    public boolean checkIteminplaylist(Context con, String playlistId, String data) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();

        String sql = MySQLiteHelper.COLUMN_PLAYLISTID + "=? AND " + MySQLiteHelper.COLUMN_URL + "=? ";
        String[] allArgs = {playlistId, data};
        Cursor cursor = DataSource.database.query(MySQLiteHelper.TABLE_ADDPLAYLIST, null, sql
                , allArgs, null, null, null);

        int rowCount = cursor.getCount();
        cursor.close();
        dataSource.close();
        return rowCount > 0;
    }


    //insert the song into the playlist
    public void insertIntoPlaylist(Context con, String playlistId, SongInfo songInfo) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();
        ContentValues newvalues = new ContentValues();
        newvalues.put(MySQLiteHelper.COLUMN_PLAYLISTID, playlistId);
        newvalues.put(MySQLiteHelper.COLUMN_SONGNAME, songInfo.getSongname());
        newvalues.put(MySQLiteHelper.COLUMN_ARTISTNAME, songInfo.getArtistname());
        newvalues.put(MySQLiteHelper.COLUMN_URL, songInfo.getSongUrl());
        newvalues.put(MySQLiteHelper.COLUMN_ALBUM_ID, songInfo.getAlbum_id());
        newvalues.put(MySQLiteHelper.COLUMN_SONG_ID, songInfo.getSong_id());
        newvalues.put(MySQLiteHelper.COLUMN_ALBUM, songInfo.getAlbumname());
        long insertId = DataSource.database.insert(MySQLiteHelper.TABLE_ADDPLAYLIST, null, newvalues);

        Log.d("insertIntoPlaylist", " insertId: " + insertId);
        dataSource.close();
    }


    //check a playlist with this name already exists
    public boolean checkinplaylist(Context con, String name) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();

        String sql = MySQLiteHelper.COLUMN_PLAYLISTNAME + "=? ";
        String[] allArgs = {name};
        Cursor cursor = DataSource.database.query(MySQLiteHelper.TABLE_PLAYLIST, null, sql
                , allArgs, null, null, null);

        int rowCount = cursor.getCount();
        cursor.close();
        dataSource.close();
        return rowCount > 0;
    }


    //creates a playlist and returns its row id, -1 when the row could not be written
    public long addNewPlaylist(Context con, String name) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();
        ContentValues newvalues = new ContentValues();
        newvalues.put(MySQLiteHelper.COLUMN_PLAYLISTNAME, name);
        long insertId = DataSource.database.insert(MySQLiteHelper.TABLE_PLAYLIST, null, newvalues);

        Log.d("addNewPlaylist", " insertId: " + insertId);
        dataSource.close();
        return insertId;
    }


    //removes the playlist row; its songs are removed by removePlayListSongs
    public void removePlayList(Context con, String id) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();
        String sql = MySQLiteHelper.COLUMN_ID + "=? ";
        String[] args = {id};
        long deletedRows = DataSource.database.delete(MySQLiteHelper.TABLE_PLAYLIST, sql, args);

        Log.d("deleteId", "" + deletedRows);
        dataSource.close();
    }


    //removes every song of the playlist
    public void removePlayListSongs(Context con, String id) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();
        String sql = MySQLiteHelper.COLUMN_PLAYLISTID + "=? ";
        String[] args = {id};
        long deletedRows = DataSource.database.delete(MySQLiteHelper.TABLE_ADDPLAYLIST, sql, args);

        Log.d("deleteId", "" + deletedRows);
        dataSource.close();
    }


    //removes the song (by path) from the playlist
    public void removeSongfromPlayList(Context con, String playlistId, String data) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();
        String sql = MySQLiteHelper.COLUMN_PLAYLISTID + "=? AND " + MySQLiteHelper.COLUMN_URL + "=? ";
        String[] args = {playlistId, data};
        long deletedRows = DataSource.database.delete(MySQLiteHelper.TABLE_ADDPLAYLIST, sql, args);

        Log.d("deleteId", "" + deletedRows);
        dataSource.close();
    }


    //Retreiving the songs of the playlist whose files still exist, null when it has none
    public ArrayList<SongInfo> selectAllPlaylistsItems(Context con, String playlistId) {
        ArrayList<SongInfo> objArrayList = new ArrayList<SongInfo>();
        DataSource dataSource = new DataSource(con);
        Cursor cursor = null;
        dataSource.open();

        String sql = MySQLiteHelper.COLUMN_PLAYLISTID + "=? ";
        String[] allArgs = {playlistId};
        cursor = DataSource.database.query(MySQLiteHelper.TABLE_ADDPLAYLIST, null, sql
                , allArgs, null, null, null);

        int rowCount = cursor.getCount();
        // null only when the playlist has no rows; if rows exist but none of their files do, the
        // result is an empty list.
        if (rowCount < 1) {
            cursor.close();
            dataSource.close();
            return null;
        }

        SongInfo songInfo;

        cursor.moveToFirst();
        for (int i = 0; i < rowCount; i++) {
            songInfo = new SongInfo();

            songInfo.setId(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_ID)));
            songInfo.setPlaylistid(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_PLAYLISTID)));
            songInfo.setSongname(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SONGNAME)));
            songInfo.setArtistname(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_ARTISTNAME)));
            songInfo.setSongUrl(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_URL)));
            // The id columns are declared text; getLong converts the stored text, and a missing
            // value reads as 0, so the album id is never null.
            songInfo.setAlbum_id(cursor.getLong(cursor.getColumnIndex(MySQLiteHelper.COLUMN_ALBUM_ID)));
            songInfo.setSong_id(cursor.getLong(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SONG_ID)));
            songInfo.setAlbumname(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_ALBUM)));

            // Songs whose file has been moved or deleted are left out but stay in the table.
            File file = new File(songInfo.getSongUrl());
            if (file.exists()) {
                objArrayList.add(songInfo);
            }

            cursor.moveToNext();
        }

        cursor.close();
        dataSource.close();
        return objArrayList;
    }


    //rewrites name, artist and album of the song in every playlist, matched by song id
    public void updateFromPlayList(Context con, String id, SongInfo songInfo) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();

        String sql = MySQLiteHelper.COLUMN_SONG_ID + "=? ";
        String[] args = {id};

        ContentValues newvalues = new ContentValues();
        newvalues.put(MySQLiteHelper.COLUMN_SONGNAME, songInfo.getSongname());
        newvalues.put(MySQLiteHelper.COLUMN_ARTISTNAME, songInfo.getArtistname());
        newvalues.put(MySQLiteHelper.COLUMN_ALBUM, songInfo.getAlbumname());

        int count = DataSource.database.update(MySQLiteHelper.TABLE_ADDPLAYLIST, newvalues, sql, args);
        Log.d("count", "" + count);
        dataSource.close();
    }

}

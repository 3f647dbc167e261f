/*
 * Reads and writes the scanned-songs table and the favourites table, and reads cover art from
 * audio files. Each database method builds its own DataSource and calls open() before it touches
 * the static DataSource.database handle. It calls close() before returning, so no connection
 * outlives a call. Rows move as SongInfo objects: inserts copy chosen fields into ContentValues,
 * and selects copy cursor columns back. Favourites are matched by file path for lookup and removal
 * and by song id for updates. coverpicture reads artwork straight from the file rather than from
 * the database.
 */
package com.bridelin.musicplayer.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.bridelin.musicplayer.database.DataSource;
import com.bridelin.musicplayer.database.MySQLiteHelper;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

public class SongsController {

    //inserting the songs  into songs listing table
    public void insertIntoSongs(Context con, SongInfo songInfo) {

        DataSource dataSource = new DataSource(con);
        dataSource.open();
        ContentValues newvalues = new ContentValues();
        newvalues.put(MySQLiteHelper.COLUMN_SONGNAME, songInfo.getSongname());
        newvalues.put(MySQLiteHelper.COLUMN_ARTISTNAME, songInfo.getArtistname());
        newvalues.put(MySQLiteHelper.COLUMN_URL, songInfo.getSongUrl());
        newvalues.put(MySQLiteHelper.COLUMN_DATEADDED, songInfo.getDateAdded());
        newvalues.put(MySQLiteHelper.COLUMN_IMAGE, songInfo.getImagestring());
        Log.d("insertIntoSongs", " id: ");
        // The id column is left out, so SQLite assigns the integer primary key. insert returns
        // that new row id, or -1 when the insert fails, and the value is only logged.
        long insertId = DataSource.database.insert(MySQLiteHelper.TABLE_SONGS, null, newvalues);
        Log.d("insertIntoSongs", " insertId: " + insertId);
        dataSource.close();
    }


    //Retreiving all the songs  from songs listing table
    public ArrayList<SongInfo> selectAllSongs(Context con) {
        ArrayList<SongInfo> songList = new ArrayList<SongInfo>();
        DataSource dataSource = new DataSource(con);

        Cursor cursor = null;
        dataSource.open();
        // A null column array selects every column of the table.
        String[] allCol = null;

        cursor = DataSource.database.query(MySQLiteHelper.TABLE_SONGS, allCol, null
                , null, null, null, null);

        int rowCount = cursor.getCount();
        // An empty table yields null, not an empty list, so callers must check for null before
        // iterating.
        if (rowCount < 1) {
            cursor.close();
            dataSource.close();
            return null;
        }


        SongInfo addsongInfo;


        // The loop runs exactly rowCount times and moves one row per pass, so the result of
        // moveToNext never needs checking.
        cursor.moveToFirst();
        for (int i = 0; i < rowCount; i++) {
            addsongInfo = new SongInfo();
            // The integer id is read back as a string. The date-added column written by
            // insertIntoSongs is not read here.
            addsongInfo.setId(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_ID)));
            addsongInfo.setSongname(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SONGNAME)));
            addsongInfo.setArtistname(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_ARTISTNAME)));
            addsongInfo.setSongUrl(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_URL)));
           addsongInfo.setImagestring(cursor.getBlob(cursor.getColumnIndex(MySQLiteHelper.COLUMN_IMAGE)));


            songList.add(addsongInfo);
            cursor.moveToNext();
        }


        cursor.close();
        dataSource.close();
        return songList;
    }


    //reads the embedded cover art of the audio file, null when there is none
    public Bitmap coverpicture(String dataurl){

        MediaMetadataRetriever mettadata = new MediaMetadataRetriever();
        try {
            // setDataSource throws on a path it cannot open; the catch below releases the
            // retriever and turns that into a null result.
            mettadata.setDataSource(dataurl);
            // getEmbeddedPicture returns null when the file carries no artwork.
            byte artByteArry[] = mettadata.getEmbeddedPicture();


            // The retriever is released as soon as the bytes are out, before decoding, so its
            // native resources are not held during the decode.
            mettadata.release();

            if (artByteArry != null) {
                // decodeStream returns null for bytes it cannot decode as an image, so unreadable
                // artwork also ends in a null result.
                return BitmapFactory.decodeStream(new ByteArrayInputStream(
                        artByteArry));
            }

            return null;
        }catch (Exception e){
            e.printStackTrace();
            try {
                mettadata.release();
            } catch (Exception releaseError) {
                releaseError.printStackTrace();
            }
        }

        return  null;

    }


    //removing all the songs from the songs table
    public void deleteSongs(Context con) {
        DataSource dataSource = new DataSource(con);


        dataSource.open();


        // A null where clause removes every row. The returned count is only logged.
        long deletedRows = DataSource.database.delete(MySQLiteHelper.TABLE_SONGS, null, null);
        Log.d("deleteId", "" + deletedRows);
        dataSource.close();

    }

    //insert the item to fav table
    public void insertIntoFav(Context con, SongInfo songInfo) {

        DataSource dataSource = new DataSource(con);
        dataSource.open();
        // Nothing here stops a second row with the same path; checkIteminfav can test for one
        // beforehand.
        ContentValues newvalues = new ContentValues();
        newvalues.put(MySQLiteHelper.COLUMN_SONGNAME, songInfo.getSongname());
        newvalues.put(MySQLiteHelper.COLUMN_ARTISTNAME, songInfo.getArtistname());
        newvalues.put(MySQLiteHelper.COLUMN_URL, songInfo.getSongUrl());
        // Album id and song id go into columns declared text, and selectAllFavItems converts them
        // back with getLong.
        newvalues.put(MySQLiteHelper.COLUMN_ALBUM_ID, songInfo.getAlbum_id());
        newvalues.put(MySQLiteHelper.COLUMN_SONG_ID, songInfo.getSong_id());
        newvalues.put(MySQLiteHelper.COLUMN_ALBUM, songInfo.getAlbumname());
        long insertId = DataSource.database.insert(MySQLiteHelper.TABLE_FAVOURITE, null, newvalues);


        Log.d("insertIntocart", " insertId: " + insertId);
        dataSource.close();
    }


    //check the specific item already fav or not
    public boolean checkIteminfav(Context con, String data) {

        Cursor cursor = null;
        DataSource dataSource = new DataSource(con);

        dataSource.open();

        // The path is compared for exact equality through a bound argument, so quotes in a path
        // need no escaping.
        String sql = MySQLiteHelper.COLUMN_URL + "=? ";
        String[] allArgs = {data};
        cursor = DataSource.database.query(MySQLiteHelper.TABLE_FAVOURITE, null, sql
                , allArgs, null, null, null);

        int rowCount = cursor.getCount();
        Log.d("selectIdFromName", "" + rowCount);
        // Any count of one or more gives true. For example, a path saved twice gives rowCount 2
        // and still returns true.
        if (rowCount < 1) {
            cursor.close();
            dataSource.close();
            return false;
        }


        cursor.close();
        dataSource.close();
        return true;
    }


    /**
     * Deletes by the same path key that checkIteminfav tests, so that check returns false for the
     * path after this call.
     */
    public void removeFromFavList(Context con, String songUrl) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();
        // Every row with that path is removed, duplicates included.
        String sql = MySQLiteHelper.COLUMN_URL + "=? ";
        String[] args = {songUrl};
        long deletedRows = DataSource.database.delete(MySQLiteHelper.TABLE_FAVOURITE, sql, args);

        Log.d("deleteId", "" + deletedRows);
        dataSource.close();
    }

    /**
     * Rewrites name, artist and album on every favourite row whose song id equals id; path, album
     * id and song id keep their values. For example, id "42" with two matching rows changes both
     * and logs count 2, while no match changes nothing.
     */
    public void updateFromFavList(Context con, String id, SongInfo songInfo) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();

        String sql = MySQLiteHelper.COLUMN_SONG_ID + "=? ";
        String[] args = {id};


        ContentValues newvalues = new ContentValues();
        newvalues.put(MySQLiteHelper.COLUMN_SONGNAME, songInfo.getSongname());
        newvalues.put(MySQLiteHelper.COLUMN_ARTISTNAME, songInfo.getArtistname());
        newvalues.put(MySQLiteHelper.COLUMN_ALBUM, songInfo.getAlbumname());

        int count = DataSource.database.update(MySQLiteHelper.TABLE_FAVOURITE, newvalues, sql, args);
        Log.d("count", "" + count);
        dataSource.close();
    }


    //Retreiving all the songs  from fav table whose files still exist
    public ArrayList<SongInfo> selectAllFavItems(Context con) {
        ArrayList<SongInfo> objArrayList = new ArrayList<SongInfo>();
        DataSource dataSource = new DataSource(con);
        Cursor cursor = null;
        dataSource.open();
        // A null column array selects every column, including the album and id columns that the
        // songs query does not have.
        String[] allCol = null;

        cursor = DataSource.database.query(MySQLiteHelper.TABLE_FAVOURITE, allCol, null
                , null, null, null, null);

        int rowCount = cursor.getCount();
        // An empty table gives null, but a table whose files have all vanished gives an empty
        // list, so callers can receive either.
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
            songInfo.setSongname(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SONGNAME)));
            songInfo.setArtistname(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_ARTISTNAME)));
            songInfo.setSongUrl(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_URL)));
            songInfo.setAlbum_id(cursor.getLong(cursor.getColumnIndex(MySQLiteHelper.COLUMN_ALBUM_ID)));
            songInfo.setSong_id(cursor.getLong(cursor.getColumnIndex(MySQLiteHelper.COLUMN_SONG_ID)));
            songInfo.setAlbumname(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_ALBUM)));


            // Rows whose audio file is missing are skipped, not deleted. They stay in the table
            // and return to the list if a file appears again at that path.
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

}

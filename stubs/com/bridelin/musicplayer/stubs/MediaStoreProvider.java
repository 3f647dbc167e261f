/*
 * Maps each media URI onto a table or view named KIND_VOLUME in one SQLite database. Before every
 * insert and update it fills album and artist ids from the name tables, so the grouped views stay
 * in step.
 */
package com.bridelin.musicplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stands in for the device's media store, the "media" content provider that Robolectric does not
 * have. It is registered for that authority by the tests and the start example, never by the app's
 * manifest. Each instance starts with an empty in-memory SQLite database holding, per volume
 * ("external", "internal"), an audio table and the albums and artists views grouped over its music
 * rows. It answers content://media/VOLUME/audio/media[/ID] (query, insert, update, delete) and
 * .../audio/albums and .../audio/artists (query). It keeps no album art: .../audio/albumart/ID
 * throws FileNotFoundException.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] VOLUMES = {"external", "internal"};

    // Album and artist names get stable ids here, as the media scanner gives them.
    private static final String TABLE_ALBUM_KEYS = "album_keys";
    private static final String TABLE_ARTIST_KEYS = "artist_keys";
    private static final String COLUMN_NAME = "name";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, so every provider instance starts empty.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table " + TABLE_ALBUM_KEYS + "(" + MediaStore.Audio.Media._ID
                        + " integer primary key," + COLUMN_NAME + " text unique)");
                db.execSQL("create table " + TABLE_ARTIST_KEYS + "(" + MediaStore.Audio.Media._ID
                        + " integer primary key," + COLUMN_NAME + " text unique)");
                for (String volume : VOLUMES) {
                    createVolume(db, volume);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static void createVolume(SQLiteDatabase db, String volume) {
        String media = "media_" + volume;
        db.execSQL("create table " + media + "(" +
                MediaStore.Audio.Media._ID + " integer primary key," +
                MediaStore.Audio.Media.DATA + " text ," +
                MediaStore.Audio.Media.DISPLAY_NAME + " text ," +
                MediaStore.Audio.Media.SIZE + " integer ," +
                MediaStore.Audio.Media.MIME_TYPE + " text ," +
                MediaStore.Audio.Media.TITLE + " text ," +
                MediaStore.Audio.Media.ARTIST + " text ," +
                MediaStore.Audio.Media.ARTIST_ID + " integer ," +
                MediaStore.Audio.Media.ALBUM + " text ," +
                MediaStore.Audio.Media.ALBUM_ID + " integer ," +
                MediaStore.Audio.Media.DURATION + " integer ," +
                MediaStore.Audio.Media.YEAR + " integer ," +
                MediaStore.Audio.Media.TRACK + " integer ," +
                MediaStore.Audio.Media.DATE_ADDED + " integer ," +
                MediaStore.Audio.Media.DATE_MODIFIED + " integer ," +
                MediaStore.Audio.Media.IS_MUSIC + " integer default 0," +
                MediaStore.Audio.Media.IS_RINGTONE + " integer default 0," +
                MediaStore.Audio.Media.IS_NOTIFICATION + " integer default 0," +
                MediaStore.Audio.Media.IS_ALARM + " integer default 0," +
                MediaStore.Audio.Media.IS_PODCAST + " integer default 0" +
                " )");
        db.execSQL("create view albums_" + volume + " as select " +
                MediaStore.Audio.Media.ALBUM_ID + " as " + MediaStore.Audio.Albums._ID + "," +
                MediaStore.Audio.Media.ALBUM_ID + "," +
                MediaStore.Audio.Media.ALBUM + "," +
                MediaStore.Audio.Media.ARTIST + "," +
                MediaStore.Audio.Media.ARTIST_ID + "," +
                "null as " + MediaStore.Audio.Albums.ALBUM_ART + "," +
                "count(*) as " + MediaStore.Audio.Albums.NUMBER_OF_SONGS + "," +
                "min(" + MediaStore.Audio.Media.YEAR + ") as " + MediaStore.Audio.Albums.FIRST_YEAR + "," +
                "max(" + MediaStore.Audio.Media.YEAR + ") as " + MediaStore.Audio.Albums.LAST_YEAR +
                " from " + media + " where " + MediaStore.Audio.Media.IS_MUSIC + "!=0" +
                " group by " + MediaStore.Audio.Media.ALBUM_ID);
        db.execSQL("create view artists_" + volume + " as select " +
                MediaStore.Audio.Media.ARTIST_ID + " as " + MediaStore.Audio.Artists._ID + "," +
                MediaStore.Audio.Media.ARTIST + "," +
                "count(distinct " + MediaStore.Audio.Media.ALBUM_ID + ") as " + MediaStore.Audio.Artists.NUMBER_OF_ALBUMS + "," +
                "count(*) as " + MediaStore.Audio.Artists.NUMBER_OF_TRACKS +
                " from " + media + " where " + MediaStore.Audio.Media.IS_MUSIC + "!=0" +
                " group by " + MediaStore.Audio.Media.ARTIST_ID);
    }

    // content://media/VOLUME/audio/KIND[/ID]: KIND media, albums or artists gives the table or view
    // of that volume. Any volume other than "internal" (e.g. "external_primary") is the external one.
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String volume = "internal".equals(segments.get(0)) ? "internal" : "external";
        // A KIND other than media, albums or artists names no table here, so the query fails with
        // an SQLite error. The platform provider also serves other kinds, such as genres and
        // playlists.
        return segments.get(2) + "_" + volume;
    }

    private static boolean isRow(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String rowSelection(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere(MediaStore.Audio.Media._ID + "=?", selection);
    }

    private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        String[] idArgs = {String.valueOf(ContentUris.parseId(uri))};
        return selectionArgs == null ? idArgs : DatabaseUtils.appendSelectionArgs(idArgs, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection,
                rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, whereas the platform media provider reports a MIME
        // type for its audio URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        putKeyIds(db, row);
        long id = db.insertOrThrow(table(uri), null, row);
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        putKeyIds(db, row);
        int count = db.update(table(uri), row, rowSelection(uri, selection),
                rowSelectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), rowSelection(uri, selection),
                rowSelectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    // A written album or artist name without its id gets the id kept for that name, so the albums
    // and artists views follow inserts and tag edits.
    private static void putKeyIds(SQLiteDatabase db, ContentValues row) {
        if (row.containsKey(MediaStore.Audio.Media.ALBUM) && !row.containsKey(MediaStore.Audio.Media.ALBUM_ID)) {
            row.put(MediaStore.Audio.Media.ALBUM_ID,
                    keyId(db, TABLE_ALBUM_KEYS, row.getAsString(MediaStore.Audio.Media.ALBUM)));
        }
        if (row.containsKey(MediaStore.Audio.Media.ARTIST) && !row.containsKey(MediaStore.Audio.Media.ARTIST_ID)) {
            row.put(MediaStore.Audio.Media.ARTIST_ID,
                    keyId(db, TABLE_ARTIST_KEYS, row.getAsString(MediaStore.Audio.Media.ARTIST)));
        }
    }

    private static Long keyId(SQLiteDatabase db, String table, String name) {
        if (name == null) {
            return null;
        }
        ContentValues key = new ContentValues();
        key.put(COLUMN_NAME, name);
        db.insertWithOnConflict(table, null, key, SQLiteDatabase.CONFLICT_IGNORE);
        return DatabaseUtils.longForQuery(db, "select " + MediaStore.Audio.Media._ID + " from " + table
                + " where " + COLUMN_NAME + "=?", new String[]{name});
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("No album art for " + uri);
    }
}

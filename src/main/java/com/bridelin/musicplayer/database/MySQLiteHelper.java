/*
 * Defines the schema of the player's SQLite database and builds or rebuilds it through
 * SQLiteOpenHelper. Table and column names are public constants that the controllers use when
 * querying, and several column names recur across tables. Android calls onCreate when the database
 * is first created. It calls onUpgrade when the stored version is below DATABASE_VERSION, and that
 * call drops every table, clears the app's shared preferences and recreates the schema empty.
 */
package com.bridelin.musicplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bridelin.musicplayer.common.PreferenceManagerUtil;

public class MySQLiteHelper extends SQLiteOpenHelper {
	
	
	//attributes for  table
    public static final String TABLE_FAVOURITE = "TABLE_FAVOURITE";
    /**
     * COLUMN_ID is the integer primary key of every table, so SQLite fills it with the row id
     * whenever an insert omits it.
     */
    public static final String COLUMN_ID = "COLUMN_ID";
    public static final String COLUMN_SONGNAME = "COLUMN_SONGNAME";
    public static final String COLUMN_ARTISTNAME = "COLUMN_ARTISTNAME";
    public static final String COLUMN_URL = "COLUMN_URL";
    public static final String COLUMN_ALBUM = "COLUMN_ALBUM";
    /**
     * Both id columns are declared text, so numeric values written into them are stored as text.
     */
    public static final String COLUMN_ALBUM_ID = "COLUMN_ALBUM_ID";
    public static final String COLUMN_SONG_ID = "COLUMN_SONG_ID";
      //table query for creation
    public static final String CREATE_FAVOURITE = "create table " + TABLE_FAVOURITE + "(" + 
            COLUMN_ID + " integer primary key," +
            COLUMN_SONGNAME + " text ," +
            COLUMN_ARTISTNAME + " text ," +
            COLUMN_ALBUM_ID + " text ," +
            COLUMN_SONG_ID + " text ," +
            COLUMN_ALBUM + " text ," +
            COLUMN_URL + " text "
            + " )";





    //table for storing blocked folder list 
    public static final String TABLE_BLOCKED_FOLDER = "TABLE_BLOCKED_FOLDER";
    public static final String COLUMN_BLOCK_FOLDER_NAME = "COLUMN_BLOCK_FOLDER_NAME";
    public static final String COLUMN_BLOCK_FOLDER_PATH = "COLUMN_BLOCK_FOLDER_PATH";
    public static final String COLUMN_ISBLOCKED = "COLUMN_ISBLOCKED";
    public static final String COLUMN_DATE = "COLUMN_DATE";

         //table query for creation
    public static final String CREATE_BLOCKED_FOLDER = "create table " + TABLE_BLOCKED_FOLDER + "(" +
            COLUMN_ID + " integer primary key," +
            COLUMN_BLOCK_FOLDER_NAME + " text ," +
            COLUMN_BLOCK_FOLDER_PATH + " text , " +
            COLUMN_ISBLOCKED + " text , " +
            COLUMN_DATE + " text "+
            " )";

//playlist table
    public static final String TABLE_PLAYLIST = "TABLE_PLAYLIST";
    public static final String COLUMN_PLAYLISTNAME = "COLUMN_PLAYLISTNAME";

         //table query for creation
    public static final String CREATE_PLAYLIST = "create table " + TABLE_PLAYLIST + "(" +
            COLUMN_ID + " integer primary key," +
            COLUMN_PLAYLISTNAME + " text "+
            " )";

    //add to playlist table
    public static final String TABLE_ADDPLAYLIST = "TABLE_ADDPLAYLIST";
    public static final String COLUMN_PLAYLISTID = "COLUMN_PLAYLISTID";

    //table query for creation
    public static final String CREATE_ADDPLAYLIST = "create table " + TABLE_ADDPLAYLIST + "(" +
            COLUMN_ID + " integer primary key," +
            COLUMN_PLAYLISTID + " text ," +
            COLUMN_ALBUM_ID + " text ," +
            COLUMN_SONGNAME + " text ," +
            COLUMN_ARTISTNAME + " text ," +
            COLUMN_SONG_ID + " text ," +
            COLUMN_ALBUM + " text ," +
            COLUMN_URL + " text "
            + " )";





    //table for storing songs  scan list of the device
    public static final String TABLE_SONGS = "TABLE_SONGS";
    /**
     * Only TABLE_SONGS has the blob image column, which selectAllSongs reads back with
     * Cursor.getBlob.
     */
    public static final String COLUMN_IMAGE = "COLUMN_IMAGE";
    public static final String COLUMN_DATEADDED = "COLUMN_DATEADDED";

        //table query for creation
    public static final String CREATE_SONGS = "create table " + TABLE_SONGS + "(" +
            COLUMN_ID + " integer primary key," +
            COLUMN_SONGNAME + " text ," +
            COLUMN_ARTISTNAME + " text ," +
            COLUMN_DATEADDED + " text ," +
            COLUMN_IMAGE + " blob ," +
            COLUMN_URL + " text "+
            " )";

    

    
    /**
     * Raising this number makes the next open run onUpgrade, which wipes all stored data,
     * favourites and playlists included.
     */
    public static final int DATABASE_VERSION = 8;
        //database name
    public static final String DATABASE_NAME = "softwebi_musio.db";



	//Context of the application
	Context context;

	//Constructor
	public MySQLiteHelper(Context con){
		super(con, DATABASE_NAME,null, DATABASE_VERSION);
	// The context is kept only so that onUpgrade can clear shared preferences.
	this.context = con;
	}
	
	//When the database is created
	@Override
	public void onCreate(SQLiteDatabase db) {
        Log.d("oncreate", "called");
        // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves no
        // partial set of tables.
        db.execSQL(CREATE_FAVOURITE);
        db.execSQL(CREATE_PLAYLIST);
        db.execSQL(CREATE_ADDPLAYLIST);
        db.execSQL(CREATE_BLOCKED_FOLDER);
        db.execSQL(CREATE_SONGS);

	}

    //it is called when the database version increases; drops all tables and shared preferences
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // oldVersion and newVersion are not consulted, so an upgrade from any earlier version
        // takes the same drop-and-recreate path. IF EXISTS tolerates tables that an older schema
        // never had.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCKED_FOLDER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDPLAYLIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SONGS);


        // This runs before onCreate recreates the tables, so preferences and tables are both reset
        // by the time the upgrade returns.
        PreferenceManagerUtil.clearSharedPref(context);
        //creating tables
        onCreate(db);
    }

}

package com.bridelin.musicplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app database for the controllers. All instances share one MySQLiteHelper built on the
 * application context, and the static field database holds its writable connection. The
 * connection is closed only when every DataSource that opened it has closed again, so one
 * caller's close() never closes the database under another caller.
 */
public class DataSource {

    //the shared connection, valid between open() and the last close()
    public static SQLiteDatabase database;

    private static MySQLiteHelper dbHelper;
    private static Context helperContext;
    //number of DataSource objects that are open now
    private static int openCount = 0;

    private boolean isOpen = false;

    //Constructor
    public DataSource(Context con) {
        Context appContext = con.getApplicationContext();
        synchronized (DataSource.class) {
            // One helper per application; a new Application (a new process) gets a new helper.
            if (dbHelper == null || helperContext != appContext) {
                dbHelper = new MySQLiteHelper(appContext);
                helperContext = appContext;
                openCount = 0;
            }
        }
    }

    //opens the database for writing and puts it in the static field
    public void open() {
        synchronized (DataSource.class) {
            database = dbHelper.getWritableDatabase();
            if (!isOpen) {
                isOpen = true;
                openCount++;
            }
        }
    }

    //releases this caller's use; the database closes when no caller is left
    public void close() {
        synchronized (DataSource.class) {
            if (!isOpen) {
                return;
            }
            isOpen = false;
            openCount--;
            if (openCount == 0) {
                dbHelper.close();
            }
        }
    }
}

package com.bridelin.musicplayer.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.bridelin.musicplayer.database.DataSource;
import com.bridelin.musicplayer.database.MySQLiteHelper;
import com.bridelin.musicplayer.models.FolderModel;

import java.util.ArrayList;

/**
 * The blocked folders, one row of TABLE_BLOCKED_FOLDER each. Songs below a blocked folder are left
 * out of the song lists (see MyApplication.refreshSongQuery). Each method opens its own DataSource
 * and closes it before returning.
 */
public class FoldersController {

    //Retreiving all the blocked folders, null when there is none
    public ArrayList<FolderModel> selectAllBlockItems(Context con) {
        ArrayList<FolderModel> folderList = new ArrayList<FolderModel>();
        DataSource dataSource = new DataSource(con);
        Cursor cursor = null;
        dataSource.open();

        cursor = DataSource.database.query(MySQLiteHelper.TABLE_BLOCKED_FOLDER, null, null
                , null, null, null, null);

        int rowCount = cursor.getCount();
        if (rowCount < 1) {
            cursor.close();
            dataSource.close();
            return null;
        }

        FolderModel folderModel;

        cursor.moveToFirst();
        for (int i = 0; i < rowCount; i++) {
            folderModel = new FolderModel();
            folderModel.setId(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_ID)));
            folderModel.setFoldername(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_BLOCK_FOLDER_NAME)));
            folderModel.setFolderpath(cursor.getString(cursor.getColumnIndex(MySQLiteHelper.COLUMN_BLOCK_FOLDER_PATH)));
            folderList.add(folderModel);
            cursor.moveToNext();
        }

        cursor.close();
        dataSource.close();
        return folderList;
    }


    //blocks the folder: stores its name and path, marked blocked, with the time it was blocked
    public void insertIntoBlock(Context con, FolderModel folderModel) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();
        ContentValues newvalues = new ContentValues();
        newvalues.put(MySQLiteHelper.COLUMN_BLOCK_FOLDER_NAME, folderModel.getFoldername());
        newvalues.put(MySQLiteHelper.COLUMN_BLOCK_FOLDER_PATH, folderModel.getFolderpath());
        newvalues.put(MySQLiteHelper.COLUMN_ISBLOCKED, "true");
        newvalues.put(MySQLiteHelper.COLUMN_DATE, String.valueOf(System.currentTimeMillis()));
        long insertId = DataSource.database.insert(MySQLiteHelper.TABLE_BLOCKED_FOLDER, null, newvalues);

        Log.d("insertIntoBlock", " insertId: " + insertId);
        dataSource.close();
    }


    //unblocks the folder stored under this row id
    public void removeFromBlockList(Context con, String id) {
        DataSource dataSource = new DataSource(con);
        dataSource.open();
        String sql = MySQLiteHelper.COLUMN_ID + "=? ";
        String[] args = {id};
        long deletedRows = DataSource.database.delete(MySQLiteHelper.TABLE_BLOCKED_FOLDER, sql, args);

        Log.d("deleteId", "" + deletedRows);
        dataSource.close();
    }

}

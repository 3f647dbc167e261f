package com.bridelin.musicplayer.common;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.provider.MediaStore;

import com.bridelin.musicplayer.controller.FoldersController;
import com.bridelin.musicplayer.models.FolderModel;

import java.util.ArrayList;

/**
 * The application object. Besides the application context it holds the selection the song lists
 * put to the media store: baseSongQuery, then getSongQuery. Callers strip the first " AND " of
 * baseSongQuery, so both parts always start with " AND ". With /storage/emulated/0/WhatsApp
 * blocked the whole selection reads
 * is_music!=0 AND _data NOT LIKE '/storage/emulated/0/WhatsApp/%' ESCAPE '\'.
 */
public class MyApplication extends Application {

    private static Context context;

    //cropped image of the crop screen
    public static byte[] byteArray;

    //music files only
    public static final String baseSongQuery = " AND " + MediaStore.Audio.Media.IS_MUSIC + "!=0";

    //leaves out the songs below each blocked folder; "" when no folder is blocked
    public static String getSongQuery = "";

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    //rebuilds getSongQuery from the blocked folders stored now
    public void refreshSongQuery() {
        StringBuilder query = new StringBuilder();
        FoldersController foldersController = new FoldersController();
        ArrayList<FolderModel> folderModels = foldersController.selectAllBlockItems(this);
        if (folderModels != null) {
            for (FolderModel folderModel : folderModels) {
                // The callers pass their own selection arguments, so the path goes in as an
                // escaped literal rather than as a parameter. LIKE's wildcards in the path are
                // escaped too, so blocking My_Music leaves My Music listed.
                String path = folderModel.getFolderpath().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                query.append(" AND ").append(MediaStore.Audio.Media.DATA).append(" NOT LIKE ")
                        .append(DatabaseUtils.sqlEscapeString(path + "/%")).append(" ESCAPE '\\'");
            }
        }
        getSongQuery = query.toString();
    }
}

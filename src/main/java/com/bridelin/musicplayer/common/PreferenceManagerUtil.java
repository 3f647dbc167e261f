package com.bridelin.musicplayer.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.bridelin.musicplayer.models.SongInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's settings, kept in the default shared preferences. Readers get a default when a key
 * has never been written: IsShuffle "", LastVersion -1, FontFamily "vtks", ThemeStyle "",
 * LastPlayedSong null, LastIndex 0, LastCount 0, Order null, AlbumIdChanged -1.
 */
public class PreferenceManagerUtil {

    private static final String LAST_PLAYED_SONG = "LastPlayedSong";
    private static final String IS_SHUFFLE = "IsShuffle";
    private static final String LAST_INDEX = "LastIndex";
    private static final String ORDER = "Order";
    private static final String FONT_FAMILY = "FontFamily";
    private static final String THEME_STYLE = "ThemeStyle";
    private static final String THEME = "Theme";
    private static final String PLAYBACK_SPEED = "Playbackspeed";
    private static final String LAST_COUNT = "LastCount";
    private static final String LAST_VERSION = "LastVersion";
    private static final String IS_NOTIFICATION_CLICK = "IsNotificationClick";
    private static final String IS_SONGS_LOADEED = "IsSongsLoadeed";
    private static final String IS_FOLDER_BLOCK = "IsFolderBlock";
    private static final String IS_ALBUM_LOADEED = "IsAlbumLoadeed";
    private static final String IS_ALBUM_FOLDER_BLOCK = "IsAlbumFolderBlock";
    private static final String ALBUM_ID_CHANGED = "AlbumIdChanged";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    //the song playing last, stored as Base64 of its Java serialization
    public static void setLastPlayedSong(Context context, SongInfo songInfo) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(songInfo);
            oos.close();
            putString(context, LAST_PLAYED_SONG, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //null until a song has been stored, or when the stored song cannot be read back
    public static SongInfo getLastPlayedSong(Context context) {
        String value = getPreferences(context).getString(LAST_PLAYED_SONG, null);
        if (value == null) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            SongInfo songInfo = (SongInfo) ois.readObject();
            ois.close();
            return songInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //"true" while the queue is shuffled
    public static void setIsShuffle(Context context, String value) {
        putString(context, IS_SHUFFLE, value);
    }

    public static String getIsShuffle(Context context) {
        return getPreferences(context).getString(IS_SHUFFLE, "");
    }

    //position of the last played song in the queue
    public static void setLastIndex(Context context, int value) {
        putInt(context, LAST_INDEX, value);
    }

    public static int getLastIndex(Context context) {
        return getPreferences(context).getInt(LAST_INDEX, 0);
    }

    //sort order of the Songs tab
    public static void setOrder(Context context, String value) {
        putString(context, ORDER, value);
    }

    public static String getOrder(Context context) {
        return getPreferences(context).getString(ORDER, null);
    }

    public static void setFontFamily(Context context, String value) {
        putString(context, FONT_FAMILY, value);
    }

    public static String getFontFamily(Context context) {
        return getPreferences(context).getString(FONT_FAMILY, "vtks");
    }

    public static void setThemeStyle(Context context, String value) {
        putString(context, THEME_STYLE, value);
    }

    public static String getThemeStyle(Context context) {
        return getPreferences(context).getString(THEME_STYLE, "");
    }

    //colour resource id of the theme's primary colour
    public static void setTheme(Context context, int value) {
        putInt(context, THEME, value);
    }

    public static void setPlaybackspeed(Context context, int value) {
        putInt(context, PLAYBACK_SPEED, value);
    }

    //number of songs in the media store at the last launch
    public static void setLastCount(Context context, int value) {
        putInt(context, LAST_COUNT, value);
    }

    public static int getLastCount(Context context) {
        return getPreferences(context).getInt(LAST_COUNT, 0);
    }

    //version code of the last launch, -1 on the first launch
    public static void setLastVersion(Context context, int value) {
        putInt(context, LAST_VERSION, value);
    }

    public static int getLastVersion(Context context) {
        return getPreferences(context).getInt(LAST_VERSION, -1);
    }

    public static void setIsNotificationClick(Context context, String value) {
        putString(context, IS_NOTIFICATION_CLICK, value);
    }

    public static void setIsSongsLoadeed(Context context, String value) {
        putString(context, IS_SONGS_LOADEED, value);
    }

    //"true" after a folder is blocked or unblocked, until the song lists reload
    public static void setIsFolderBlock(Context context, String value) {
        putString(context, IS_FOLDER_BLOCK, value);
    }

    public static String getIsFolderBlock(Context context) {
        return getPreferences(context).getString(IS_FOLDER_BLOCK, "");
    }

    public static void setIsAlbumLoadeed(Context context, String value) {
        putString(context, IS_ALBUM_LOADEED, value);
    }

    //"true" after a folder is blocked or unblocked, until the album and artist grids reload
    public static void setIsAlbumFolderBlock(Context context, String value) {
        putString(context, IS_ALBUM_FOLDER_BLOCK, value);
    }

    public static String getIsAlbumFolderBlock(Context context) {
        return getPreferences(context).getString(IS_ALBUM_FOLDER_BLOCK, "");
    }

    //album whose art has changed, -1 when none
    public static Long getAlbumIdChanged(Context context) {
        return getPreferences(context).getLong(ALBUM_ID_CHANGED, -1L);
    }

    //removes every stored setting
    public static void clearSharedPref(Context context) {
        getPreferences(context).edit().clear().apply();
    }
}

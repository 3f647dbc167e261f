/*
 * Mutable record for one song, filled and read only through setters and getters. The share code
 * treats getSongUrl as a file path and passes getAlbum_id to the album-art lookup. No field is
 * validated or given a default beyond Java's null and zero.
 */
package com.bridelin.musicplayer.models;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class SongInfo implements Serializable{
    private String Songname;
    private String Artistname ;
    /**
     * Holds a filesystem path, which the share code opens with new File.
     */
    private String SongUrl ;
    /**
     * The String id and playlistid sit beside the numeric song_id, and nothing here ties them
     * together.
     */
    private String id;
    private String playlistid;
    private Bitmap bitmap;
    private int dateAdded;
    /**
     * Raw image bytes kept apart from bitmap and drawable; nothing keeps the three in step.
     */
    private byte[] imagestring;
    Drawable drawable;
    /**
     * Boxed, so it may be null; the album-art lookup then returns a null bitmap.
     */
    private Long album_id;
    private String Albumname;
    private Long song_id;

    public Long getSong_id() {
        return song_id;
    }

    public void setSong_id(Long song_id) {
        this.song_id = song_id;
    }

    public String getAlbumname() {
        return Albumname;
    }

    public void setAlbumname(String albumname) {
        Albumname = albumname;
    }

    public Long getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(Long album_id) {
        this.album_id = album_id;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public byte[] getImagestring() {
        return imagestring;
    }

    public void setImagestring(byte[] imagestring) {
        this.imagestring = imagestring;
    }

    public int getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(int dateAdded) {
        this.dateAdded = dateAdded;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPlaylistid() {
        return playlistid;
    }

    public void setPlaylistid(String playlistid) {
        this.playlistid = playlistid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSongname() {
        return Songname;
    }

    public void setSongname(String songname) {
        Songname = songname;
    }

    public String getArtistname() {
        return Artistname;
    }

    public void setArtistname(String artistname) {
        Artistname = artistname;
    }

    public String getSongUrl() {
        return SongUrl;
    }

    public void setSongUrl(String songUrl) {
        SongUrl = songUrl;
    }
}

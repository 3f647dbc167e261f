/*
 * Holds one album's values for display: name, numeric id, art both as a string and as a Drawable,
 * artist, an int error drawable, and a track count kept as a String. Setters store values
 * unchecked, and unset fields stay null or zero.
 */
package com.bridelin.musicplayer.models;

import android.graphics.drawable.Drawable;

public class AlbumModel {
 /**
  * The fields are package-private, so code in this package can bypass the accessors.
  */
 String AlbumName;
 long AlbumID;
 String AlbumArt;
 Drawable drawable;
 String  trackCount;
 String ALbumArtist;
 int  errordrawable;

    public int getErrordrawable() {
        return errordrawable;
    }

    public void setErrordrawable(int errordrawable) {
        this.errordrawable = errordrawable;
    }

    public String getALbumArtist() {
        return ALbumArtist;
    }

    public void setALbumArtist(String ALbumArtist) {
        this.ALbumArtist = ALbumArtist;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public long getAlbumID() {
        return AlbumID;
    }

    public void setAlbumID(long albumID) {
        AlbumID = albumID;
    }

    public String getAlbumName() {
        return AlbumName;
    }

    public void setAlbumName(String albumName) {
        AlbumName = albumName;
    }

    /**
     * Returns the track count string as stored; nothing is counted here.
     */
    public String getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(String trackCount) {
        this.trackCount = trackCount;
    }

    public String getAlbumArt() {
        return AlbumArt;
    }

    public void setAlbumArt(String albumArt) {
        AlbumArt = albumArt;
    }
}

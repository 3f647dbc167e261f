package com.bridelin.musicplayer.models;

/**
 * One row of TABLE_PLAYLIST. The id is the row id as text, e.g. "5"; it is the playlist id the
 * song rows of TABLE_ADDPLAYLIST refer to. The "Create New Playlist" entry of the dialogs has no id.
 */
public class PlaylistItem {
    private String id;
    private String playlistName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }
}

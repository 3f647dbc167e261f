/*
 * Carries a song and position; AlbumListFragment opens EditTagFragment for that song, passing the
 * position as pos.
 */
package com.bridelin.musicplayer.events;

import com.bridelin.musicplayer.models.SongInfo;

public class EditAlbumTagSelectionEvent {
    public SongInfo song;
    public int position;

    public EditAlbumTagSelectionEvent(SongInfo song, int position) {
        this.song = song;
        this.position = position;
    }
}

/*
 * Carries a song and its list position; AlbumListFragment reloads its songs and scrolls to that
 * position when it receives one.
 */
package com.bridelin.musicplayer.events;

import com.bridelin.musicplayer.models.SongInfo;

public class AlbumValueEvent {
    public SongInfo song;
    public int position;

    public AlbumValueEvent(SongInfo song, int position) {
        this.song = song;
        this.position = position;
    }
}

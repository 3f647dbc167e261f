/*
 * Holds a song and position; the queue dialog posts one carrying the first reordered song and 0.
 */
package com.bridelin.musicplayer.events;

import com.bridelin.musicplayer.models.SongInfo;

public class SetNext {
    public SongInfo song;
    public int position;

    public SetNext(SongInfo song, int position) {
        this.song = song;
        this.position = position;
    }
}

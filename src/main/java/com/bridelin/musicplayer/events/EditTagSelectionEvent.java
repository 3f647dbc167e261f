/*
 * Holds a song and an int position in two public fields that the constructor fills.
 */
package com.bridelin.musicplayer.events;

import com.bridelin.musicplayer.models.SongInfo;

public class EditTagSelectionEvent {
    public SongInfo song;
    public int position;

    public EditTagSelectionEvent(SongInfo song, int position) {
        this.song = song;
        this.position = position;
    }
}

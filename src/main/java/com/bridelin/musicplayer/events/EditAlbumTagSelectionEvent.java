package com.bridelin.musicplayer.events;

import com.bridelin.musicplayer.models.SongInfo;

/**
 * EventBus payload that opens EditTagFragment for this song, passing its list position.
 */
public class EditAlbumTagSelectionEvent {
    public SongInfo module;
    public int position;

    public EditAlbumTagSelectionEvent(SongInfo videoModel, int position) {
        this.module = videoModel;
        this.position = position;
    }
}

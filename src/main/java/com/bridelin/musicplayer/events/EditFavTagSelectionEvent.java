package com.bridelin.musicplayer.events;

import com.bridelin.musicplayer.models.SongInfo;

/**
 * EventBus payload that pairs a song with its position in the list.
 */
public class EditFavTagSelectionEvent {
    public SongInfo module;
    public int position;

    public EditFavTagSelectionEvent(SongInfo videoModel, int position) {
        this.module = videoModel;
        this.position = position;
    }
}

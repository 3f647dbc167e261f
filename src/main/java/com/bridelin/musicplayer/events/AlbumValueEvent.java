package com.bridelin.musicplayer.events;

import com.bridelin.musicplayer.models.SongInfo;

/**
 * EventBus payload pairing a song with its list position; AlbumListFragment rescans and scrolls to
 * that position.
 */
public class AlbumValueEvent {
    public SongInfo module;
    public int position;

    public AlbumValueEvent(SongInfo videoModel, int position) {
        this.module = videoModel;
        this.position = position;
    }
}

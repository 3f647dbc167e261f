package com.bridelin.musicplayer.events;

import com.bridelin.musicplayer.models.SongInfo;

/**
 * Posted by CurrentPlayingListDialog with the head of the reordered queue at position 0.
 */
public class SetNext {
    public SongInfo module;
    public int position;

    public SetNext(SongInfo videoModel, int position) {
        this.module = videoModel;
        this.position = position;
    }
}

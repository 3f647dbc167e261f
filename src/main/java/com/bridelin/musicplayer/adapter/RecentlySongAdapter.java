package com.bridelin.musicplayer.adapter;

import android.content.Context;

import com.bridelin.musicplayer.events.EditRecentlyTagSelectionEvent;
import com.bridelin.musicplayer.fragments.RecentlyAddedSongsFragment;
import com.bridelin.musicplayer.models.SongInfo;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * The Recently added tab's list: a SearchAdapter whose edit-tag action goes to
 * RecentlyAddedSongsFragment, and which hands back the list it shows.
 */
public class RecentlySongAdapter extends SearchAdapter {

    public RecentlySongAdapter(Context context, ArrayList<SongInfo> songsList, RecentlyAddedSongsFragment fragment) {
        super(context, songsList);
    }

    public ArrayList<SongInfo> getList() {
        return _songs;
    }

    @Override
    protected void postEditTagEvent(SongInfo songInfo, int pos) {
        EventBus.getDefault().post(new EditRecentlyTagSelectionEvent(songInfo, pos));
    }
}

package com.bridelin.musicplayer.adapter;

import android.content.Context;

import com.bridelin.musicplayer.fragments.SongsFragment;
import com.bridelin.musicplayer.models.SongInfo;

import java.util.ArrayList;

/**
 * The Songs tab's list: a SearchAdapter that also hands back the list it shows.
 */
public class SongAdapter extends SearchAdapter {

    public SongAdapter(Context context, ArrayList<SongInfo> songsList, SongsFragment fragment) {
        super(context, songsList);
    }

    public ArrayList<SongInfo> getList() {
        return _songs;
    }
}

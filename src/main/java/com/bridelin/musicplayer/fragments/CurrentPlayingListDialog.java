/*
 * Bottom sheet that lists the play queue: the shuffle list when the shuffle preference is "true",
 * otherwise SongsFragment._songs. getSongList copies that queue twice, once for the adapter and
 * once as a snapshot for the reset button. Dragging a row reorders the adapter's list, stores the
 * result as HomeActivity._shufflesongs, turns shuffle on and posts SetNext with the new first song
 * at position 0. setdata rebuilds the adapter and attaches the drag helper; it needs the views
 * found in init, so it runs only after onCreateView.
 */
package com.bridelin.musicplayer.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.adapter.CurrentSongListAdapter;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.events.SetNext;
import com.bridelin.musicplayer.models.SongInfo;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class CurrentPlayingListDialog extends BottomSheetDialogFragment {

    private ArrayList<SongInfo> current_song_list;
    /**
     * Snapshot taken when the sheet opens; reset copies it back, and drags never change it.
     */
    private ArrayList<SongInfo> current_dafault_song_list;

    private MyUtils myUtils;
    Bundle bundle;
    RecyclerView recyclerView;
    Button btnReset;
    private CurrentSongListAdapter activityAdapter;

    /**
     * Returns a fresh instance with no arguments set, so bundle stays null unless the caller adds
     * some.
     */
    public static CurrentPlayingListDialog getInstance() {
        return new CurrentPlayingListDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.current_playing_songs, container, false);
        bundle = getArguments();
        myUtils = new MyUtils();
        init(view);
        return view;
    }


    private void init(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        btnReset = (Button) view.findViewById(R.id.btnReset);
        getSongList();
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copying into a new list means the snapshot is never the list the adapter
                // reorders.
                current_song_list=new ArrayList<>();
                current_song_list.addAll(current_dafault_song_list);
                setdata();
                if (current_dafault_song_list.size() > 0) {
                    Log.d("currentafterchaNGE", current_dafault_song_list.get(0).getSongname());
                }
            }
        });
    }

    private void getSongList() {
        Log.d("getSongList", "getSongList");
        current_song_list = new ArrayList<>();
        current_dafault_song_list = new ArrayList<>();
        if (PreferenceManagerUtil.getIsShuffle(getActivity()).equals("true")) {
            Log.d("getSongList", "true");
            current_song_list.addAll(HomeActivity._shufflesongs);
            current_dafault_song_list.addAll(HomeActivity._shufflesongs);
        } else {
            Log.d("getSongList", "false");
            current_song_list.addAll(SongsFragment._songs);
            current_dafault_song_list.addAll(SongsFragment._songs);
        }

        // With an empty queue setdata is skipped, so no adapter or drag helper exists until reset
        // is pressed.
        if (current_song_list != null && current_song_list.size() > 0) {
            setdata();
        }
    }

    ItemTouchHelper itemTouchHelper;

    /**
     * Rows can be dragged up or down; a right swipe only redraws the row.
     */
    ItemTouchHelper.SimpleCallback simpleCallbackItemTouchHelper = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
            ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            viewHolder.getAdapterPosition();
            target.getAdapterPosition();
            // Each move step swaps positions in the adapter and rewrites the shuffle queue from
            // its new order, then SetNext announces the queue's head.
            activityAdapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            HomeActivity._shufflesongs = activityAdapter.getReorderList();
            PreferenceManagerUtil.setIsShuffle(getActivity(), "true");
            EventBus.getDefault().post(new SetNext(HomeActivity._shufflesongs.get(0), 0));
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // The row slides back: a swipe removes nothing from the queue.
            activityAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
        }
    };

    /**
     * Requires setdata to have run first, because setdata creates itemTouchHelper.
     */
    public void startDragging(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    private void setdata() {
        // One helper serves every call; attaching it again to the same RecyclerView does nothing.
        if (itemTouchHelper == null) {
            itemTouchHelper = new ItemTouchHelper(simpleCallbackItemTouchHelper);
        }
        // Each call installs a new adapter over current_song_list, so after a reset the restored
        // order is shown.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        activityAdapter = new CurrentSongListAdapter(getActivity(), current_song_list, this);
        recyclerView.setAdapter(activityAdapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
}

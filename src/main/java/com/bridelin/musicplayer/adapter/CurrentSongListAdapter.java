/*
 * Shows the songs of the current play queue, each row with song name and artist, and lets the user
 * reorder and select rows. Touching a row's thumbnail hands that row's holder to the dialog, which
 * drives the drag, and moveItem applies each move to the song list. That list is the one passed to
 * the constructor, so getReorderList returns the caller's own list in its new order. Selection is
 * a separate map of row positions, changed through toggleSelection, selectView and
 * removeSelection, and each change redraws the rows so their highlight updates.
 */
package com.bridelin.musicplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.controller.PlaylistController;
import com.bridelin.musicplayer.fragments.CurrentPlayingListDialog;
import com.bridelin.musicplayer.models.SongInfo;

import java.util.ArrayList;

public class CurrentSongListAdapter extends RecyclerView.Adapter<CurrentSongListAdapter.SongHolder> {

    public interface OnItemClickListener {
        void onItemClick(Button b, View view, SongInfo obj, int pos);
    }

    private OnItemClickListener mOnItemClickListener;


    PlaylistController playlistController;

    /**
     * Replaced by the constructor argument, so every move changes the caller's list and no copy is
     * kept.
     */
    private ArrayList<SongInfo> _songs = new ArrayList<SongInfo>();
    private Context context;
    /**
     * Keyed by row position; only selected positions are stored because deselecting deletes the
     * key, and a missing key reads as false.
     */
    private SparseBooleanArray mSelectedItemsIds;

    CurrentPlayingListDialog listDialog;

    public CurrentSongListAdapter(Context context, ArrayList<SongInfo> songsArrayList, CurrentPlayingListDialog listDialog) {
        this.context = context;
        this._songs = songsArrayList;
        this.listDialog = listDialog;
        playlistController = new PlaylistController();
        mSelectedItemsIds = new SparseBooleanArray();
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.current_songs_item, parent, false);
        return new SongHolder(itemView);
    }

    /**
     * Removing first and then inserting at toPosition in the shorter list leaves the song exactly
     * at toPosition: moving 0 to 2 in [A,B,C] gives [B,C,A]. The selection map is keyed by
     * position and is not changed here.
     */
    public void moveItem(int fromPosition, int toPosition) {
        SongInfo song = _songs.get(fromPosition);
        _songs.remove(fromPosition);
        _songs.add(toPosition, song);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onBindViewHolder(final SongHolder songHolder, final int i) {
        final SongInfo songInfo = _songs.get(i);
        songHolder.tvSongName.setText(songInfo.getSongname());
        songHolder.tvSongArtist.setText(songInfo.getArtistname());
        // The drag starts as soon as the finger goes down, with no long press. Returning true
        // consumes every touch event on the thumbnail.
        songHolder.imgThumbnail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Start drag
                    listDialog.startDragging(songHolder);
                }
                return true;
            }
        });
        // Both branches set a background because holders are recycled; without the else branch a
        // reused row would keep an earlier highlight.
        if (mSelectedItemsIds.get(i)) {
            songHolder.itemView.setBackgroundColor(0x9934b5e4);
        } else {
            songHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    /**
     * A position not in the map reads as false, so the first toggle selects it and the second one
     * deselects it.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Clears every selection at once by replacing the map, then redraws all rows so no highlight
     * remains.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }


    /**
     * Selecting stores true and deselecting removes the key, which keeps the map limited to
     * selected rows. All rows are rebound afterwards, not just the changed one.
     */
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    public ArrayList<SongInfo> getReorderList() {
        return _songs;
    }

    @Override
    public int getItemCount() {
        return _songs.size();
    }

    public class SongHolder extends RecyclerView.ViewHolder {
        public TextView tvSongName;
        public TextView tvSongArtist;
        View view;

        ImageView imgThumbnail;
        public Button btnAction;

        public SongHolder(View view) {
            super(view);
            this.view = view;
            tvSongName = (TextView) view.findViewById(R.id.tvSongName);
            tvSongArtist = (TextView) view.findViewById(R.id.tvArtistName);
            btnAction = (Button) view.findViewById(R.id.btnPlay);
            imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
        }
    }


}

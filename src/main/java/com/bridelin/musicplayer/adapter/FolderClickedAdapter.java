/*
 * Shows a list of plain strings in folder_clicked rows, using each string as the row's text. A
 * tapped row sends its string, its position and the type "item" to an optional listener. The
 * adapter also carries a helper that decodes a track's embedded cover image.
 */
package com.bridelin.musicplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.controller.FoldersController;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class FolderClickedAdapter extends RecyclerView.Adapter<FolderClickedAdapter.SongHolder> {
    private Context context;
    /**
     * The constructor swaps this empty list for the caller's list reference, so the adapter always
     * shows that list's current contents.
     */
    private ArrayList<String> _songs = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public FolderClickedAdapter(Context context, ArrayList<String> _songs) {
        this.context = context;
        this._songs = _songs;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.folder_clicked, parent, false);
        return new SongHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SongHolder holder, final int position) {

        FoldersController foldersController=new FoldersController();
        foldersController.selectAllBlockItems(context);

        // The string itself is the displayed text; no formatting or lookup is applied.
        holder.tvFolderName.setText(_songs.get(position));

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // The string is read from the list when the tap happens, at the position
                    // captured at bind time.
                    mOnItemClickListener.onItemClick(view, _songs.get(position), position,"item");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _songs.size();
    }

    /**
     * Returns the decoded embedded picture of the track at uri. It returns null when there is no
     * picture or when any exception is thrown, and the retriever is always released.
     */
    public Bitmap coverpicture(String uri) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            byte[] data;
            try {
                mmr.setDataSource(uri);
                data = mmr.getEmbeddedPicture();
            } finally {
                mmr.release();
            }

            if (data != null) {
                return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public interface OnItemClickListener {
        /**
         * folderName is the row's string exactly as stored in the list.
         */
        void onItemClick(View view, String folderName, int position,String type);
    }

    public class SongHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tvFolderName;
        ImageView overflow;

        public SongHolder(View itemView) {
            super(itemView);
            this.view = itemView;

            // Only the name view is looked up in this layout.
            tvFolderName = (TextView) itemView.findViewById(R.id.tvFolderName);

        }
    }
}

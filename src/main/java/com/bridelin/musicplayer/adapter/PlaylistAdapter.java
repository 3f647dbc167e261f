/*
 * Displays playlists from a list of PlaylistItem entries, each with its name, a thumbnail picked
 * by row position and a delete icon. A row tap passes the item and its position to an optional
 * listener. The delete icon opens a warning dialog through MyUtils. On confirmation,
 * PlaylistController removes the playlist and its songs by id, and the entry is dropped from the
 * shared list before the view is notified.
 */
package com.bridelin.musicplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.common.DialogClick;
import com.bridelin.musicplayer.common.MyApplication;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.controller.PlaylistController;
import com.bridelin.musicplayer.models.PlaylistItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.SongHolder> {
    private Context context;
    /**
     * Public, so outside code can reach the same list the adapter displays; the constructor
     * replaces this initial list with the caller's reference.
     */
    public ArrayList<PlaylistItem> _songs = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    PlaylistController playlistController;

    public PlaylistAdapter(Context context, ArrayList<PlaylistItem> _songs) {
        this.context = context;
        this._songs = _songs;
        this.playlistController = new PlaylistController();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_playlist, parent, false);
        return new SongHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SongHolder holder, final int position) {

        final PlaylistItem playlistItem = _songs.get(position);

        holder.tvPlaylistname.setText(_songs.get(position).getPlaylistName());

        // thumbnails cycle through playlist_1 .. playlist_10
        String imagename="";
        // The drawable number is (position+1) mod 10, with 0 mapped to 10. For example, position 0
        // gives playlist_1, position 9 gives (10)%10 == 0 and so playlist_10, and position 12
        // gives 13%10 = 3 and so playlist_3.
        if ((position+1)%10 == 0){
            imagename="playlist_10";
        }
        else {
            int imageNumber=(position+1)%10;
            imagename="playlist_"+imageNumber;
        }
        Log.d("imagename",imagename);
        // The drawable name is turned into a resource id at run time by GetImage.
        holder.imgThumbnail.setImageDrawable(GetImage(context,imagename));

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, playlistItem, position);
                }
            }
        });

        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyUtils.showWarningDialog(context, "Delete Playlist", "Do you want to delete this playlist?", new DialogClick() {
                    @Override
                    public void onPositive(Object data) {
                        // Both calls use the same playlist id: first the playlist record is
                        // removed, then its song entries.
                        playlistController.removePlayList(context, playlistItem.getId());
                        playlistController.removePlayListSongs(context, playlistItem.getId());
                        // Removes by the position captured when this row was bound, from the same
                        // list that getItemCount reads.
                        _songs.remove(position);
                        notifyDataSetChanged();
                        notifyItemRemoved(position);
                    }

                    @Override
                    public void onNegative(String data) {

                    }
                });
            }
        });
    }

    /**
     * Resolves the drawable by name through getIdentifier, using the package name from
     * MyApplication's context rather than from the context passed in.
     */
    public static Drawable GetImage(Context context, String imagename) {
        return ContextCompat.getDrawable(context, context.getResources().getIdentifier(imagename, "drawable", MyApplication.getContext().getPackageName()));
    }

    @Override
    public int getItemCount() {
        return _songs.size();
    }

    /**
     * Decodes the embedded cover picture of the track at uri. It returns null when the track has
     * none or when any exception is thrown, and the retriever is released in the finally block.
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
         * Receives the row's view, the bound PlaylistItem and the position captured when the row
         * was bound.
         */
        void onItemClick(View view, PlaylistItem playlistItem, int position);
    }

    public class SongHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tvPlaylistname;
        /**
         * imgDelete opens the delete confirmation; imgThumbnail shows the position-based drawable.
         */
        ImageView imgThumbnail, imgDelete;

        public SongHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            tvPlaylistname = (TextView) itemView.findViewById(R.id.tvPlaylistname);
            imgThumbnail = (ImageView) itemView.findViewById(R.id.imgThumbnail);
            imgDelete = (ImageView) itemView.findViewById(R.id.imgDelete);

        }
    }
}

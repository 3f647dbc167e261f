/*
 * Shows a list of albums as cards in a RecyclerView, each with the album name, a track-count line
 * and a cover image. onCreateViewHolder inflates a card, and SongHolder caches its child views.
 * onBindViewHolder fills those views from the AlbumModel at that position. It loads the cover with
 * Glide when the model has an art path and a random drawable from MyUtils otherwise, and it sizes
 * the cover from the screen width. Card taps go to the listener registered with
 * setOnItemClickListener, together with the album, its position and the holder, while the popup
 * menu items only show short toasts.
 */
package com.bridelin.musicplayer.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.models.AlbumModel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.SongHolder> {

    private Activity context;
    private ArrayList<AlbumModel> _songs;
    /**
     * Null until setOnItemClickListener is called; card taps are ignored while it is null.
     */
    private AlbumAdapter.OnItemClickListener mOnItemClickListener;


    /**
     * Keeps the caller's list object itself, so later changes to that list show up here once the
     * adapter is notified; the empty list made first is replaced at once.
     */
    public AlbumAdapter(Activity context, ArrayList<AlbumModel> songArrayList) {
        this._songs = new ArrayList<>();
        this.context = context;
        this._songs = songArrayList;

    }

    public void setOnItemClickListener(AlbumAdapter.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.album_card, parent, false);
        return new SongHolder(view);
    }

    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_album, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener());
        popup.show();
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {
        final AlbumModel album = _songs.get(position);
        final SongHolder songHolder = holder;

        songHolder.title.setText(album.getAlbumName());
        songHolder.count.setText(album.getTrackCount() + " songs");

        // With an art path, Glide loads it and caches both source and result on disk, showing the
        // model's error drawable if loading fails; without one, a random drawable from MyUtils is
        // shown instead.
        if (album.getAlbumArt() != null) {
            Log.d("albumart", album.getAlbumArt());
            Glide.with(context)
                    .load(album.getAlbumArt())
                    .error(album.getErrordrawable())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(songHolder.thumbnail);
        } else
            songHolder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context, MyUtils.getRandomImage()));

        // thumbnail height is 40% of the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float screenWidth = metrics.widthPixels;
        float density = context.getResources().getDisplayMetrics().density;
        float dpWidth = screenWidth / density;

        // For example, a 1080 px wide screen at density 3 is 360 dp wide, giving round(144.0) =
        // 144 dp, which becomes 432 px.
        int imageHeight = (int) Math.round(dpWidth*0.4);
        float pixel = imageHeight * density;
        // The height is written into the existing layout params, so it takes effect on the view's
        // next layout pass.
        songHolder.thumbnail.getLayoutParams().height = (int) pixel;


        songHolder.card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(songHolder.btnAction, view, album, position, songHolder);
                }
            }
        });

        // The overflow icon is hidden on every bind, so its popup listener only matters if
        // something else makes the icon visible.
        songHolder.overflow.setVisibility(View.GONE);
        songHolder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(songHolder.overflow);
            }
        });


    }

    @Override
    public int getItemCount() {
        return _songs.size();
    }


    //interface for album list click events
    public interface OnItemClickListener {
        void onItemClick(Button btnAction, View view, AlbumModel albumData, int position, SongHolder songHolder);
    }

    /**
     * Reads the picture embedded in the media file at url and decodes it; returns null when the
     * file has no embedded picture, when decoding fails, or when any exception is thrown.
     */
    public Bitmap coverpicture(String url) {
        try {
            MediaMetadataRetriever retriver = new MediaMetadataRetriever();
            byte[] b;
            try {
                retriver.setDataSource(url);
                b = retriver.getEmbeddedPicture();
            } finally {
                // Released in finally so the retriever is freed even when setDataSource throws.
                retriver.release();
            }
            if (b != null) {
                InputStream inputStream = new ByteArrayInputStream(b);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                return bitmap;

            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public class SongHolder extends RecyclerView.ViewHolder {
        public View view;
        TextView title, count;
        public ImageView thumbnail;
        public CardView card_view;
        ImageView overflow;
        Button btnAction;


        public SongHolder(View view) {
            super(view);
            this.view = view;
            title = (TextView) view.findViewById(R.id.title);
            count = (TextView) view.findViewById(R.id.count);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            card_view = (CardView) view.findViewById(R.id.card_view);
            overflow = (ImageView) view.findViewById(R.id.overflow);
        }
    }

    /**
     * Click listener for popup menu items
     */

    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        public MyMenuItemClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Both handled items show a toast and return true to mark the click consumed; any
            // other item returns false.
            switch (menuItem.getItemId()) {
                case R.id.action_add_favourite:
                    Toast.makeText(context, "Add to favourite", Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.action_play_next:
                    Toast.makeText(context, "Add to playlist", Toast.LENGTH_SHORT).show();
                    return true;
                default:
            }
            return false;
        }
    }


}

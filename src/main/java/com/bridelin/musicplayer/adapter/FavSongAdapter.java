/*
 * Lists the user's favourite songs in rows that show name, artist and album art, with the song now
 * playing drawn in its own colour. A row click goes to the registered OnItemClickListener, and the
 * overflow icon opens a popup whose actions go through MyMenuItemClickListener. Those actions add
 * the song to a playlist, open the ringtone screen, post a tag-edit event, share the song,
 * dedicate it, or remove it from favourites. Album art comes from the media store album-art
 * content URI through getAlbumart. If none is found, the row tries CacheStore and then a
 * placeholder drawable. Playlist storage is reached through PlaylistController, and favourite
 * storage through SongsController.
 */
package com.bridelin.musicplayer.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.activity.SetRingToneActivity;
import com.bridelin.musicplayer.common.CacheStore;
import com.bridelin.musicplayer.common.DialogClick;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.controller.PlaylistController;
import com.bridelin.musicplayer.controller.SongsController;
import com.bridelin.musicplayer.events.EditFavTagSelectionEvent;
import com.bridelin.musicplayer.models.PlaylistItem;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class FavSongAdapter extends RecyclerView.Adapter<FavSongAdapter.SongHolder> {

    public interface OnItemClickListener {
        void onItemClick(Button b, View view, SongInfo obj, int pos);
    }

    private OnItemClickListener mOnItemClickListener;

    /**
     * Used by deleteDialog to drop a song from the favourite store.
     */
    SongsController songsController;

    PlaylistController playlistController;

    /**
     * Holds the caller's list itself, because the constructor replaces this empty list; removals
     * in deleteDialog therefore change the caller's list too.
     */
    private ArrayList<SongInfo> _songs = new ArrayList<SongInfo>();
    private Context context;

    public FavSongAdapter(Context context, ArrayList<SongInfo> songsArrayList) {
        this.context = context;
        this._songs = songsArrayList;
        songsController = new SongsController();
        playlistController = new PlaylistController();
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_songs, parent, false);
        return new SongHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SongHolder songHolder, final int position) {
        final SongInfo songInfo = _songs.get(position);
        songHolder.tvSongName.setText(_songs.get(position).getSongname());
        songHolder.tvSongArtist.setText(_songs.get(position).getArtistname());

        // getAlbumart runs on every bind, on the calling thread; a null result falls through to
        // the cache lookup.
        final Bitmap bitmap = getAlbumart(_songs.get(position).getAlbum_id());
        // The key is the decimal string of the album id, cut to int, times three; an album id of 7
        // looks up "21".
        String cacheKey = String.valueOf(songInfo.getAlbum_id().intValue() * 3);
        if (bitmap != null) {
            Glide.with(context)
                    .load(bitmap)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(songHolder.imgThumbnail);
        } else {
            Bitmap cacheBitmap = CacheStore.getInstance().getCacheFile(cacheKey);
            // Neither the media store nor CacheStore had art, so a drawable picked by
            // MyUtils.getRandomImage is shown instead.
            if (cacheBitmap == null) {
                songHolder.imgThumbnail.setImageDrawable(ContextCompat.getDrawable(context, MyUtils.getRandomImage()));
            } else {
                songHolder.imgThumbnail.setImageBitmap(cacheBitmap);
            }
        }
        // Both text colours are set in each branch, so a recycled row never keeps the now-playing
        // colour.
        if (MyUtils.isCurrentPlaying(context, songInfo.getSongUrl())) {
            songHolder.tvSongName.setTextColor(ContextCompat.getColor(context, R.color.current_song));
            songHolder.tvSongArtist.setTextColor(ContextCompat.getColor(context, R.color.current_song));
        } else {
            songHolder.tvSongName.setTextColor(ContextCompat.getColor(context, R.color.black));
            songHolder.tvSongArtist.setTextColor(ContextCompat.getColor(context, R.color.darkgray));
        }
        // position is the one captured at bind time, and it is passed unchanged to the listener
        // and to the popup menu.
        songHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(songHolder.btnAction, v, songInfo, position);
                }
            }
        });
        songHolder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(songHolder.overflow, songInfo, position);
            }
        });

    }

    /**
     * The shared album menu is inflated, but its add-to-favourite entry is hidden, so that case in
     * MyMenuItemClickListener cannot be chosen from this popup.
     */
    private void showPopupMenu(View view, SongInfo songInfo, int pos) {

        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_album, popup.getMenu());
        MenuItem menuItem = popup.getMenu().findItem(R.id.action_add_favourite);
        menuItem.setVisible(false);
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(songInfo, pos));
        popup.show();
    }

    /**
     * On confirmation the song is deleted from the favourite store by its URL and removed from the
     * list at pos, then the list is redrawn. The negative choice does nothing.
     */
    private void deleteDialog(final SongInfo songInfo, final int pos) {
        MyUtils.showWarningDialog(context, "Remove Songs ", "Do you want to remove song from playlist?", new DialogClick() {
            @Override
            public void onPositive(Object value) {
                songsController.removeFromFavList(context, songInfo.getSongUrl());
                _songs.remove(pos);
                FavSongAdapter.this.notifyDataSetChanged();
                FavSongAdapter.this.notifyItemRemoved(pos);

            }

            @Override
            public void onNegative(String data) {

            }
        });

    }

    /**
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        /**
         * The song and row position fixed when the popup was opened, and used for whichever item
         * is chosen.
         */
        SongInfo songInfo;
        int pos;

        public MyMenuItemClickListener(SongInfo songInfo, int pos) {
            this.songInfo = songInfo;
            this.pos = pos;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Each handled item returns true to mark the click consumed; any other id falls
            // through to return false.
            switch (menuItem.getItemId()) {
                case R.id.action_play_next:
                    showAllPlaylistDialog(songInfo);
                    // The static HomeActivity flag is set as soon as the dialog is shown, before a
                    // playlist is picked.
                    HomeActivity.playlistchanged = true;
                    return true;
                case R.id.action_ringtone:
                    Intent intent = new Intent(context, SetRingToneActivity.class);
                    intent.putExtra("song", songInfo);
                    context.startActivity(intent);
                    return true;
                case R.id.action_edittag:
                    Log.d("Clicked", "clicked");
                    // Tag editing is passed on as an event carrying the song and its row position,
                    // for a subscriber on the default EventBus.
                    EventBus.getDefault().post(new EditFavTagSelectionEvent(songInfo, pos));
                    return true;
                case R.id.action_share:
                    String sharedVia = context.getString(R.string.Shared_via);
                    String appName = context.getString(R.string.app_name);
                    showShareDialog(sharedVia + " " + appName, songInfo);
                    return true;
                case R.id.action_dedicate:
                    Bitmap albumImage = getAlbumart(songInfo.getAlbum_id());
                    // Passes the decoded album bitmap and the path MyUtils.getPath returns for it;
                    // the bitmap is null when getAlbumart finds no art.
                    MyUtils.showDedicatedDialog(context, songInfo, albumImage, MyUtils.getPath(context, albumImage));
                    return true;
                case R.id.action_add_favourite:
                    SongsController songsController = new SongsController();
                    songsController.insertIntoFav(context, songInfo);
                    HomeActivity.favDataChanged = true;
                    Toast.makeText(context, "Song added to Favourite", Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.action_delete:
                    deleteDialog(songInfo, pos);
                    return true;
                default:
            }
            return false;
        }
    }


    /**
     * Appends album_id to the media store album-art URI, opens that entry for reading and decodes
     * its descriptor into a bitmap. Any exception is swallowed and gives null. That includes a
     * missing art entry, for which openFileDescriptor throws, and a null album_id, whose unboxing
     * fails inside the try.
     */
    public Bitmap getAlbumart(Long album_id) {
        Bitmap bm = null;
        try {
            final Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");

            // The descriptor is closed only after decoding, because the bitmap is read straight
            // from it.
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                bm = BitmapFactory.decodeFileDescriptor(fd);
                pfd.close();
            }
        } catch (Exception e) {
        }
        return bm;
    }


    /**
     * Shares two files through the FileProvider whose authority is the package name followed by
     * ".provider": the album art at the path MyUtils.getPath gives, and the song file itself. The
     * message text is followed by a store listing address built from the package name.
     */
    private void showShareDialog(String message, SongInfo songInfo) {

        final String appPackageName = context.getPackageName();

        ArrayList<Uri> files = new ArrayList<>();
        Bitmap bitmap = getAlbumart(songInfo.getAlbum_id());
        Uri uri1 = FileProvider.getUriForFile(context, context.getApplicationContext()
                .getPackageName() + ".provider", new File(MyUtils.getPath(context, bitmap)));
        Uri uri2 = FileProvider.getUriForFile(context, context.getApplicationContext()
                .getPackageName() + ".provider", new File(songInfo.getSongUrl()));
        files.add(uri1);
        files.add(uri2);

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message + " \n " + "https://play.google.com/store/apps/details?id=" + appPackageName);
        // The wildcard type covers both the image and the audio attachment; the read flag lets the
        // chosen app open both content URIs.
        shareIntent.setType("*/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "Share audio File"));
    }

    /**
     * This method shows all available playlists
     */
    void showAllPlaylistDialog(final SongInfo songInfo) {
        ArrayList<PlaylistItem> items = playlistController.selectAllPlaylists(context);
        PlaylistItem newPlaylist = new PlaylistItem();
        newPlaylist.setPlaylistName("Create New Playlist");
        PlaylistItem[] createEntry = new PlaylistItem[]{newPlaylist};

        PlaylistItem[] playlists = new PlaylistItem[]{};
        // A null or empty result leaves only the create entry in the dialog.
        if (items != null && items.size() > 0) {
            playlists = items.toArray(new PlaylistItem[items.size()]);
        }
        // The create entry comes first and stored playlists follow, so index 0 always means create
        // and index n is stored playlist n-1. With two playlists the dialog shows three names.
        final PlaylistItem[] result = new PlaylistItem[createEntry.length + playlists.length];
        System.arraycopy(createEntry, 0, result, 0, createEntry.length);
        System.arraycopy(playlists, 0, result, createEntry.length, playlists.length);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select Playlist");
        String[] dialogCharSequenceArray = new String[result.length];
        for (int i = 0; i < result.length; i++) {
            dialogCharSequenceArray[i] = result[i].getPlaylistName();
        }

        builder.setItems(dialogCharSequenceArray, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Any index other than 0 inserts the song into that playlist, unless
                // checkIteminplaylist reports the song URL is already there; in that case a toast
                // is shown instead.
                if (which == 0) {
                    showCreatePlaylistDialog(songInfo);
                } else {
                    if (!playlistController.checkIteminplaylist(context, result[which].getId(), songInfo.getSongUrl())) {
                        playlistController.insertIntoPlaylist(context, result[which].getId(), songInfo);
                    } else {
                        Toast.makeText(context, "Item already in playlist", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Create Playlist and insert a new item into It.
     */
    void showCreatePlaylistDialog(final SongInfo songInfo) {

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.prompts, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set prompts.xml to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

        // Back and outside taps cannot dismiss the prompt, so only Create or Cancel close it.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The trimmed name is checked first, so a name already in use only shows a
                        // toast. Otherwise the new playlist's row id is cast to int and turned
                        // into a string for insertIntoPlaylist.
                        if (!playlistController.checkinplaylist(context, userInput.getText().toString().trim())) {
                            long playlistid = playlistController.addNewPlaylist(context, userInput.getText().toString().trim());
                            playlistController.insertIntoPlaylist(context, (int) playlistid + "", songInfo);
                        } else {
                            Toast.makeText(context, "Playlist already present", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public int getItemCount() {
        return _songs.size();
    }

    /**
     * Looks up the row_songs views once per inflated row, so binding does not search the view tree
     * again.
     */
    public class SongHolder extends RecyclerView.ViewHolder {
        public TextView tvSongName;
        public TextView tvSongArtist;
        View view;

        ImageView overflow;
        ImageView imgThumbnail;
        public Button btnAction;

        public SongHolder(View view) {
            super(view);
            this.view = view;
            overflow = (ImageView) view.findViewById(R.id.overflow);
            tvSongName = (TextView) view.findViewById(R.id.tvSongName);
            tvSongArtist = (TextView) view.findViewById(R.id.tvArtistName);
            btnAction = (Button) view.findViewById(R.id.btnPlay);
            imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
        }
    }

    /**
     * Reads the picture embedded in the audio file at path and decodes it. The retriever is
     * released in finally even when setDataSource throws. A failure, or a file with no embedded
     * picture, returns null.
     */
    public Bitmap coverpicture(String path) {
        byte[] data;
        Bitmap picture = null;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            try {
                mediaMetadataRetriever.setDataSource(path);
                data = mediaMetadataRetriever.getEmbeddedPicture();
            } finally {
                mediaMetadataRetriever.release();
            }
            if (data != null) {
                picture = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return picture;
    }

}

/*
 * Shows the songs of one playlist in a RecyclerView and carries out the actions offered on each
 * row. Binding fills a row with the song's name, artist and a thumbnail, taken from media store
 * album art if there is any, else from a bitmap in the shared CacheStore, else from a drawable
 * picked by MyUtils. Rows for the song that MyUtils reports as playing get a highlight colour. Row
 * taps go to an OnItemClickListener set by the owner. The overflow icon opens a popup menu whose
 * items lead to playlist dialogs, favourites, sharing, removal, ringtone, tag editing or
 * dedication. The adapter keeps the caller's song list and changes it in place when a song is
 * removed, using a PlaylistController made in the constructor.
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
import com.bridelin.musicplayer.events.EditPlaylistTagSelectionEvent;
import com.bridelin.musicplayer.models.PlaylistItem;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class PlaylistSongAdapter extends RecyclerView.Adapter<PlaylistSongAdapter.SongHolder> {


    /**
     * The empty list is replaced in the constructor, so binding, counting and removal all work on
     * the list object the caller passed in.
     */
    private ArrayList<SongInfo> _songs = new ArrayList<>();
    private Context context;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Id of the playlist on screen, which is handed to PlaylistController when a song is removed
     * from it.
     */
    String playlistid;
    PlaylistController playlistController;

    /**
     * The list is stored by reference, so the caller sees removals made by this adapter. The
     * context is used for inflating, resources, dialogs, toasts and starting activities.
     */
    public PlaylistSongAdapter(Context context, ArrayList<SongInfo> songs,String playlistid) {
        this.context = context;
        this._songs = songs;
        this.playlistid = playlistid;
        playlistController = new PlaylistController();

    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Receives the row's play button, the clicked view, the bound song and the position it was
     * bound at.
     */
    public interface OnItemClickListener {

        void onItemClick(Button btnplay, View v, SongInfo songInfo, int position);
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate layout
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_songs, parent, false);
        // set view holder
        return new SongHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SongHolder songHolder, final int position) {
        // set data/text
        final SongInfo song = _songs.get(position);
        // The row text and the cache key below both come from the song at this position.
        songHolder.tvSongName.setText(_songs.get(position).getSongname());
        songHolder.tvSongArtist.setText(_songs.get(position).getArtistname());
        // Returns null when the album has no art or reading fails, and that picks the
        // cache-or-placeholder branch below.
        Bitmap bmp = getAlbumart(_songs.get(position).getAlbum_id());
        // The key is the album id truncated to int and tripled, so album id 12 gives the key "36".
        String cacheKey = String.valueOf(song.getAlbum_id().intValue() * 3);

        if (bmp != null) {
            Glide.with(context)
                    .load(bmp)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(songHolder.imgThumbnail);
        } else {
            Bitmap cacheBmp = CacheStore.getInstance().getCacheFile(cacheKey);
            if (cacheBmp == null)
                songHolder.imgThumbnail.setImageDrawable(ContextCompat.getDrawable(context, MyUtils.getRandomImage()));
            else
                songHolder.imgThumbnail.setImageBitmap(cacheBmp);
        }

        // Both branches set the colours because holders are recycled. Without the else branch, a
        // reused row could keep the highlight of an earlier song.
        if (MyUtils.isCurrentPlaying(context, song.getSongUrl())) {
            songHolder.tvSongName.setTextColor(ContextCompat.getColor(context, R.color.current_song));
            songHolder.tvSongArtist.setTextColor(ContextCompat.getColor(context, R.color.current_song));
        } else {
            songHolder.tvSongName.setTextColor(ContextCompat.getColor(context, R.color.black));
            songHolder.tvSongArtist.setTextColor(ContextCompat.getColor(context, R.color.darkgray));

        }
        // forward row clicks to the item click listener

        songHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position passed on is the one captured when this row was bound, not one read
                // at the moment of the click.
                if (mOnItemClickListener != null) {
                    // send selected song in callback
                    mOnItemClickListener.onItemClick(songHolder.btnAction, v, song, position);
                }
            }
        });

        songHolder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(songHolder.overflow, song, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count always follows the shared list, including after a removal.
        return _songs.size();
    }


    /**
     * Looks up the row's child views once per inflated row, so binding does not search the view
     * tree again.
     */
    public class SongHolder extends RecyclerView.ViewHolder {
        Button btnAction;
        TextView tvSongName, tvSongArtist;
        ImageView imgThumbnail;
        View view;
        ImageView overflow;

        public SongHolder(View itemView) {
            super(itemView);
            // get reference to the views of row_songs.xml
            this.view = itemView;
            overflow = (ImageView) itemView.findViewById(R.id.overflow);
            tvSongName = (TextView) itemView.findViewById(R.id.tvSongName);
            tvSongArtist = (TextView) itemView.findViewById(R.id.tvArtistName);
            btnAction = (Button) itemView.findViewById(R.id.btnPlay);
            imgThumbnail = (ImageView) itemView.findViewById(R.id.imgThumbnail);

        }
    }

    /**
     * Each tap builds a new popup whose listener is tied to this row's song and its bound
     * position.
     */
    private void showPopupMenu(View view, SongInfo songInfo, int position) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_album, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(songInfo, position));
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        /**
         * Snapshot of the song and position at the time the menu was opened.
         */
        SongInfo songInfo;
        int pos;

        public MyMenuItemClickListener(SongInfo songInfo, int pos) {
            this.songInfo = songInfo;
            this.pos = pos;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Handled items return true to consume the click. Ids that match no case fall through
            // to return false.
            switch (menuItem.getItemId()) {
                case R.id.action_play_next:
                    showAllPlaylistDialog(songInfo);
                    // The flag is set as soon as the chooser opens, before the user picks or
                    // cancels anything.
                    HomeActivity.playlistchanged = true;
                    return true;
                case R.id.action_add_favourite:

                    SongsController songsController = new SongsController();
                    // The heart, which shows the playing song, is marked liked when this is that
                    // song, whether or not it was already in favourites.
                    if (MyUtils.isCurrentPlaying(context, songInfo.getSongUrl())) {
                        HomeActivity.imgFav.setLiked(true);
                    }
                    // Favourites are matched by song URL, so a duplicate only shows a toast. The
                    // change flag below is set in both cases.
                    if (songsController.checkIteminfav(context, songInfo.getSongUrl())) {
                        Toast.makeText(context, "Song is already added.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Song added to Favourite", Toast.LENGTH_SHORT).show();
                        songsController.insertIntoFav(context, songInfo);
                    }
                    HomeActivity.favDataChanged = true;
                    return true;
                case R.id.action_share:
                    // The share text joins two string resources with a space.
                    String sharedVia = context.getString(R.string.Shared_via);
                    String appName = context.getString(R.string.app_name);
                    showShareDialog(sharedVia + " " + appName, songInfo);
                    return true;
                case R.id.action_delete:
                    deleteDialog(songInfo, pos);
                    return true;
                case R.id.action_ringtone:
                    Intent intent = new Intent(context, SetRingToneActivity.class);
                    // putExtra accepting SongInfo means the model is Serializable or Parcelable.
                    intent.putExtra("song", songInfo);
                    context.startActivity(intent);
                    return true;
                case R.id.action_edittag:
                    Log.d("Clicked", "clicked");
                    // Only posts the song and its position. Whatever subscribes to this event does
                    // the tag editing.
                    EventBus.getDefault().post(new EditPlaylistTagSelectionEvent(songInfo, pos));

                    return true;
                case R.id.action_dedicate:
                    // The art is read again here, and MyUtils turns the bitmap into a file path
                    // for the dedication dialog.
                    Bitmap bmp = getAlbumart(songInfo.getAlbum_id());
                    MyUtils.showDedicatedDialog(context, songInfo, bmp, MyUtils.getPath(context, bmp));
                    return true;

                default:
            }
            return false;
        }
    }

    private void deleteDialog(final SongInfo songInfo, final int pos) {
        // Removal happens only in onPositive. Choosing negative leaves both the playlist and the
        // list unchanged.
        MyUtils.showWarningDialog(context, "Remove Songs ", "Do you want to remove song from playlist?", new DialogClick() {
            @Override
            public void onPositive(Object result) {

                // The database row is removed by playlist id and song URL, then the in-memory
                // entry at the bound position is dropped so the screen matches.
                playlistController.removeSongfromPlayList(context, playlistid, songInfo.getSongUrl());
                _songs.remove(pos);
                notifyDataSetChanged();
                notifyItemRemoved(pos);

            }

            @Override
            public void onNegative(String result) {

            }
        });
    }

    /**
     * Appends the album id to the media store album-art URI and decodes whatever file that URI
     * opens. Any exception is swallowed and gives null, including the one thrown when a null
     * album_id is unboxed for withAppendedId.
     */
    public Bitmap getAlbumart(Long album_id) {
        Bitmap bm = null;
        try {
            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");

            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                bm = BitmapFactory.decodeFileDescriptor(fd);
                // The descriptor is closed only after decoding, because decodeFileDescriptor reads
                // from it.
                pfd.close();
            }
        } catch (Exception e) {
        }
        return bm;
    }

    private void showShareDialog(String shareData, SongInfo songInfo) {
        final String appPackagenName = context.getPackageName();
        ArrayList<Uri> files = new ArrayList<>();

        Bitmap bmp = getAlbumart(songInfo.getAlbum_id());
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(MyUtils.getPath(context, bmp)));
        Uri songUrl = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(songInfo.getSongUrl()));
        files.add(uri);
        files.add(songUrl);
        Intent share = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        share.setAction(Intent.ACTION_SEND_MULTIPLE);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        // The text line carries the app's package name after the share message.
        share.putExtra(Intent.EXTRA_TEXT, shareData + " \n https://play.google.com/store/apps/details?id=" + appPackagenName);
        share.setType("*/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(share, "Share audio File"));
    }


    /**
     * Lists a fixed "Create New Playlist" entry first, followed by every stored playlist, and adds
     * the song to whichever one is picked.
     */
    void showAllPlaylistDialog(final SongInfo songInfo) {
        ArrayList<PlaylistItem> allPlaylist = playlistController.selectAllPlaylists(context);

        PlaylistItem item = new PlaylistItem();
        item.setPlaylistName("Create New Playlist");
        PlaylistItem[] createEntry = new PlaylistItem[]{
                item
        };
        // Stays empty when the controller returns null or no rows, so the dialog still offers the
        // create entry.
        PlaylistItem[] playlists = new PlaylistItem[]{};
        if (allPlaylist != null && allPlaylist.size() > 0) {
            playlists = allPlaylist.toArray(new PlaylistItem[allPlaylist.size()]);

        }

        int createEntryLength = createEntry.length;
        final int playlistsLength = playlists.length;
        // With two stored playlists the result holds three entries: index 0 is the create entry
        // and indexes 1 and 2 are the playlists in stored order.
        final PlaylistItem[] result = new PlaylistItem[createEntryLength + playlistsLength];
        System.arraycopy(createEntry, 0, result, 0, createEntryLength);
        System.arraycopy(playlists, 0, result, createEntryLength, playlistsLength);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select Playlist");

        String[] strings = new String[result.length];
        for (int i = 0; i < result.length; i++) {
            strings[i] = result[i].getPlaylistName();
        }
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is always the create entry, and any other index maps directly into the
                // combined array.
                if (which == 0) {
                    showCreatePlaylistDialog(songInfo);
                } else {

                    // Duplicates are detected by song URL within the chosen playlist, and a found
                    // duplicate only shows a toast.
                    boolean check = playlistController.checkIteminplaylist(context, result[which].getId(), songInfo.getSongUrl());
                    if (!check) {
                        playlistController.insertIntoPlaylist(context, result[which].getId(), songInfo);
                    } else
                        Toast.makeText(context, "Item already in playlist", Toast.LENGTH_SHORT).show();
                }


            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Asks for a playlist name and, if no playlist with that trimmed name exists, creates it and
     * adds the song. The dialog cannot be dismissed by back or an outside tap, so only Create or
     * Cancel closes it.
     */
    void showCreatePlaylistDialog(final SongInfo songInfo) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.prompts, null);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);


        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Create",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                boolean playlistExists = playlistController.checkinplaylist(context, userInput.getText().toString().trim());
                                if (!playlistExists) {
                                    long newPlaylistId = playlistController.addNewPlaylist(context, userInput.getText().toString().trim());
                                    // The new row id is cast to int and turned into a string id,
                                    // so id 7 becomes "7".
                                    playlistController.insertIntoPlaylist(context, (int) newPlaylistId + "", songInfo);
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

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Reads the picture embedded in the audio file at the given path and decodes it. It returns
     * null when there is no picture or any step throws.
     */
    public Bitmap coverpicture(String path) {
        Bitmap bitmap = null;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            byte[] art;
            try {
                mediaMetadataRetriever.setDataSource(path);
                art = mediaMetadataRetriever.getEmbeddedPicture();
            } finally {
                // Release is in finally so the retriever is freed even when setDataSource throws.
                mediaMetadataRetriever.release();
            }
            if (art != null) {
                InputStream inputStream = new ByteArrayInputStream(art);
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}

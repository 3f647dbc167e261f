/*
 * Lists the songs of an album in a RecyclerView and handles each row's popup actions.
 * onBindViewHolder sets the name and artist, and highlights the song MyUtils reports as playing.
 * It then fills the thumbnail: it tags the ImageView with a key derived from the album id, takes
 * the bitmap from the shared CacheStore singleton when present, and otherwise starts an
 * AlbumArtWorkerTask that reads the art from the media provider off the main thread and stores it
 * back in the cache. Row taps go to the registered listener. The overflow popup starts the
 * ringtone screen, adds the song to a playlist or favourites, deletes the file after confirmation,
 * shares art and audio, opens a dedication dialog, or posts an edit-tag event.
 */
package com.bridelin.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.activity.SetRingToneActivity;
import com.bridelin.musicplayer.common.CacheStore;
import com.bridelin.musicplayer.common.DialogClick;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.controller.PlaylistController;
import com.bridelin.musicplayer.controller.SongsController;
import com.bridelin.musicplayer.events.EditAlbumTagSelectionEvent;
import com.bridelin.musicplayer.fragments.AlbumListFragment;
import com.bridelin.musicplayer.models.PlaylistItem;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class AlbumListSongAdapter extends RecyclerView.Adapter<AlbumListSongAdapter.SongHolder>{
    private Context context;
    /**
     * Replaced in the constructor by the caller's list, which is kept by reference, so deletions
     * here also change the caller's list.
     */
    private ArrayList<SongInfo> _songs = new ArrayList<>();
    private AlbumListSongAdapter.OnItemClickListener mOnItemClickListener;
    PlaylistController playlistController;
    AlbumListFragment albumListFragment;
    public AlbumListSongAdapter(Context context, ArrayList<SongInfo> songArrayList,AlbumListFragment albumListFragment) {
        this.context = context;
        this._songs = songArrayList;

        this.albumListFragment = albumListFragment;
        // One playlist controller per adapter, used by both playlist dialogs.
        playlistController = new PlaylistController();


    }

    public void setOnItemClickListener(AlbumListSongAdapter.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.row_songs, parent, false);
        return new SongHolder(view);
    }

    /**
     * Opens the album's entry under the external media album-art content URI in read mode and
     * decodes it from the file descriptor. Any exception is swallowed and yields null. That
     * includes an album with no art, and a null album_id failing to unbox inside the try. Callers
     * must therefore accept a null bitmap.
     */
    public Bitmap getAlbumart(Long album_id)
    {
        Bitmap bm = null;
        try
        {
            final Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");

            if (pfd != null)
            {
                FileDescriptor fd = pfd.getFileDescriptor();
                bm = BitmapFactory.decodeFileDescriptor(fd);
                pfd.close();
            }
        } catch (Exception e) {
        }
        return bm;
    }

    /**
     * Formats a time with the given SimpleDateFormat pattern using the default calendar. The
     * argument is treated as seconds: 1,700 becomes 1,700,000 ms before formatting.
     */
    public static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds*1000);
        return formatter.format(calendar.getTime());

    }
    @Override
    public void onBindViewHolder(final SongHolder songHolder, final int position) {
        final SongInfo song = _songs.get(position);

        songHolder.tvSongName.setText(song.getSongname());
        songHolder.tvSongArtist.setText(song.getArtistname());

        // The cache key is the album id times three as a decimal string; for example, album id 7
        // gives "21", and songs without an album id get an empty key. The same key is set as the
        // view's tag so a finishing worker task can tell whether this view still shows the same
        // album.
        final String imageKey = song.getAlbum_id() != null ? String.valueOf(song.getAlbum_id().intValue()*3) : "";
        songHolder.imgThumbnail.setTag(imageKey);


        if (song.getAlbum_id()!=null) {

            Log.d("album id","album"+song.getAlbum_id());
            // When this album is the one stored in preferences as changed, its art is reloaded
            // from the provider on the main thread and overwrites the cached copy, so the cache
            // does not keep serving the earlier art for that album.
            if (song.getAlbum_id().equals(PreferenceManagerUtil.getAlbumIdChanged(context))) {
                Bitmap bitmap = getAlbumart(song.getAlbum_id());
                CacheStore.getInstance().saveCacheFile(imageKey, bitmap);
                songHolder.imgThumbnail.setImageBitmap(bitmap);
            } else {

                Bitmap cacheBitmap = CacheStore.getInstance().getCacheFile(imageKey);

                // On a cache miss a background task loads the art and sets it later; until then
                // the view keeps whatever image it already had.
                if (cacheBitmap == null) {
                    AlbumArtWorkerTask bitmapWorkerTask = new AlbumArtWorkerTask(
                            songHolder.imgThumbnail,
                            imageKey,song.getAlbum_id(), albumListFragment);
                    bitmapWorkerTask.execute(song.getAlbum_id().intValue()*3);
                } else {
                    songHolder.imgThumbnail.setImageBitmap(cacheBitmap);
                }
            }
        }
        else {
            Log.d("album id","null");
            // Without an album id a random placeholder drawable is shown and nothing is cached.
            songHolder.imgThumbnail.setImageDrawable(ContextCompat.getDrawable(context, MyUtils.getRandomImage()));
        }

        // Both colours are set in each branch because holders are recycled, and a row that was
        // highlighted earlier must be reset.
        if (MyUtils.isCurrentPlaying(context, song.getSongUrl())) {
            songHolder.tvSongName.setTextColor(ContextCompat.getColor(context, R.color.current_song));
            songHolder.tvSongArtist.setTextColor(ContextCompat.getColor(context, R.color.current_song));
        } else {
            songHolder.tvSongName.setTextColor(ContextCompat.getColor(context, R.color.black));
            songHolder.tvSongArtist.setTextColor(ContextCompat.getColor(context, R.color.darkgray));
        }

        songHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // The position passed is the one captured when this row was bound.
                    mOnItemClickListener.onItemClick(songHolder.btnAction, view, song, position);
                }
            }
        });

        songHolder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(songHolder.overflow, song,position);
            }
        });
    }

    //interface for song list click events
    public interface OnItemClickListener {
        void onItemClick(Button btnAction, View view, SongInfo songInfo, int position);
    }

    /**
     * Caches the row's child views; btnAction is looked up from the row layout and passed to the
     * item listener on taps.
     */
    public class SongHolder extends RecyclerView.ViewHolder {
        TextView tvSongName, tvSongArtist;
        Button btnAction;
        View view;
        ImageView overflow, imgThumbnail;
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

    @Override
    public int getItemCount() {
        return _songs.size();
    }

    /**
     * Each popup gets its own listener holding the song and the bound position, so menu actions
     * act on the row that was tapped.
     */
    @SuppressLint("RestrictedApi")
    private void showPopupMenu(View view, SongInfo songInfo, int pos) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_album, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(songInfo,pos));
        popup.show();
    }

    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        SongInfo songInfo;
        int pos;
        public MyMenuItemClickListener(SongInfo songInfo, int pos) {
            this.songInfo = songInfo;
            this.pos = pos;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {

                case R.id.action_ringtone:

                    // Hands the whole SongInfo to the ringtone screen under the extra key "song".
                    Intent i = new Intent(context,SetRingToneActivity.class);
                    i.putExtra("song",songInfo);
                    context.startActivity(i);

                    return true;

                case R.id.action_play_next:
                    // Handled by opening the playlist picker dialog for this song.
                    showAllPlaylistDialog(songInfo);
                    return true;

                case R.id.action_delete:

                    // Nothing is deleted until the user confirms in the warning dialog.
                    deleteDialog(songInfo, pos);
                    return true;

                case R.id.action_add_favourite:
                    SongsController songsController = new SongsController();
                    // The favourite icon is set to liked when this is the song it shows, and
                    // favDataChanged is set in both branches, even when the song was already a
                    // favourite.
                    if (MyUtils.isCurrentPlaying(context, songInfo.getSongUrl()))
                    {
                        HomeActivity.imgFav.setLiked(true);
                    }
                    if (songsController.checkIteminfav(context, songInfo.getSongUrl()))
                    {
                        Toast.makeText(context, "Song is already added.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(context, "Song added to Favourite", Toast.LENGTH_SHORT).show();
                        songsController.insertIntoFav(context, songInfo);
                    }
                    HomeActivity.favDataChanged=true;
                    return true;

                case R.id.action_share:

                    // Builds a share with two streams: the album art, first written to a PNG file
                    // by getPath, and the audio file itself. Each is exposed through FileProvider
                    // with the package name plus ".provider" as authority. The read-permission
                    // flag lets the chosen app open both content URIs, and the wildcard type
                    // covers streams of different kinds.
                    String sharedVia = context.getString(R.string.Shared_via);
                    String appName = context.getString(R.string.app_name);
                    String app_id = context.getPackageName();
                    ArrayList<Uri> files = new ArrayList<>();
                    Bitmap bitmap= getAlbumart(songInfo.getAlbum_id());
                    Uri imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(getPath(context,bitmap)));
                    Uri audioUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(songInfo.getSongUrl()));
                    files.add(imageUri);
                    files.add(audioUri);
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    // The text names the app and appends a store listing address built from the
                    // package name.
                    intent.putExtra(Intent.EXTRA_TEXT, sharedVia + " " + appName + " \n " + "https://play.google.com/store/apps/details?id=" + app_id);
                    intent.setType("*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(intent, "Share audio File"));
                    return true;
                case R.id.action_dedicate:

                    // Both the art and a file path for it are passed to the dedication dialog; the
                    // art may be null when the album has none.
                    Bitmap b= getAlbumart(songInfo.getAlbum_id());
                    String path=MyUtils.getPath(context,b);

                    MyUtils.showDedicatedDialog(context,songInfo,b,path);

                    return true;
                case R.id.action_edittag:
                    Log.d("Clicked","clicked");
                    // The tag editor is not opened here; the event carries the song and its
                    // position to whichever EventBus subscriber handles it.
                    EventBus.getDefault().post(new EditAlbumTagSelectionEvent(songInfo, pos));
                    return true;
            }
            return false;
        }
    }

    /**
     * onNegative does nothing, so cancelling leaves both the file and the list untouched.
     */
    private void deleteDialog(SongInfo songInfo, int pos) {
        MyUtils.showWarningDialog(context, "Delete Songs ", "Do you want to delete song?", new DialogClick() {
            @Override
            public void onPositive(Object object) {
                deleteSongs(songInfo, pos);
            }

            @Override
            public void onNegative(String object) {
            }
        });
    }

    /**
     * Deletes the song's file and, only if that succeeds, removes the row at pos from the list and
     * notifies the adapter. A missing file leads to no change and no message, and a failed delete
     * is only printed to standard output.
     */
    private void deleteSongs(SongInfo songInfo, int pos)
    {
        File file = new File(songInfo.getSongUrl());

        if (file.exists())
        {
            boolean deleted = file.delete();
            if(deleted)
            {
                Toast.makeText(context, "File Deleted ", Toast.LENGTH_SHORT).show();
                _songs.remove(pos);
                notifyItemRemoved(pos);
                // The range change makes the rows from pos onward rebind, so their captured
                // positions and click handlers shift down by one; for example, deleting row 2 of 6
                // leaves 5 rows, and the old rows 3 to 5 become rows 2 to 4.
                notifyItemRangeChanged(pos, _songs.size());
            }
            else
            {
                System.out.println("file not Deleted :" + songInfo.getSongUrl());
            }
        }
    }

    /**
     * Writes the bitmap as a PNG, for which the quality value is ignored, to a fixed file name in
     * the external storage root, and returns that file's absolute path. Each call overwrites the
     * same file. If writing fails, including when bitmap is null, the exception is printed and the
     * path is still returned.
     */
    public static String getPath(Context context, Bitmap bitmap){
        String root = Environment.getExternalStorageDirectory().getPath();
        File myDir = new File(root);

        String fileName = "sangeet_img_0" + ".png";
        File file = new File(myDir, fileName);
        try (OutputStream fOut = new BufferedOutputStream(new FileOutputStream(file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        }catch (Exception e){
            e.printStackTrace();
        }
        Log.d("filepath",file.getAbsolutePath());
        return file.getAbsolutePath();}



    /**
     * Extracts the picture embedded in the media file at url with MediaMetadataRetriever,
     * releasing it in finally, and decodes the bytes; null means no embedded picture, a decode
     * failure or any exception.
     */
    public Bitmap coverpicture(String url){
        try{
            MediaMetadataRetriever retriver = new MediaMetadataRetriever();
            byte[] b;
            try {
                retriver.setDataSource(url);
                b = retriver.getEmbeddedPicture();
            } finally {
                retriver.release();
            }
            if(b!=null){
                InputStream inputStream = new ByteArrayInputStream(b);
                return BitmapFactory.decodeStream(inputStream);

            }
            return null;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This method will show the list of all playlists in which user can insert new song.
     * Here we can select playlist in which we want to insert the song.
     * @param songInfo
     */
    void showAllPlaylistDialog(final SongInfo songInfo) {
        // The saved playlists follow a fixed first entry for creating a new playlist, and a null
        // or empty result leaves just that entry. For example, playlists A and B give the items
        // Create, A, B, and tapping index 2 selects B.
        ArrayList<PlaylistItem> arrPlaylist = playlistController.selectAllPlaylists(context);
        PlaylistItem playlistItem = new PlaylistItem();
        playlistItem.setPlaylistName("Create New Playlist");
        PlaylistItem[] createEntry = {playlistItem,};
        PlaylistItem[] playlists = new PlaylistItem[]{};

        if (arrPlaylist != null && arrPlaylist.size() > 0) {
            playlists = arrPlaylist.toArray(new PlaylistItem[arrPlaylist.size()]);
        }

        // Add two arrays
        int createEntryLength = createEntry.length;
        int playlistsLength = playlists.length;
        final PlaylistItem[] result = new PlaylistItem[createEntryLength + playlistsLength];
        System.arraycopy(createEntry, 0, result, 0, createEntryLength);
        System.arraycopy(playlists, 0, result, createEntryLength, playlistsLength);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select Playlist");
        final String[] name = new String[result.length];
        for (int i = 0; i < result.length; i++) {
            name[i] = result[i].getPlaylistName();
        }
        builder.setItems(name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is always the create entry, because createEntry is copied to the front of
                // result.
                if (which == 0) {
                    showCreatePlaylistDialog(songInfo);
                } else {
                    // Duplicates are checked by playlist id and song URL; an existing entry only
                    // shows a toast.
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
     * This method will create a new playlist with name given by user & add a song in new playlist.
     * @param songInfo
     */
    void showCreatePlaylistDialog(final SongInfo songInfo) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.prompts, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        // Not cancelable, so the dialog closes only through Create or Cancel.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Create",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The name is trimmed before both the duplicate check and the
                                // insert. The new row id is narrowed to int and turned into a
                                // string playlist id (12 becomes "12"), and the song is then added
                                // to it.
                                if (!playlistController.checkinplaylist(context, userInput.getText().toString().trim())) {
                                    long insertid = playlistController.addNewPlaylist(context, userInput.getText().toString().trim());
                                    playlistController.insertIntoPlaylist(context, (int) insertid + "", songInfo);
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
        alertDialog.show();
    }

    /**
     * Loads one album's art on a background thread and applies it on the main thread only if the
     * target view still carries the same key.
     */
    public class AlbumArtWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

        private ImageView mImageView;
        private String TAG;
        private AlbumListFragment mFragment;
        private Long album_id;

        public AlbumArtWorkerTask(ImageView imageView, String tag, Long album_id, AlbumListFragment fragment) {
            mImageView = imageView;
            TAG = tag;
            this.album_id = album_id;
            mFragment = fragment;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Runs off the main thread, so both the provider read and the cache write happen
            // there; a null result is not cached at this step.
            Bitmap bitmap = getAlbumart(album_id);
            if (bitmap != null) {
                CacheStore.getInstance().saveCacheFile(TAG, bitmap);
            } else {
                Log.d("bitmap", "notaddeded");
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Holders are recycled, so by now the view may show another album; for example, a task
            // started for key "21" whose view was rebound to key "15" finishes without touching
            // the view.
            if (mImageView.getTag().toString().equals(TAG)) {
                // A new task had not been created for this view,
                // Set Image
                if (null == bitmap) {
                    // With no art, a random placeholder is shown and a separately decoded random
                    // placeholder is cached under the key, so later binds of this album take it
                    // from the cache instead of starting another task.
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, MyUtils.getRandomImage()));
                    Bitmap bt = BitmapFactory.decodeResource(context.getResources(),
                            MyUtils.getRandomImage());
                    CacheStore.getInstance().saveCacheFile(TAG, bt);


                } else {
                    mImageView.setImageBitmap(bitmap);

                }
            }
        }
    }

}

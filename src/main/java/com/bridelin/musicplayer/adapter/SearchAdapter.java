/*
 * Shows a list of songs as RecyclerView rows, loads each row's album art on a background task,
 * tracks which rows the user has selected, and carries out the actions in each row's popup menu.
 * Binding fills the name and artist, colours the row for the song now playing or for selection,
 * and wires the row tap to the outside listener and the overflow icon to the popup. The popup's
 * listener sends each choice to a helper: add to a playlist through dialogs, mark as favourite,
 * share or dedicate with the album art, open the ringtone screen, post a tag-edit event, or delete
 * the file. The song list, the context and the selection array are shared by binding, selection
 * and deletion. Deleting removes the song from the list and notifies the adapter, so rows after it
 * are bound again with their new positions.
 */
package com.bridelin.musicplayer.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.util.SparseBooleanArray;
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
import com.bridelin.musicplayer.common.DialogClick;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.controller.PlaylistController;
import com.bridelin.musicplayer.controller.SongsController;
import com.bridelin.musicplayer.events.EditTagSelectionEvent;
import com.bridelin.musicplayer.models.PlaylistItem;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SongHolder> {

    /**
     * The constructor replaces this empty list with the caller's own list, not a copy, so removals
     * made by deleteSongs show up in the caller's list too.
     */
    protected ArrayList<SongInfo> _songs = new ArrayList<>();
    private Context context;
    /**
     * Stays null until setOnItemClickListener is called, and row taps do nothing while it is null.
     */
    private OnItemClickListener mOnItemClickListener;
    PlaylistController playlistController;
    /**
     * Keyed by adapter position, and it holds only true entries because selectView deletes a key
     * instead of storing false.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public interface OnItemClickListener {
        void onItemClick(Button b, View v, SongInfo songInfo, int pos);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public SearchAdapter(Context context, ArrayList<SongInfo> songsList) {
        this.context = context;
        this._songs = songsList;
        playlistController = new PlaylistController();
        mSelectedItemsIds = new SparseBooleanArray();
    }


    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_songs, parent, false);
        return new SongHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SongHolder songHolder, final int position) {
        final SongInfo song = _songs.get(position);
        songHolder.tvSongName.setText(song.getSongname());
        songHolder.tvSongArtist.setText(song.getArtistname());

        // Gives each position its own tag string (position 0 gives "-3", position 2 gives "3"), so
        // a finished art task can tell whether its ImageView has since been bound to another row.
        final int thumbnailPosition = position * 3 - 3;
        String thumb = String.valueOf(thumbnailPosition);
        songHolder.imgThumbnail.setTag(thumb);

        // A song with no album id gets a random placeholder straight away and starts no background
        // task.
        if (song.getAlbum_id() != null) {
            AlbumArtWorkerTask task =
                    new AlbumArtWorkerTask(songHolder.imgThumbnail, thumb, song.getAlbum_id());
            // A new task is started on every bind, and AsyncTask.execute runs the tasks one after
            // another, so art appears in order as rows are bound.
            task.execute(thumbnailPosition);
        } else {
            Log.d("nullname", "name" + song.getSongname());
            Log.d("getAlbum_id", "null");
            songHolder.imgThumbnail.setImageDrawable(ContextCompat.getDrawable(context, MyUtils.getRandomImage()));
        }

        // Colours are set in both branches because a recycled row would otherwise keep the colour
        // of the song it showed before.
        if (MyUtils.isCurrentPlaying(context, song.getSongUrl())) {
            songHolder.tvSongName.setTextColor(ContextCompat.getColor(context, R.color.current_song));
            songHolder.tvSongArtist.setTextColor(ContextCompat.getColor(context, R.color.current_song));
        } else {
            songHolder.tvSongName.setTextColor(ContextCompat.getColor(context, R.color.black));
            songHolder.tvSongArtist.setTextColor(ContextCompat.getColor(context, R.color.darkgray));
        }

        // view click listener
        songHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // Passes the song and position captured at bind time, along with the row's
                    // play button, so the listener can change that button.
                    mOnItemClickListener.onItemClick(songHolder.btnAction, view, song, position);
                }
            }
        });

        songHolder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(songHolder.overflow, song, position);
            }
        });

        // Selected rows get a translucent blue ARGB colour and all others are transparent, set on
        // every bind so a recycled row drops an old highlight.
        songHolder.itemView.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4
                : Color.TRANSPARENT);
    }

    public void toggleSelection(int position) {
        // A position that is not in the array reads as false, so the first toggle selects it and
        // the second removes it.
        selectView(position, !mSelectedItemsIds.get(position));
    }
    public void removeSelection() {
        // A new array is assigned rather than the old one cleared, so an array returned earlier by
        // getSelectedIds keeps its old entries.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        // Redraws every row so the highlight set in onBindViewHolder follows the change.
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live array, so the caller sees later changes until removeSelection swaps it out.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * Appends the album id to the media store's album-art URI, opens it read-only and decodes the
     * image. It returns null when there is no art or on any exception, including a null album_id
     * failing to unbox to long. The art task calls it off the main thread, while the share and
     * dedicate actions call it on the main thread.
     */
    public Bitmap getAlbumart(Long album_id) {
        Bitmap bm = null;
        try {
            final Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");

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
     * A new popup is built on each tap, and its listener keeps the song and position of the row
     * that was tapped.
     */
    private void showPopupMenu(View view, SongInfo songInfo, int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_album, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(songInfo, position));
        popup.show();
    }

    /**
     * Holds the song and position captured when the row was bound, and each menu item id leads to
     * one helper.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        SongInfo songInfo;
        int pos;

        public MyMenuItemClickListener(SongInfo songInfo, int position) {
            this.songInfo = songInfo;
            this.pos = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_play_next:
                    showAllPlaylistDialog(songInfo);
                    // The flag is raised as soon as the dialog opens, before the user has picked
                    // or created a playlist.
                    HomeActivity.playlistchanged = true;
                    return true;

                case R.id.action_add_favourite:
                    SongsController songsController = new SongsController();
                    // The heart, which shows the playing song, is set liked when this is that
                    // song, and the change flag is raised even when the song is already a favourite.
                    if (MyUtils.isCurrentPlaying(context, songInfo.getSongUrl())) {
                        HomeActivity.imgFav.setLiked(true);
                    }
                    if (songsController.checkIteminfav(context, songInfo.getSongUrl())) {
                        Toast.makeText(context, "Song is already added.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Song added to Favourite", Toast.LENGTH_SHORT).show();
                        songsController.insertIntoFav(context, songInfo);
                    }
                    // Set in both branches, so an item that is already a favourite raises the flag
                    // as well.
                    HomeActivity.favDataChanged = true;

                    return true;

                case R.id.action_share:
                    String sharedVia = context.getString(R.string.Shared_via);
                    String appName = context.getString(R.string.app_name);
                    // The share title is the Shared_via string and the app name joined by a space.
                    showShareDialog(sharedVia + " " + appName, songInfo);

                    return true;

                case R.id.action_ringtone:
                    Intent i = new Intent(context,
                            SetRingToneActivity.class);
                    // The whole SongInfo goes in as an extra, so the ringtone screen gets the same
                    // song object data without another lookup.
                    i.putExtra("song", songInfo);
                    context.startActivity(i);
                    return true;

                case R.id.action_dedicate:

                    // This calls MyUtils.showDedicatedDialog, not the static showDedicatedDialog
                    // in this class, and passes the art together with the path MyUtils gives for
                    // it.
                    Bitmap b = getAlbumart(songInfo.getAlbum_id());
                    String path = MyUtils.getPath(context, b);
                    MyUtils.showDedicatedDialog(context, songInfo, b, path);
                    return true;

                case R.id.action_edittag:
                    Log.d("Clicked","clicked");
                    // Tag editing is left to whatever EventBus subscriber receives the event,
                    // which carries the song and its position.
                    postEditTagEvent(songInfo, pos);
                    return true;

                case R.id.action_delete:
                    deleteDialog(songInfo, pos);
                    return true;

                default:
            }
            // Any id not handled above returns false, so the popup does not treat it as consumed.
            return false;
        }
    }

    /**
     * Protected so a subclass can change how the tag-edit request is sent.
     */
    protected void postEditTagEvent(SongInfo songInfo, int pos) {
        EventBus.getDefault().post(new EditTagSelectionEvent(songInfo, pos));
    }

    private void deleteDialog(final SongInfo songInfo, final int pos) {
        // Deletion happens only on the positive button, and the negative callback does nothing.
        MyUtils.showErrorDialog(context, "Delete Songs ", "Do you want to delete songs?", "Yes", new DialogClick() {
            @Override
            public void onPositive(Object object) {
                deleteSongs(songInfo, pos);
            }

            @Override
            public void onNegative(String cancelBtnTxt) {

            }
        });

    }

    private void deleteSongs(SongInfo songInfo, int pos) {
        // The song URL is used as a file path, and a path with no file leaves both the list and
        // the screen unchanged.
        File file = new File(songInfo.getSongUrl());

        if (file.exists()) {
            if (file.delete()) {
                Toast.makeText(context, "File Deleted ", Toast.LENGTH_SHORT).show();
                // Removing from the list and then notifying the removal and the range after it
                // rebinds the later rows, whose click listeners captured their old positions.
                _songs.remove(pos);
                notifyItemRemoved(pos);
                notifyItemRangeChanged(pos, _songs.size());
            } else {
                // On failure the message goes only to standard output, and the row stays in the
                // list.
                System.out.println("file not Deleted :" + songInfo.getSongUrl());
            }
        }
    }

    private void showShareDialog(String title, SongInfo songInfo) {
        // The art is written to the image file by getPath, and that file's path is shared together
        // with the song file.
        Bitmap b = getAlbumart(songInfo.getAlbum_id());
        showShareDialog(context, title, songInfo, getPath(context, b));
    }

    /**
     * Builds FileProvider URIs under the authority package name plus ".provider" for the image and
     * the song, sends both with a text of the title and a store link for this package, and lets a
     * chooser pick the app. The read-grant flag lets the receiving app open the content URIs.
     */
    private static void showShareDialog(Context context, String title, SongInfo songInfo, String path) {
        String packageName = context.getPackageName();
        ArrayList<Uri> files = new ArrayList<Uri>();

        Uri uri1 = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(path));
        Uri uri2 = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(songInfo.getSongUrl()));

        files.add(uri1);
        files.add(uri2);

        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        sendIntent.putExtra(Intent.EXTRA_TEXT, title + " \n" + " https://play.google.com/store/apps/details?id=" + packageName);
        sendIntent.setType("*/*");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(sendIntent, "Share audio File"));
    }

    /**
     * Shows a dialog with a recipient field filled with the dedicateto string and a space, and a
     * message field. Submit closes it and shares the two fields joined by a newline as the title.
     */
    public static void showDedicatedDialog(final Context context, final SongInfo songInfo, final String path) {

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_layout, null);

        final EditText editText = (EditText) dialogView.findViewById(R.id.edt_comment);
        final EditText edt_message = (EditText) dialogView.findViewById(R.id.edt_message);
        Button buttonSubmit = (Button) dialogView.findViewById(R.id.buttonSubmit);
        Button buttonCancel = (Button) dialogView.findViewById(R.id.buttonCancel);

        editText.setText(context.getResources().getString(R.string.dedicateto) + " ");
        // Places the cursor after the prefilled text so typing continues after it.
        editText.setSelection(editText.getText().length());

        buttonSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showShareDialog(context, editText.getText().toString() + "\n" + edt_message.getText().toString(), songInfo, path);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Writes the bitmap as a PNG to one fixed file name in the external storage root, so each call
     * overwrites the previous image. Errors are only printed, and the path is returned either way.
     */
    public static String getPath(Context context, Bitmap bitmap) {

        String path = Environment.getExternalStorageDirectory().getPath();
        File file = new File(path, "sangeet_img" + "_" + 0 + ".png");

        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("filepath", file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    void showAllPlaylistDialog(final SongInfo songInfo) {
        // The list of playlists is built once, when the dialog opens, and the same array backs
        // both the names shown and the ids used on a tap.
        final ArrayList<PlaylistItem> listdata = playlistController.selectAllPlaylists(context);

        PlaylistItem item = new PlaylistItem();
        item.setPlaylistName("Create New Playlist");

        PlaylistItem[] createEntry = new PlaylistItem[1];
        createEntry[0] = item;

        // Stays empty when the controller returns null or no playlists, so the dialog then lists
        // only the create entry.
        PlaylistItem[] playlists = new PlaylistItem[0];
        if (listdata != null && listdata.size() > 0) {
            playlists = listdata.toArray(new PlaylistItem[listdata.size()]);
        }

        // With two stored playlists, result has three entries: the create entry at index 0 and the
        // playlists at 1 and 2.
        final PlaylistItem[] result = new PlaylistItem[createEntry.length + playlists.length];
        System.arraycopy(createEntry, 0, result, 0, createEntry.length);
        System.arraycopy(playlists, 0, result, createEntry.length, playlists.length);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle("Select Playlist");

        String[] names = new String[result.length];
        for (int i = 0; i < result.length; i++) {
            names[i] = result[i].getPlaylistName();
        }

        builderSingle.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Index 0 is always the "Create New Playlist" entry, so existing playlists start
                // at index 1 and map straight onto result[which].
                if (which == 0) {
                    showCreatePlaylistDialog(songInfo);
                } else {
                    // Membership is checked by playlist id and song URL, so the same song is never
                    // added twice to one playlist.
                    boolean checkItem = playlistController.checkIteminplaylist(context, result[which].getId(), songInfo.getSongUrl());
                    if (!checkItem) {
                        playlistController.insertIntoPlaylist(context, result[which].getId(), songInfo);
                    } else {
                        Toast.makeText(context, "Item already in playlist", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        builderSingle.create().show();
    }

    void showCreatePlaylistDialog(final SongInfo songInfo) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.prompts, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        // The dialog cannot be cancelled from outside, so only Create or Cancel closes it.
        alertDialogBuilder.setCancelable(false).setPositiveButton("Create", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The name is trimmed before both the check and the insert, so "  Road  " is
                // stored as "Road".
                if (!playlistController.checkinplaylist(context, userInput.getText().toString().trim())) {
                    long plylst_id = playlistController.addNewPlaylist(context, userInput.getText().toString().trim());
                    // The new long id is cast to int and then turned into a string for
                    // insertIntoPlaylist, so 7L becomes "7".
                    playlistController.insertIntoPlaylist(context, (int) plylst_id + "", songInfo);
                } else {
                    Toast.makeText(context, "Playlist already present", Toast.LENGTH_SHORT).show();
                }

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.create().show();

    }

    /**
     * Looks up each row's views once, so binding does not have to search the layout again.
     */
    public class SongHolder extends RecyclerView.ViewHolder {
        TextView tvSongName, tvSongArtist;
        ImageView overflow, imgThumbnail;
        View view;
        Button btnAction;

        public SongHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            overflow = (ImageView) view.findViewById(R.id.overflow);
            tvSongName = (TextView) view.findViewById(R.id.tvSongName);
            tvSongArtist = (TextView) view.findViewById(R.id.tvArtistName);
            // The row's play button is kept here so the row-click listener can receive it.
            btnAction = (Button) view.findViewById(R.id.btnPlay);
            imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);


        }
    }

    @Override
    public int getItemCount() {
        // The size of the shared list, so it drops by one as soon as deleteSongs removes a song.
        return _songs.size();
    }

    /**
     * Reads the picture embedded in the audio file at the given path, and releases the retriever
     * in finally even when setDataSource throws. It returns null when the file has no picture or
     * on any exception.
     */
    public Bitmap coverpicture(String data) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            byte[] art;
            try {
                mmr.setDataSource(data);
                art = mmr.getEmbeddedPicture();
            } finally {
                mmr.release();
            }
            Bitmap songImage = null;
            if (art != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(art);
                songImage = BitmapFactory.decodeStream(bais);

            }
            return songImage;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fetches one album's art in the background and puts it into the row's ImageView, but only if
     * that view still carries the tag given when the task started.
     */
    public class AlbumArtWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private ImageView mImageView;
        private String TAG;
        private Long album_id;

        public AlbumArtWorkerTask(ImageView imageView, String tag, Long album_id) {
            this.mImageView = imageView;
            this.TAG = tag;
            this.album_id = album_id;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Runs off the main thread, so the content resolver read and the decode do not block
            // scrolling.
            return getAlbumart(album_id);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A row rebound since this task started has another tag, and keeps its new song's art.
            if (!TAG.equals(mImageView.getTag())) {
                return;
            }
            if (bitmap == null) {
                // When no art could be read, a random placeholder is shown so the row does not
                // keep a previous song's image.
                mImageView.setImageDrawable(ContextCompat.getDrawable(context, MyUtils.getRandomImage()));

            } else {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The value is multiplied by 1000 before use as milliseconds, so an input of 60 becomes 60000
     * ms, one minute after the epoch, shown in the device's default time zone.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds * 1000);
        return formatter.format(calendar.getTime());
    }
}

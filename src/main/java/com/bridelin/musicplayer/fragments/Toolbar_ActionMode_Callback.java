/*
 * Drives the contextual action bar over a song list: it inflates the menu, pins the share action,
 * and on share collects the checked songs from the active adapter. It then writes the first
 * collected song's album art to a PNG on external storage and sends that image plus every song
 * file through one multi-item send chooser as FileProvider content URIs. When the mode ends it
 * clears the adapter's selection and calls setNullToActionMode on each matching fragment the
 * activity holds.
 */
package com.bridelin.musicplayer.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.adapter.RecentlySongAdapter;
import com.bridelin.musicplayer.adapter.SongAdapter;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Contextual action bar for the song lists; isRecentFragment picks which adapter supplies the
 * selection. Selection keys are used as positions into songs, so it must be the list that
 * adapter shows.
 */
public class Toolbar_ActionMode_Callback implements ActionMode.Callback {

    /**
     * Must be a FragmentActivity, because onDestroyActionMode casts it to reach the fragment
     * manager; it also starts the chooser.
     */
    private Context context;
    /**
     * Only the adapter matching isRecentFragment is read; the other is never touched.
     */
    private RecentlySongAdapter recyclerView_adapter;
    private ArrayList<SongInfo> songs;
    private SongAdapter songAdapter;
    private boolean isRecentFragment;
    public Toolbar_ActionMode_Callback(Context context, RecentlySongAdapter recyclerView_adapter,SongAdapter songAdapter,
                                       ArrayList<SongInfo> songs,boolean isRecentFragment) {
        this.context = context;
        this.recyclerView_adapter = recyclerView_adapter;
        this.songs = songs;
        this.songAdapter = songAdapter;
        this.isRecentFragment = isRecentFragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        MenuInflater inflater = mode.getMenuInflater();
        // menu_main must contain action_share, since onPrepareActionMode calls a method on
        // findItem's result without a null check.
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // Before Honeycomb the compat helper keeps share in the overflow; from Honeycomb on it
        // always shows on the bar. Returning true reports the menu as changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_share),
                    MenuItemCompat.SHOW_AS_ACTION_NEVER);
        } else {
            menu.findItem(R.id.action_share).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only action_share is handled, and every click returns false.
        switch (item.getItemId()) {

            case R.id.action_share:
                SparseBooleanArray selected;
                if (isRecentFragment){
                     selected = recyclerView_adapter.getSelectedIds();
                }else {
                    selected = songAdapter.getSelectedIds();
                }

                int selectedSize = selected.size();
                ArrayList<SongInfo> songInfos = new ArrayList<>();

                // Walks the selection from last entry to first and skips keys stored as false, so
                // songs come out in descending position order: with positions 2 and 5 checked,
                // songInfos is [songs[5], songs[2]].
                for (int i = (selectedSize - 1); i >= 0; i--) {
                    if (selected.valueAt(i)) {

                        SongInfo selecteditem = songs
                                .get(selected.keyAt(i));

                        Log.e("Selected Items", "Title - " + selecteditem.getSongname() + "\nSub Title - " + selecteditem.getSongUrl());
                        songInfos.add(selecteditem);
                    }
                }
                // showShareDialog needs at least one song, because it reads element 0 for the
                // artwork.
                showShareDialog(context.getString(R.string.Shared_via) + " " + context.getString(R.string.app_name), songInfos);

                Toast.makeText(context, "You selected Copy menu.",
                        Toast.LENGTH_SHORT).show();

                // Close CAB
                mode.finish();

                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Opens the media store's album-art entry for album_id read-only and decodes it. Returns null
     * when no descriptor comes back, when decoding fails, or when anything throws, including a
     * null album_id that cannot unbox for withAppendedId.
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
     * Element 0, the highest selected position after the reverse walk, supplies the artwork. The
     * stream list holds that PNG first and then each song file in list order, so n songs give n +
     * 1 URIs.
     */
    private void showShareDialog(String mShareContent, ArrayList<SongInfo> songInfo) {
        String MsShareURL = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        ArrayList<Uri> uris = new ArrayList<>();
        File file = null;
        Uri uri = null;
        Bitmap bitmap = getAlbumart(songInfo.get(0).getAlbum_id());
        String path = getPath(context, bitmap);
        file = new File(path);

        // The authority is the package name plus .provider and must match a FileProvider the app
        // declares; getUriForFile throws if the file lies outside that provider's paths.
        uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        uris.add(uri);

        for (int i = 0; i < songInfo.size(); i++) {
            // getSongUrl is used as a local file path here.
            file = new File(songInfo.get(i).getSongUrl());

            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            uris.add(uri);
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setAction(Intent.ACTION_SEND_MULTIPLE);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        share.putExtra(Intent.EXTRA_TEXT, mShareContent + " \n " + MsShareURL);
        // A wildcard type because the streams mix a PNG with audio files; the read flag lets the
        // chosen app open the content URIs.
        share.setType("*/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final Intent chooserIntent = Intent.createChooser(share, "Share audio File");
        context.startActivity(chooserIntent);
    }

    /**
     * Returns the path even when writing failed. A null bitmap is caught after the stream is
     * opened, which leaves an empty file; the stream is closed either way.
     */
    public static String getPath(Context context, Bitmap bitmap) {
        // The 0 in the name is constant, so every call overwrites the same sangeet_img_0.png in
        // the external storage root.
        String root = Environment.getExternalStorageDirectory().getPath();
        String filename = "sangeet_img_" + 0 + ".png" ;

        File file = new File(root, filename);
        try (BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("filepath", file.getAbsolutePath());
        return file.getAbsolutePath();
    }
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Each branch clears its own adapter's selection, then notifies every fragment of the
        // matching type.
        if (isRecentFragment){
            recyclerView_adapter.removeSelection();  // remove selection
            for (Fragment fragobj : ((FragmentActivity) context).getSupportFragmentManager().getFragments()) {
                if (fragobj instanceof RecentlyAddedSongsFragment) ((RecentlyAddedSongsFragment) fragobj).setNullToActionMode();
            }
        }else {
            songAdapter.removeSelection();
            for (Fragment fragobj : ((FragmentActivity) context).getSupportFragmentManager().getFragments()) {
                if (fragobj instanceof SongsFragment) ((SongsFragment) fragobj).setNullToActionMode();
            }
        }

    }
}

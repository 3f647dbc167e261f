/*
 * Static helpers shared by the screens: a random playlist cover, confirm and loading dialogs, a
 * check against the last played song, writing a song's tags to the media store, and turning a
 * content uri into a bitmap or a cached file copy. pDialog is the one piece of state shared
 * between calls, since each showProgress replaces the dialog before it. Cropping and the dedicated
 * song dialog are handed on to SearchAdapter. Only catchError, uriToBitmap and from need an
 * instance.
 */
package com.bridelin.musicplayer.common;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.adapter.SearchAdapter;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class MyUtils {

    /**
     * The loading dialog last shown by showProgress. It stays set after the first call, so callers
     * dismiss it without checking for null.
     */
    public static SweetAlertDialog pDialog;

    /**
     * Ten covers, so index 0 to 9 is always in range.
     */
    private static final int[] randomImages = {
            R.drawable.playlist_1, R.drawable.playlist_2, R.drawable.playlist_3,
            R.drawable.playlist_4, R.drawable.playlist_5, R.drawable.playlist_6,
            R.drawable.playlist_7, R.drawable.playlist_8, R.drawable.playlist_9,
            R.drawable.playlist_10
    };

    private static final Random random = new Random();

    public MyUtils() {
    }

    public static int getRandomImage() {
        // nextInt(10) yields 0 to 9; a draw of 3 gives playlist_4.
        return randomImages[random.nextInt(randomImages.length)];
    }

    /**
     * True when url is the url of the last played song. With no song stored, false.
     */
    public static boolean isCurrentPlaying(Context context, String url) {
        SongInfo lastPlayed = PreferenceManagerUtil.getLastPlayedSong(context);
        // A null url never matches, because equals(null) is false.
        return lastPlayed != null && lastPlayed.getSongUrl() != null && lastPlayed.getSongUrl().equals(url);
    }

    public static String getPath(Context context, Bitmap bitmap) {
        // Delegates unchanged to SearchAdapter.
        return SearchAdapter.getPath(context, bitmap);
    }

    /**
     * The image is already written at path (see getPath), so the bitmap itself is not used again.
     */
    public static void showDedicatedDialog(Context context, SongInfo songInfo, Bitmap bitmap, String path) {
        SearchAdapter.showDedicatedDialog(context, songInfo, path);
    }

    /**
     * Yes calls onPositive and No calls onNegative, each with an empty string.
     */
    public static void showWarningDialog(Context context, String title, String msg, final DialogClick dialogClick) {
        // The confirm button reads Yes, while No comes from the shared cancel button in
        // showDialog.
        showDialog(context, SweetAlertDialog.WARNING_TYPE, title, msg, "Yes", dialogClick);
    }

    public static void showErrorDialog(Context context, String title, String msg, String confirmText,
                                       final DialogClick dialogClick) {
        // Unlike the warning dialog, the confirm label is the caller's, but the cancel button
        // still reads No and still calls onNegative.
        showDialog(context, SweetAlertDialog.ERROR_TYPE, title, msg, confirmText, dialogClick);
    }

    private static void showDialog(Context context, int type, String title, String msg, String confirmText,
                                   final DialogClick dialogClick) {
        new SweetAlertDialog(context, type)
                .setTitleText(title)
                .setContentText(msg)
                .setConfirmText(confirmText)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Each button closes the dialog before the callback runs, so a callback
                        // that opens a new dialog is not covered by this one.
                        sDialog.dismissWithAnimation();
                        dialogClick.onPositive("");
                    }
                })
                .setCancelButton("No", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        dialogClick.onNegative("");
                    }
                })
                .show();
    }

    /**
     * Shows a loading dialog, dismissing the one shown before it.
     */
    public static void showProgress(FragmentActivity activity) {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        // The old dialog is dismissed first, so at most one loading dialog from here is on screen
        // and pDialog always points at it.
        pDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.setTitleText("Loading");
        // Back and outside taps cannot close it; only an explicit dismiss of pDialog does.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public static boolean isLollipop() {
        // API level 21 or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Writes title, artist and album to the media store row of songId.
     */
    public static void changeTags(FragmentActivity activity, Long songId, String title, String artist, String album) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        // The id goes in as a selection argument, so only the row whose _ID equals songId changes;
        // with no such row nothing is updated.
        activity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(songId)});
    }

    public void catchError(Context context, Exception e) {
        // The tag names the calling screen by its class, so a failure in an activity called
        // PlayerActivity logs as Error in PlayerActivity.
        Log.e("MyUtils", "Error in " + context.getClass().getSimpleName(), e);
    }

    /**
     * Returns null when the image cannot be opened or decoded.
     */
    public Bitmap uriToBitmap(Context context, String uri) {
        try {
            // Any failure from here on, including the read or the decode, is caught below and
            // logged through catchError.
            InputStream input = context.getContentResolver().openInputStream(Uri.parse(uri));
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            catchError(context, e);
            return null;
        }
    }

    /**
     * Copies the content at uri into a file in the cache directory and returns that file.
     */
    public File from(Context context, Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("Cannot open " + uri);
        }
        // The name is fixed, so each call overwrites the copy made by the call before it.
        File file = new File(context.getCacheDir(), "crop_image");
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; a 20000-byte image is copied as 8192, 8192 and
            // 3616 bytes.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
            output.close();
        }
        return file;
    }
}

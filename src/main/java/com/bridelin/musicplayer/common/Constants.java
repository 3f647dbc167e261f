/*
 * Provides a placeholder bitmap for notification album art, decoded lazily, kept for the process,
 * and shared by all callers.
 */
package com.bridelin.musicplayer.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bridelin.musicplayer.R;

public class Constants {

    /**
     * Held for the life of the process after the first call.
     */
    private static Bitmap defaultAlbumArt;

    /**
     * The album art shown in the notification, decoded once and then reused.
     */
    public static synchronized Bitmap getDefaultAlbumArt(Context context) {
        if (defaultAlbumArt == null) {
            defaultAlbumArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_placeholder);
            // decodeResource returns null when the resource cannot be decoded as a bitmap. A blank
            // 64 by 64 bitmap then stands in, so callers never get null.
            if (defaultAlbumArt == null) {
                defaultAlbumArt = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            }
        }
        return defaultAlbumArt;
    }
}

/*
 * Drives the crop screen under Robolectric: each test writes an 80 by 40 PNG, starts the activity
 * with its file URI and a type, then taps rotate or next and checks the shown drawable or the
 * bytes left in MyApplication.byteArray. The result comes from a worker thread and is posted back,
 * so next() keeps idling the main looper until the activity is finishing. The "customer" type
 * gives a square crop, while another type keeps the whole, possibly rotated, image.
 */
package com.bridelin.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bridelin.musicplayer.common.CropImageOffer;
import com.bridelin.musicplayer.common.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the crop screen, started with an image's URI in "imageBit" and its "type". */
@RunWith(RobolectricTestRunner.class)
public class CropImageOfferTest {

    @Before
    public void setUp() {
        Host.install();
        // Cleared so that bytes left by an earlier test can never satisfy returned(); if the
        // screen stores nothing, returned() fails instead of passing on old data.
        MyApplication.byteArray = null;
    }

    /** A PNG file of that size, as a file URI string. */
    private static String image(int width, int height) throws IOException {
        // Every call writes the same file name, so each test overwrites the image of the one
        // before.
        File file = new File(Host.app().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    private static CropImageOffer start(String uri, String type) {
        Intent intent = new Intent(Host.app(), CropImageOffer.class).putExtra("imageBit", uri).putExtra("type", type);
        return Robolectric.buildActivity(CropImageOffer.class, intent).setup().get();
    }

    /** Taps next and lets its worker thread and the result it posts back run (at most 10 s). */
    private static void next(CropImageOffer crop) {
        crop.findViewById(R.id.iv_next).performClick();
        // 10_000_000_000 ns is 10 seconds; the loop ends early once the activity is finishing, and
        // a test that runs out of time fails on its later asserts.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!crop.isFinishing() && System.nanoTime() < end) {
            Host.idle(10);
        }
    }

    private static Bitmap returned() {
        return BitmapFactory.decodeByteArray(MyApplication.byteArray, 0, MyApplication.byteArray.length);
    }

    @Test
    public void customerCropReturnsASquareJpeg() throws IOException {
        CropImageOffer crop = start(image(80, 40), "customer");

        next(crop);

        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // 0xFF followed by 0xD8 is the JPEG start-of-image marker, so the PNG input must come back
        // re-encoded as JPEG.
        assertEquals((byte) 0xFF, MyApplication.byteArray[0]);
        assertEquals((byte) 0xD8, MyApplication.byteArray[1]);
        // An 80 by 40 source cropped to a square gives 40 by 40, the length of its shorter side.
        assertEquals(Arrays.asList(40, 40), Arrays.asList(returned().getWidth(), returned().getHeight()));
    }

    @Test
    public void rotateTurnsTheImage() throws IOException {
        CropImageOffer crop = start(image(80, 40), "customer");
        Drawable before = ((ImageView) crop.findViewById(R.id.img_capture)).getDrawable();
        assertEquals(Arrays.asList(80, 40), Arrays.asList(before.getIntrinsicWidth(), before.getIntrinsicHeight()));

        crop.findViewById(R.id.iv_rotate).performClick();

        Drawable after = ((ImageView) crop.findViewById(R.id.img_capture)).getDrawable();
        // One rotate turns the image a quarter turn, so 80 by 40 becomes 40 by 80.
        assertEquals(Arrays.asList(40, 80), Arrays.asList(after.getIntrinsicWidth(), after.getIntrinsicHeight()));
    }

    @Test
    public void otherTypesKeepTheWholeImage() throws IOException {
        CropImageOffer crop = start(image(80, 40), "album");

        crop.findViewById(R.id.iv_rotate).performClick();
        next(crop);

        // The rotation carries into the result, which stays 40 by 80 and is not cut to a square.
        assertEquals(Arrays.asList(40, 80), Arrays.asList(returned().getWidth(), returned().getHeight()));
    }
}

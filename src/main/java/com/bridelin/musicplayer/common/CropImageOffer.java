/*
 * Activity that lets the user crop and rotate an image and hands the cropped result back to the
 * activity that started it. onCreate applies a theme from the saved preference, reads the image
 * URI and type from intent extras, loads and compresses the bitmap, and shows it in a
 * CropImageView. The rotate icon turns the image, and back finishes without a result. The next
 * icon crops the image, encodes it as JPEG on a worker thread into MyApplication.byteArray, and
 * finishes with RESULT_OK, so the caller reads the image from that static field rather than from
 * the result intent.
 */
package com.bridelin.musicplayer.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bridelin.musicplayer.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CropImageOffer extends AppCompatActivity {

    /**
     * Each tap on the rotate icon adds 90 degrees, so four taps bring the image back to its
     * starting orientation.
     */
    int degree = 90;
    Bitmap bitmap;
    String currentTheme = "";
    String type;
    String uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView further down so that the layout inflates
        // with it. "Red" is matched case-sensitively while the other names ignore case, so a
        // stored "red" falls through to the default branch.
        currentTheme = PreferenceManagerUtil.getThemeStyle(this);
        if (currentTheme.equals("Red")) {
            setTheme(R.style.AppTheme_Pink);
            PreferenceManagerUtil.setTheme(this, R.color.pink_primary);

        } else if (currentTheme.equalsIgnoreCase("Blue")) {
            PreferenceManagerUtil.setTheme(this, R.color.indigo_primary);
            setTheme(R.style.AppTheme_Indigo);
        } else if (currentTheme.equalsIgnoreCase("Yellow")) {
            PreferenceManagerUtil.setTheme(this, R.color.yellow_primary);
            setTheme(R.style.AppTheme_Yellow);
        } else if (currentTheme.equalsIgnoreCase("Green")) {
            PreferenceManagerUtil.setTheme(this, R.color.green_primary);
            setTheme(R.style.AppTheme_Green);
        } else if (currentTheme.equalsIgnoreCase("navi Blue")) {
            PreferenceManagerUtil.setTheme(this, R.color.naviblue_primary);
            setTheme(R.style.AppTheme_NaviBlue);
        } else if (currentTheme.equalsIgnoreCase("Gray 1")) {
            PreferenceManagerUtil.setTheme(this, R.color.color_gray1_primary);
            setTheme(R.style.AppTheme_gray1);
        } else if (currentTheme.equalsIgnoreCase("Chocolate")) {
            PreferenceManagerUtil.setTheme(this, R.color.color_chocolate_primary);
            setTheme(R.style.AppTheme_chocolate);
        } else if (currentTheme.equalsIgnoreCase("Green Dark")) {
            PreferenceManagerUtil.setTheme(this, R.color.color_greendark_primary);
            setTheme(R.style.AppTheme_greendark);
        } else if (currentTheme.equalsIgnoreCase("Purple")) {
            PreferenceManagerUtil.setTheme(this, R.color.color_purple_primary);
            setTheme(R.style.AppTheme_purple);
        } else if (currentTheme.equalsIgnoreCase("Orange Light")) {
            PreferenceManagerUtil.setTheme(this, R.color.orange_light_primary);
            setTheme(R.style.AppTheme_orangelight);
        } else {
            // Any unmatched theme name gets the purple style but the base colorPrimary color.
            setTheme(R.style.AppTheme_purple);
            PreferenceManagerUtil.setTheme(this, R.color.colorPrimary);
        }

        setContentView(R.layout.activity_capture_image_profile);

        ImageView rotate = (ImageView) findViewById(R.id.iv_rotate);
        ImageView back = (ImageView) findViewById(R.id.img_back);
        ImageView next = (ImageView) findViewById(R.id.iv_next);


        CropImageView img_capture = (CropImageView) findViewById(R.id.img_capture);

        // This call must come before loading the bitmap, because uri and type stay null until it
        // runs.
        getExtras();

        // compressBitmap() replaces this bitmap with a compressed one. If compression fails, this
        // uncompressed bitmap is the one shown.
        bitmap = new MyUtils().uriToBitmap(this, uri);
        compressBitmap();
        img_capture.setImageBitmap(bitmap);

        // matches() tests the whole string as a regex, so only exactly "customer" locks the crop
        // frame to 1:1. A missing "type" extra makes type null, and this call then throws.
        if (type.matches("customer")) {
            img_capture.setAspectRatio(1, 1);
        }


        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // This local shadows the field. It takes the crop from the view's current
                    // state, including any rotations. If it fails, catchError reports the error
                    // and the activity stays open.
                    Bitmap bitmap = img_capture.getCroppedImage();
                    uploadProfile(bitmap);
                } catch (Exception e) {
                    new MyUtils().catchError(CropImageOffer.this, e);
                }

            }
        });

        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                img_capture.rotateImage(degree);
            }

        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is set here, so the caller receives Android's default RESULT_CANCELED.
                finish();

            }
        });
    }

    // Replaces the loaded bitmap with a compressed copy of the image file
    private void compressBitmap() {
        try {
            // Compressor works on a File, so the URI string is resolved to one first. On any
            // failure, the uncompressed bitmap loaded in onCreate stays in place.
            File file = new MyUtils().from(this, Uri.parse(uri));
            bitmap = new Compressor(this).compressToBitmap(file);
        } catch (Exception e) {
            new MyUtils().catchError(this, e);
        }
    }


    /**
     * Reads the "imageBit" URI string and the "type" extra; each is null if the starter did not
     * supply it.
     */
    private void getExtras() {
        Intent intent = getIntent();
        uri = intent.getStringExtra("imageBit");
        type = intent.getStringExtra("type");
        Log.e("Got Extra", "Capture Image");
    }


    // Encodes the cropped image as JPEG in the background and hands it back through MyApplication
    private void uploadProfile(final Bitmap bitmapCropped) {

        // Encoding runs off the UI thread so that a large bitmap does not block input.
        new Thread(new Runnable() {

            @Override
            public void run() {

                ByteArrayOutputStream byteArrayOutputstream = new ByteArrayOutputStream();
                // Quality 100 is the maximum JPEG quality, which trades file size for detail.
                bitmapCropped.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputstream);
                MyApplication.byteArray = byteArrayOutputstream.toByteArray();
                // setResult and finish run back on the UI thread, after byteArray is written, so
                // the caller never sees RESULT_OK before the bytes exist.
                runOnUiThread(new Runnable() {
                    public void run() {

                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();

                    }
                });
            }

        }).start();

    }

}

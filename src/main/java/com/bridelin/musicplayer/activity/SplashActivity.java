/*
 * Shows a full-screen splash with the user's saved colour theme, resets the shuffle and
 * playback-speed preferences, then makes sure storage permission is held before moving on to
 * HomeActivity. If permission is already granted, checkAppStart compares the installed version
 * code with the stored one, clears preferences and the cache directory after an upgrade, and
 * schedules the three-second hand-off. If permission has to be requested,
 * onRequestPermissionsResult schedules the same hand-off only when the first requested permission
 * comes back granted.
 */
package com.bridelin.musicplayer.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.controller.SongsController;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SplashActivity extends AppCompatActivity{

    private static final int CURRUNT_LOCATION_REQ_CCODE = 12;
    private static final int LAST_LOCATION_REQ_CCODE = 13;
    /**
     * Links the requestPermissions calls in getPermission to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int GET_PERMISSION_REQ_CODE = 14;
    private static int MIN_UPDATE_INTERVAL = 15;
    boolean isCityReceived = false;
    /**
     * Filled by setcustomeTheme with the theme name stored in preferences.
     */
    String currentTheme = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The theme must be applied before setContentView so the inflated layout picks up the
        // chosen style's attributes.
        setcustomeTheme();
        setContentView(R.layout.activity_splash);
        Log.d("density",""+getResources().getDisplayMetrics().density);
        // Both values are reset on every launch, whatever the previous session left behind.
        PreferenceManagerUtil.setIsShuffle(this, "");
        PreferenceManagerUtil.setPlaybackspeed(this, 10);

        getPermission(this);
    }

    /**
     * Maps the stored theme name to a style and saves the matching primary colour resource id for
     * other screens to read. "Red" must match exactly, the other names ignore case, and any
     * unrecognised name falls through to the purple style with colorPrimary.
     */
    void setcustomeTheme(){
        currentTheme = PreferenceManagerUtil.getThemeStyle(this);
        Log.d("currentTheme",currentTheme);
        if (currentTheme.equals("Red")) {
            setTheme(R.style.AppTheme_Pink);
            PreferenceManagerUtil.setTheme(this, R.color.pink_primary);

        }else if(currentTheme.equalsIgnoreCase("Blue")) {
            PreferenceManagerUtil.setTheme(this, R.color.indigo_primary);
            setTheme(R.style.AppTheme_Indigo);

        }else if(currentTheme.equalsIgnoreCase("Yellow")){
            PreferenceManagerUtil.setTheme(this, R.color.yellow_primary);
            setTheme(R.style.AppTheme_Yellow);

        }else if(currentTheme.equalsIgnoreCase("Green")){
            PreferenceManagerUtil.setTheme(this, R.color.green_primary);
            setTheme(R.style.AppTheme_Green);

        }else if(currentTheme.equalsIgnoreCase("navi Blue")){
            PreferenceManagerUtil.setTheme(this, R.color.naviblue_primary);
            setTheme(R.style.AppTheme_NaviBlue);

        }else if(currentTheme.equalsIgnoreCase("Gray 1")){
            PreferenceManagerUtil.setTheme(this, R.color.color_gray1_primary);
            setTheme(R.style.AppTheme_gray1);

        }else if(currentTheme.equalsIgnoreCase("Chocolate")){
            PreferenceManagerUtil.setTheme(this, R.color.color_chocolate_primary);
            setTheme(R.style.AppTheme_chocolate);

        }else if(currentTheme.equalsIgnoreCase("Green Dark")){
            PreferenceManagerUtil.setTheme(this, R.color.color_greendark_primary);
            setTheme(R.style.AppTheme_greendark);

        }else if(currentTheme.equalsIgnoreCase("Purple")){
            PreferenceManagerUtil.setTheme(this, R.color.color_purple_primary);
            setTheme(R.style.AppTheme_purple);

        }else if(currentTheme.equalsIgnoreCase("Orange Light")){
            PreferenceManagerUtil.setTheme(this, R.color.orange_light_primary);
            setTheme(R.style.AppTheme_orangelight);

        }else{
            setTheme(R.style.AppTheme_purple);
            PreferenceManagerUtil.setTheme(this, R.color.colorPrimary);
        }

    }

    /**
     * Converts seconds to milliseconds (3 gives 3000), then posts a delayed runnable that opens
     * HomeActivity with the action "Splash". The Handler is created inside runOnUiThread so it is
     * bound to the main looper.
     */
    public void delay(int seconds) {
        final int milliseconds = seconds * 1000;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                new Handler().postDelayed(new Runnable()
                {
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                        intent.setAction("Splash");
                        startActivity(intent);
                        // Finishing the splash removes it from the back stack, so Back from the
                        // home screen does not return here.
                        finish();
                    }
                }, milliseconds);

            }
        });
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE. When it is missing, both branches request write and read
     * together under GET_PERMISSION_REQ_CODE, and the flow continues in
     * onRequestPermissionsResult. When it is held, checkAppStart runs at once. Any exception goes
     * to MyUtils.catchError instead of crashing the splash.
     */
    public void getPermission(Activity activity) {
        try {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                            }, GET_PERMISSION_REQ_CODE);

                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                            }, GET_PERMISSION_REQ_CODE);
                }
            }else{
                checkAppStart(this);
            }
        } catch (Exception e) {
            new MyUtils().catchError(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadSongs() {

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getContentResolver().query(uri, null, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, null);

        // Rebuilds the song list only when MediaStore reports more music rows than last time. For
        // example, a stored count of 40 and 42 rows stores 42 and calls deleteSongs before walking
        // the cursor.
        if (PreferenceManagerUtil.getLastCount(this) < cursor.getCount()) {
            PreferenceManagerUtil.setLastCount(this, cursor.getCount());


            SongsController songsController = new SongsController();
            songsController.deleteSongs(this);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        String albumloc = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        int date = -1;
                        if (cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED) != -1) {
                            date = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                        }
                    }while (cursor.moveToNext());
                }
                cursor.close();
                Intent intent = new Intent(SplashActivity.this, SplashActivity.class);
                intent.setAction("Splash");
                startActivity(intent);
                finish();
            }
        } else {

            Intent intent = new Intent(SplashActivity.this, SplashActivity.class);
            intent.setAction("Splash");
            startActivity(intent);
            finish();
        }

    }

    /**
     * Returns the artwork bytes embedded in the audio file at sourcePath. It returns null when the
     * file has no picture or when setDataSource or extraction throws.
     */
    public byte[] coverpicture(String sourcePath) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(sourcePath);
            byte[] albumArt = mmr.getEmbeddedPicture();
            mmr.release();
            if (albumArt != null) {
                return albumArt;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect. A null bitmap gives null
     * rather than an empty array.
     */
    public static byte[] getPngAsString(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, which corresponds to WRITE_EXTERNAL_STORAGE in
        // the array sent by getPermission. A cancelled request gives empty arrays and lands in the
        // toast branch. This path calls delay directly without checkAppStart, so the stored
        // version code is neither compared nor updated on this launch.
        switch (requestCode) {
            case GET_PERMISSION_REQ_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults.length == permissions.length
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission granted: continue to the home screen.
                    delay(3);
                    return;
                } else {
                    // After a denial the user stays on the splash with the toast, and nothing here
                    // asks again.
                    Toast.makeText(this, R.string.please_accept_permission_for_go_ahead, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Reads the installed versionCode and the stored one, then classifies the start and schedules
     * the hand-off. The current version is stored only after classification, so the upgrade
     * branch's preference clear cannot wipe it. If the package lookup fails, no hand-off is
     * scheduled and NORMAL is returned. onCreate's path through getPermission ignores the returned
     * value.
     */
    public AppStart checkAppStart(Context context) {
        PackageInfo pInfo;
        int lastVersionCode;
        int currentVersionCode = 0;
        AppStart appStart = AppStart.NORMAL;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            lastVersionCode = PreferenceManagerUtil.getLastVersion(context);
            Log.d("lastVersionCode",""+lastVersionCode);
            currentVersionCode = pInfo.versionCode;
            Log.d("currentVersionCode",""+currentVersionCode);
            appStart = checkAppStart(currentVersionCode, lastVersionCode);
            delay(3);
            PreferenceManagerUtil.setLastVersion(context, currentVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("LOG_TAG", "Unable to determine current app version from package manager. Defensively assuming normal app start.");
        }
        return appStart;
    }

   /**
    * Treats -1 as no previous launch. For example, last 5 and current 7 gives FIRST_TIME_VERSION,
    * which clears shared preferences and the cache. Last 8 and current 7 is a downgrade and is
    * handled as NORMAL, as is an equal pair.
    */
   private AppStart checkAppStart(int currentVersionCode, int lastVersionCode) {
       if (lastVersionCode == -1) {
           Log.d("kAppStart", "FIRST_TIME");
           return AppStart.FIRST_TIME;
       } else if (lastVersionCode < currentVersionCode) {
           Log.d("kAppStart", "FIRST_TIME_VERSION");
           // This runs after setcustomeTheme has already applied the theme, so the cleared theme
           // preference only takes effect on the next launch.
           PreferenceManagerUtil.clearSharedPref(this);
           deleteCache(this);
           return AppStart.FIRST_TIME_VERSION;
       } else if (lastVersionCode > currentVersionCode) {
           Log.d("LOG_TAG", "Current version code (" + currentVersionCode + ") is less then the one recognized on last startup (" + lastVersionCode + "). Defensively assuming normal app start.");
           return AppStart.NORMAL;
       }
       else {
           Log.d("kAppStart", "NORMAL");
           return AppStart.NORMAL;
       }
   }

   /**
    * Recursively deletes the app's cache directory. Failures are only printed, so app start
    * continues either way.
    */
   public static void deleteCache(Context context) {
       try {
           File dir = context.getCacheDir();
           deleteDir(dir);
       } catch (Exception e) {
           e.printStackTrace();
       }
   }

   /**
    * Deletes depth-first, because File.delete fails on a directory that still has entries. It
    * stops and returns false at the first child that cannot be deleted, leaving the rest in place.
    * A null path, or one that is neither a file nor a directory, returns false.
    */
   public static boolean deleteDir(File dir) {
       if (dir != null && dir.isDirectory()) {
           String[] children = dir.list();
           for (int i = 0; i < children.length; i++) {
               boolean success = deleteDir(new File(dir, children[i]));
               if (!success) {
                   return false;
               }
           }
           return dir.delete();
       } else if(dir!= null && dir.isFile()) {
           return dir.delete();
       } else {
           return false;
       }
   }

    private void gotoNext() {

    }

    /**
     * Returned by checkAppStart to tell a fresh install, the first launch after an upgrade and an
     * ordinary start apart.
     */
    public enum AppStart {
        FIRST_TIME, FIRST_TIME_VERSION, NORMAL;
    }
}

/*
 * Reads the song from the "song" extra and, where the app may write system settings, sets it as
 * the default ringtone by its media store content URI. Otherwise it opens the system screen that
 * grants that permission and asks the user to try again; in both cases it closes at once.
 */
package com.bridelin.musicplayer.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.bridelin.musicplayer.models.SongInfo;

/**
 * Sets the song in the "song" extra as the phone's ringtone, then finishes. Where the app may not
 * change system settings, it opens the screen that grants that instead.
 */
public class SetRingToneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The song arrives as a Serializable extra, so SongInfo must be serializable.
        SongInfo song = (SongInfo) getIntent().getSerializableExtra("song");

        // Before Android M the permission is granted at install, so the check only runs from M
        // onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            Toast.makeText(this, "Allow modifying system settings, then set the ringtone again", Toast.LENGTH_LONG).show();
        } else {
            // The ringtone is the media store entry built from the song's id, not its file path.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getSong_id());
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(this, song.getSongname() + " set as ringtone", Toast.LENGTH_SHORT).show();
        }
        // The activity has no layout and closes in both branches.
        finish();
    }
}

/*
 * Loads songs into the media store, either three fixed entries or the audio files lying directly
 * in the folder given by -Dsongs, then launches HomeActivity through Host. It prints the
 * action-bar title, the tab labels and the tvSongName and tvArtistName text of each row of the
 * SongsFragment list to standard out.
 */
package com.bridelin.musicplayer;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.fragments.SongsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (see README): runs the app in its host, Robolectric. It puts the song files
 * of the folder named by -Dsongs (or three files it writes) into the media store, starts
 * SplashActivity, lets its 3 s pass and prints what HomeActivity then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.install();
        String folder = System.getProperty("songs", "");
        if (folder.isEmpty()) {
            Host.addSong("Music", "Morning Light", "Ana Reyes", "First Songs", 1, 100);
            Host.addSong("Music", "Blue River", "Ana Reyes", "First Songs", 1, 200);
            Host.addSong("Download", "City Nights", "The Lanterns", "Night Drive", 2, 300);
        } else {
            File[] files = new File(folder).listFiles();
            int date = 0;
            // listFiles gives null when the folder does not exist or is not a directory, so the
            // loop then runs over nothing and no song is added.
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName();
                if (file.isFile() && name.matches("(?i).*\\.(mp3|ogg|m4a|wav|flac)")) {
                    // The title is the name up to its last dot (Track.MP3 gives Track), and the
                    // parent folder's name fills the next slot. date runs 1, 2, 3 in the order
                    // listFiles returns, which is not sorted.
                    Host.scan(file, name.substring(0, name.lastIndexOf('.')), "<unknown>",
                            file.getParentFile().getName(), 1, ++date);
                }
            }
        }
        HomeActivity home = Host.launch();

        System.out.println("HomeActivity: " + home.getSupportActionBar().getTitle());
        TabLayout tabs = HomeActivity.tabLayout;
        StringBuilder line = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Only the selected tab is bracketed, e.g. Tabs: A [B] C.
            line.append(i == tabs.getSelectedTabPosition() ? " [" : " ")
                    .append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        System.out.println(line);
        RecyclerView list = Host.list(Host.fragment(home, SongsFragment.class));
        // A list with no adapter counts as zero rows instead of failing.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        System.out.println("Songs listed: " + count);
        for (int i = 0; i < count; i++) {
            View row = Host.row(list, i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.tvSongName)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.tvArtistName)).getText());
        }
    }
}

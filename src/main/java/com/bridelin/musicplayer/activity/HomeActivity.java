/*
 * Runs the main screen: it applies the stored theme, builds a seven-tab pager, and wires the
 * bottom-sheet player to one shared static MediaPlayer. NewSongSelected replaces that player,
 * stores the song and its queue position, and fills the sheet. It then sends NotificationService
 * its foreground action and has the open lists redraw the current song. Play, previous and next go
 * to NotificationService as intent actions, and it steps through the queue using newIndex. The
 * static views and fragment references are reassigned on every onCreate and instantiateItem.
 * SetNext events arrive only between onStart and onStop.
 */
package com.bridelin.musicplayer.activity;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.adapter.FontAdapter;
import com.bridelin.musicplayer.common.CacheStore;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.controller.SongsController;
import com.bridelin.musicplayer.events.SetNext;
import com.bridelin.musicplayer.fragments.AlbumListFragment;
import com.bridelin.musicplayer.fragments.CurrentPlayingListDialog;
import com.bridelin.musicplayer.fragments.FavouriteFragment;
import com.bridelin.musicplayer.fragments.PlaylistFragment;
import com.bridelin.musicplayer.fragments.PlaylistSongsFragment;
import com.bridelin.musicplayer.fragments.RecentlyAddedSongsFragment;
import com.bridelin.musicplayer.fragments.ShowAlbumFragment;
import com.bridelin.musicplayer.fragments.ShowArtistFragment;
import com.bridelin.musicplayer.fragments.SongsFolderFragment;
import com.bridelin.musicplayer.fragments.SongsFragment;
import com.bridelin.musicplayer.models.SongInfo;
import com.bridelin.musicplayer.models.ThemeItem;
import com.bridelin.musicplayer.services.NotificationService;
import com.bumptech.glide.Glide;
import com.like.LikeButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Main screen: the tabs in a ViewPager, the frame the detail screens are put into, and the player
 * sheet. The player state and views are static, because NotificationService and the fragments
 * reach them through this class.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Null until the first song of the process is played. NewSongSelected releases the old player
     * before making a new one, so only one exists at a time, and onCreate leaves a running one
     * alone.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Position of the current song in the active queue. NotificationService plays newIndex+1 next.
     */
    public static int newIndex;
    public static boolean isIndexChanged;
    /**
     * This is the queue while the shuffle preference is the string "true" (see getQueue);
     * otherwise SongsFragment._songs is used.
     */
    public static ArrayList<SongInfo> _shufflesongs = new ArrayList<>();

    /**
     * Every onCreate points these sheet views at the newest activity's layout. showSong and
     * NewSongSelected write through them, even when called on an instance that was not created by
     * the framework.
     */
    public static TextView tvTitle;
    public static TextView tvName;
    public static TextView tvAuthor;
    public static TextView tvnext_songName;
    public static ImageView imgThumbnail;
    public static ImageView imgsong;
    public static ImageView imgPlay;
    public static ImageView imgPeekPlay;
    public static LikeButton imgFav;
    /**
     * A peek height of 0 hides the sheet until a song exists; NewSongSelected and onCreate set it
     * to 80dp once one does.
     */
    public static BottomSheetBehavior behavior;
    public static FrameLayout frameLayout;
    public static ViewPager viewPager;
    public static TabLayout tabLayout;

    /**
     * Change flags for data behind the tabs; in this class only favDataChanged is raised, by the
     * heart button, and none is read here.
     */
    public static boolean datachanged;
    public static boolean playlistchanged;
    public static boolean favDataChanged;
    public static boolean recentlysongschanged;
    public static boolean albumChanged;

    /**
     * The living tab fragments and the manager holding the detail screens, kept so that
     * updateCurrentPlaying can run on an instance that never went through onCreate.
     */
    private static SongsFragment songsFragment;
    private static RecentlyAddedSongsFragment recentlyAddedSongsFragment;
    private static ShowAlbumFragment showAlbumFragment;
    private static ShowArtistFragment showArtistFragment;
    private static FavouriteFragment favouriteFragment;
    /**
     * Taken in onCreate; updateCurrentPlaying uses it to find the detail fragment shown in
     * frameLayout.
     */
    private static FragmentManager fragmentManager;

    /**
     * Instance-only controls; they get their listeners in setUpPlayerControls.
     */
    ImageView imgPrev;
    ImageView imgNext;
    ImageView imgQueue;
    View layoutPeek;
    /**
     * The theme name read by setcustomeTheme; empty until onCreate runs.
     */
    String currentTheme = "";

    /**
     * Parallel to THEME_COLORS by index, and each name is one setcustomeTheme matches; for
     * example, index 4 pairs "navi Blue" with naviblue_primary.
     */
    private static final String[] THEME_NAMES = {"Red", "Blue", "Yellow", "Green", "navi Blue",
            "Gray 1", "Chocolate", "Green Dark", "Purple", "Orange Light"};
    private static final int[] THEME_COLORS = {R.color.pink_primary, R.color.indigo_primary,
            R.color.yellow_primary, R.color.green_primary, R.color.naviblue_primary,
            R.color.color_gray1_primary, R.color.color_chocolate_primary,
            R.color.color_greendark_primary, R.color.color_purple_primary,
            R.color.orange_light_primary};
    /**
     * Listed in the font dialog in this order; the chosen name is stored as given.
     */
    private static final String[] FONT_NAMES = {"vtks", "charlotte", "Requiem",
            "AbhayaLibre-Regular", "Allura-Regular", "AlmendraSC-Regular", "AnticDidone-Regular",
            "Arapey-Regular", "Cardo-Regular", "Cookie-Regular", "Crimson-Roman",
            "DeliusSwashCaps-Regular", "EBGaramond12-Regular", "Fanwood_Text", "Gabriela-Regular",
            "GlassAntiqua-Regular", "GreatVibes-Regular", "Italiana-Regular",
            "JimNightshade-Regular", "JustMeAgainDownHere", "Kalam-Regular", "Kameron-Regular",
            "LobsterTwo-Regular", "PlayfairDisplay-Regular", "Sevillana-Regular",
            "Quintessential-Regular", "Sofia-Regular"};

    /**
     * The framework creates activities through this public no-argument constructor; an instance
     * made this way has no instance views until onCreate runs.
     */
    public HomeActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both come before super.onCreate: fragments restored there (after recreate) already
        // build the action bar. The stored themes carry a window action bar; the layout's Toolbar
        // takes its place.
        setcustomeTheme();
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The layout's Toolbar becomes the action bar, where onCreateOptionsMenu puts the theme
        // and font items.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These must be assigned before showSong below, which writes into them.
        tvTitle = findViewById(R.id.tvTitle);
        tvName = findViewById(R.id.tvName);
        tvAuthor = findViewById(R.id.tvAuthor);
        tvnext_songName = findViewById(R.id.tvnext_songName);
        imgThumbnail = findViewById(R.id.imgThumbnail);
        imgsong = findViewById(R.id.imgsong);
        imgPlay = findViewById(R.id.imgPlay);
        imgPeekPlay = findViewById(R.id.imgPeekPlay);
        imgFav = findViewById(R.id.imgFav);
        imgPrev = findViewById(R.id.imgPrev);
        imgNext = findViewById(R.id.imgNext);
        imgQueue = findViewById(R.id.imgQueue);
        layoutPeek = findViewById(R.id.layoutPeek);
        frameLayout = findViewById(R.id.frameLayout);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        behavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheet));
        fragmentManager = getSupportFragmentManager();

        // The static player may still be playing from an earlier instance, so it is kept.
        SongInfo lastSong = PreferenceManagerUtil.getLastPlayedSong(this);
        // A stored song shows in the sheet at once. Its play or pause icon follows the player's
        // actual state, so returning to a running song shows pause.
        if (lastSong != null) {
            showSong(this, lastSong);
            boolean playing = mediaPlayer != null && mediaPlayer.isPlaying();
            imgPlay.setImageDrawable(ContextCompat.getDrawable(this, playing ? R.mipmap.pause_button : R.mipmap.play_button));
            imgPeekPlay.setImageDrawable(ContextCompat.getDrawable(this, playing ? R.mipmap.pause_button : R.mipmap.play_button));
            behavior.setPeekHeight(dpToPx(80));
        } else {
            // Without a stored song the sheet has no peek, and the play controls stay out of reach
            // until a song is chosen in a list.
            behavior.setPeekHeight(0);
        }
        // Collapsed is the starting state in both cases, so the sheet is never expanded right
        // after launch.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        setUpPager();
        setUpPlayerControls();
    }

    /**
     * Same mapping as SplashActivity: "Red" is matched case-sensitively, the others ignore case,
     * and an empty or unknown name gives the purple style with colorPrimary.
     */
    void setcustomeTheme() {
        currentTheme = PreferenceManagerUtil.getThemeStyle(this);
        Log.d("currentTheme", currentTheme);
        if (currentTheme.equals("Red")) {
            setTheme(R.style.AppTheme_Pink);
            // The style and its primary colour are set together. setTheme only affects views
            // inflated after it, which is why this runs before setContentView.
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
            // The fallback stores colorPrimary rather than color_purple_primary, even though it
            // uses the purple style.
            setTheme(R.style.AppTheme_purple);
            PreferenceManagerUtil.setTheme(this, R.color.colorPrimary);
        }
    }

    /**
     * All seven tabs stay alive (offscreen limit 6), so SongsFragment, at position 0, is created
     * and starts loading before RecentlyAddedSongsFragment reads SongsFragment._allsongs when it
     * is first shown.
     */
    private void setUpPager() {
        // The order must match the positions in getItem: 0 Songs through 6 Favourites.
        final String[] titles = {getString(R.string.home_tab_songs),
                getString(R.string.home_tab_recently_added), getString(R.string.home_tab_albums),
                getString(R.string.home_tab_artists), getString(R.string.home_tab_folders),
                getString(R.string.home_tab_playlists), getString(R.string.home_tab_favourites)};
        // With seven titles the limit is 6, so no tab is ever destroyed while the pager is alive.
        viewPager.setOffscreenPageLimit(titles.length - 1);
        // FragmentPagerAdapter calls getItem only when the manager holds no fragment for a
        // position. After that, the same instance comes back through instantiateItem.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new SongsFragment();
                    case 1:
                        return new RecentlyAddedSongsFragment();
                    case 2:
                        return new ShowAlbumFragment();
                    case 3:
                        return new ShowArtistFragment();
                    case 4:
                        return new SongsFolderFragment();
                    case 5:
                        return new PlaylistFragment();
                    // Position 6, and any other value, gives Favourites.
                    default:
                        return new FavouriteFragment();
                }
            }

            /**
             * After a recreate the fragments come back from the manager without getItem, so the
             * static references are taken here.
             */
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The superclass returns the fragment already in the manager for this position, or
                // a new one from getItem.
                Object fragment = super.instantiateItem(container, position);
                // Only the five types that updateCurrentPlaying or the page listener call are
                // kept; the Folders and Playlists tabs are not.
                if (fragment instanceof SongsFragment) {
                    songsFragment = (SongsFragment) fragment;
                } else if (fragment instanceof RecentlyAddedSongsFragment) {
                    recentlyAddedSongsFragment = (RecentlyAddedSongsFragment) fragment;
                } else if (fragment instanceof ShowAlbumFragment) {
                    showAlbumFragment = (ShowAlbumFragment) fragment;
                } else if (fragment instanceof ShowArtistFragment) {
                    showArtistFragment = (ShowArtistFragment) fragment;
                } else if (fragment instanceof FavouriteFragment) {
                    favouriteFragment = (FavouriteFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // The tab labels come from getPageTitle, so they follow the order of titles.
        tabLayout.setupWithViewPager(viewPager);

        // A folder blocked in the Folders tab raises both flags. IsFolderBlock covers the songs
        // list (Recently added reads SongsFragment's list), IsAlbumFolderBlock the Albums and
        // Artists grids; each reload clears its flag.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The flags are stored as strings, and only an exact "true" counts; anything else,
                // including a different case, is false.
                boolean folderBlock = PreferenceManagerUtil.getIsFolderBlock(HomeActivity.this).equals("true");
                boolean albumFolderBlock = PreferenceManagerUtil.getIsAlbumFolderBlock(HomeActivity.this).equals("true");
                // The references stay null until instantiateItem has run for that tab, so each
                // reload is skipped until then.
                if (folderBlock && songsFragment != null) {
                    songsFragment.reloadData();
                }
                if (albumFolderBlock) {
                    if (showAlbumFragment != null) {
                        showAlbumFragment.reloadData();
                    }
                    if (showArtistFragment != null) {
                        showArtistFragment.reloadData();
                    }
                }
            }
        });
    }

    /**
     * Wires the sheet. Tapping the peek row toggles the sheet, and play, previous and next either
     * start the stored song or hand off to NotificationService. The heart toggles the stored song
     * in favourites, and the queue button opens the current list.
     */
    private void setUpPlayerControls() {
        layoutPeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than expanded, including one that is still settling, expands the
                // sheet on tap.
                if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // One listener serves both the large play button and the peek play button, so they behave
        // the same.
        View.OnClickListener playListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer == null) {
                    // Nothing played since the start: the stored song is played from the start.
                    SongInfo lastSong = PreferenceManagerUtil.getLastPlayedSong(HomeActivity.this);
                    if (lastSong != null) {
                        NewSongSelected(lastSong, HomeActivity.this);
                    }
                    return;
                }
                // With a player present, the service's play action handles the tap; this handler
                // changes no icon itself.
                sendToService("com.bridelin.musicplayer.action.play");
            }
        };
        imgPlay.setOnClickListener(playListener);
        imgPeekPlay.setOnClickListener(playListener);

        imgPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing has played yet, the stored song is started first, and the service
                // then steps from it.
                if (ensurePlayer()) {
                    sendToService("com.bridelin.musicplayer.action.prev");
                }
            }
        });

        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ensurePlayer()) {
                    sendToService("com.bridelin.musicplayer.action.next");
                }
            }
        });

        imgFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The heart acts on the stored last song, not on whatever the player holds.
                SongInfo song = PreferenceManagerUtil.getLastPlayedSong(HomeActivity.this);
                if (song == null) {
                    return;
                }
                SongsController songsController = new SongsController();
                // Favourites are matched by song URL. A song already in the list is removed,
                // otherwise it is inserted, and the button is set to match the new state.
                if (songsController.checkIteminfav(HomeActivity.this, song.getSongUrl())) {
                    songsController.removeFromFavList(HomeActivity.this, song.getSongUrl());
                    imgFav.setLiked(false);
                } else {
                    songsController.insertIntoFav(HomeActivity.this, song);
                    imgFav.setLiked(true);
                }
                // Raised on both adding and removing.
                favDataChanged = true;
            }
        });

        imgQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown through this activity's own fragment manager under a fixed tag.
                CurrentPlayingListDialog.getInstance().show(getSupportFragmentManager(), "CurrentPlayingListDialog");
            }
        });
    }

    /**
     * NotificationService's previous and next need a player. Before anything was played, the
     * stored song is started first; with no stored song there is nothing to step from.
     */
    private boolean ensurePlayer() {
        if (mediaPlayer != null) {
            return true;
        }
        SongInfo lastSong = PreferenceManagerUtil.getLastPlayedSong(this);
        if (lastSong == null) {
            return false;
        }
        NewSongSelected(lastSong, this);
        return mediaPlayer != null;
    }

    /**
     * Wraps an action string in an intent for NotificationService; the service decides what each
     * action does.
     */
    private void sendToService(String action) {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction(action);
        startService(intent);
    }

    /**
     * Plays the song with a new shared MediaPlayer. The queue (SongsFragment._songs, or
     * _shufflesongs in shuffle mode) is set by the caller beforehand; a song missing from it gets
     * index -1, so the next song is the queue's first.
     */
    public void NewSongSelected(SongInfo song, FragmentActivity activity) {
        // The old player is stopped, reset and released before it is dropped, so two songs never
        // sound at once.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // prepare is synchronous, so this call waits on the calling thread until the file can
        // play. A failing URL lands in the catch, and the steps below still run.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(song.getSongUrl());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Stored first, so the heart, the play button and the next launch all see this song.
        PreferenceManagerUtil.setLastPlayedSong(activity, song);

        // The first queue entry with the same URL gives the index. For example, a song at position
        // 3 gives newIndex 3 and a stored last index of 2, while a missing song gives -1 and -2.
        newIndex = -1;
        ArrayList<SongInfo> queue = getQueue(activity);
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getSongUrl().equals(song.getSongUrl())) {
                newIndex = i;
                break;
            }
        }
        // Previous while playing plays the stored index as it is.
        PreferenceManagerUtil.setLastIndex(activity, newIndex - 1);

        showSong(activity, song);
        imgPlay.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.pause_button));
        imgPeekPlay.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.pause_button));
        // The next-song label wraps to the queue head. With 5 songs and index 4, 5 >= 5 selects
        // entry 0; index -1 also shows entry 0, and an empty queue leaves the label unchanged.
        if (newIndex + 1 >= queue.size()) {
            if (queue.size() > 0) {
                tvnext_songName.setText(queue.get(0).getSongname());
            }
        } else {
            tvnext_songName.setText(queue.get(newIndex + 1).getSongname());
        }

        // The sheet now peeks at 80dp. If the user has it expanded it stays expanded; any other
        // state becomes collapsed.
        behavior.setPeekHeight(dpToPx(80));
        if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // NotificationService is sent its foreground action for each new song.
        Intent intent = new Intent(activity, NotificationService.class);
        intent.setAction("com.bridelin.musicplayer.action.startforeground");
        activity.startService(intent);

        // Runs last, so the lists redraw after the stored song and newIndex are already updated.
        updateCurrentPlaying();
    }

    /**
     * Returns the live list itself, so later changes to it change the queue that NewSongSelected
     * and the service walk.
     */
    private static ArrayList<SongInfo> getQueue(FragmentActivity activity) {
        if (PreferenceManagerUtil.getIsShuffle(activity).equals("true")) {
            return _shufflesongs;
        }
        return SongsFragment._songs;
    }

    /**
     * Fills the sheet's texts, art and heart for the song.
     */
    private static void showSong(FragmentActivity activity, SongInfo song) {
        // tvName shows the song name and the artist separated by one space.
        tvTitle.setText(song.getSongname());
        tvAuthor.setText(song.getArtistname());
        tvName.setText(song.getSongname() + " " + song.getArtistname());
        // Art found here is compressed to PNG bytes, which Glide loads into both the thumbnail and
        // the large image. A load error shows the placeholder.
        Bitmap bitmap = getAlbumart(activity, song.getAlbum_id());
        if (bitmap != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            Glide.with(activity).load(bos.toByteArray()).error(R.drawable.ic_placeholder).into(imgThumbnail);
            Glide.with(activity).load(bos.toByteArray()).error(R.drawable.ic_placeholder).into(imgsong);
        } else {
            Glide.with(activity).load(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).into(imgThumbnail);
        }
        // The heart is set from the favourites check by URL, so it matches the stored list
        // whenever a song is shown.
        imgFav.setLiked(new SongsController().checkIteminfav(activity, song.getSongUrl()));
    }

    /**
     * Album art from the media store, falling back to the cache, as NotificationService reads it.
     */
    private static Bitmap getAlbumart(FragmentActivity activity, Long album_id) {
        Bitmap bm = null;
        try {
            // The album art URI is the media store's albumart path with the album id appended,
            // opened read-only. Any failure leaves bm null.
            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
            ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                bm = BitmapFactory.decodeFileDescriptor(fd);
            }
        } catch (Exception e) {
        }
        // On a miss, the cache is keyed by the album id, cut to int and multiplied by three, as
        // text; for example, album 12 reads "36". The result is still null if the cache has none.
        if (bm != null) {
            return bm;
        }
        return CacheStore.getInstance().getCacheFile(String.valueOf(album_id.intValue() * 3));
    }

    /**
     * Redraws the current-song colour in the living lists. Static state only: NotificationService
     * calls this on an instance it created with new.
     */
    public void updateCurrentPlaying() {
        // Each fragment is refreshed only if instantiateItem has already seen it; the rest are
        // skipped.
        if (songsFragment != null) {
            songsFragment.updateResults();
        }
        if (recentlyAddedSongsFragment != null) {
            recentlyAddedSongsFragment.updateResults();
        }
        if (favouriteFragment != null) {
            favouriteFragment.chagneCurrent();
        }
        // Only a detail screen currently in frameLayout is refreshed, and only the two list types
        // shown here; any other fragment there is left alone.
        if (fragmentManager != null) {
            Fragment detail = fragmentManager.findFragmentById(R.id.frameLayout);
            if (detail instanceof AlbumListFragment) {
                ((AlbumListFragment) detail).updateResults();
            } else if (detail instanceof PlaylistSongsFragment) {
                ((PlaylistSongsFragment) detail).chagneCurrent();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so onSetNext runs only while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The queue dialog's reorder: its head plays next. NotificationService's next plays
     * newIndex+1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetNext(SetNext event) {
        // For example, event position 4 sets newIndex to 3, so the service's next plays queue
        // entry 4.
        tvnext_songName.setText(event.song.getSongname());
        newIndex = event.position - 1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_home supplies the action_theme and action_font items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_theme:
                showThemeDialog();
                return true;
            case R.id.action_font:
                showFontDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The ten names setcustomeTheme maps. A choice is stored and the screen is built again in it.
     */
    private void showThemeDialog() {
        // Items are built from the parallel arrays by index, so the choice index `which` maps
        // straight to a name.
        final ArrayList<ThemeItem> themeItems = new ArrayList<>();
        String[] names = new String[THEME_NAMES.length];
        for (int i = 0; i < THEME_NAMES.length; i++) {
            ThemeItem themeItem = new ThemeItem();
            themeItem.setColorname(THEME_NAMES[i]);
            themeItem.setColorcode(THEME_COLORS[i]);
            themeItems.add(themeItem);
            names[i] = themeItem.getColorname();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.home_choose_theme)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only the name is stored. recreate runs onCreate again, where
                        // setcustomeTheme turns the name into a style and a colour.
                        PreferenceManagerUtil.setThemeStyle(HomeActivity.this, themeItems.get(which).getColorname());
                        recreate();
                    }
                })
                .show();
    }

    /**
     * The font names the fragments' menus know, each drawn in its font. A choice is stored and the
     * menus are built again in it.
     */
    private void showFontDialog() {
        // The names are copied into a new list for FontAdapter, which takes an ArrayList.
        ArrayList<String> fonts = new ArrayList<>();
        for (String font : FONT_NAMES) {
            fonts.add(font);
        }
        // The list is built in code and becomes the dialog's whole content view.
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        FontAdapter fontAdapter = new FontAdapter(this, fonts);
        recyclerView.setAdapter(fontAdapter);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.home_choose_font)
                .setView(recyclerView)
                .create();
        // The listener is set after create because it has to dismiss this dialog.
        fontAdapter.setOnItemClickListener(new FontAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String fontName, int position) {
                dialog.dismiss();
                PreferenceManagerUtil.setFontFamily(HomeActivity.this, fontName);
                // This rebuilds the options menus, so menu code that reads the stored font uses
                // the new one.
                invalidateOptionsMenu();
            }
        });
        dialog.show();
    }

    /**
     * Converts density-independent pixels to pixels, truncated. For example, 80dp at density 2.0
     * gives 160px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}

/*
 * Shows the songs of one album or artist, chosen by fragment arguments, under a banner of the
 * album art. onCreateView reads the arguments and calls songs(), which queries MediaStore, fills
 * albumSongList and rebuilds the adapter and RecyclerView through setRecyclerView. The fragment
 * registers on the EventBus in onStart and unregisters in onStop; an AlbumValueEvent reloads the
 * list and scrolls to its position, and an EditAlbumTagSelectionEvent opens the tag-edit dialog.
 * While resumed it swaps HomeActivity's static views, and playback hands albumSongList to
 * SongsFragment._songs before calling HomeActivity.NewSongSelected.
 */
package com.bridelin.musicplayer.fragments;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.adapter.AlbumListSongAdapter;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.events.AlbumValueEvent;
import com.bridelin.musicplayer.events.EditAlbumTagSelectionEvent;
import com.bridelin.musicplayer.models.SongInfo;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlbumListFragment extends Fragment {
    Bundle bundle;
    ImageView imgBanner, imgBack, imgBannerbg;
    RecyclerView recyclerAlSongs;
    FloatingActionButton fab;
    AlbumListSongAdapter songAdapter;
    String album, art;
    private String from;
    TextView tvName;
    private Handler myHandler = new Handler();
    /**
     * Bitmap cache measured in kilobytes, created in onCreateView and reached only through the two
     * bitmap-cache methods below.
     */
    private LruCache<String, Bitmap> memoryCache;
    /**
     * Built by songs() in title order; replaced with a new list, not cleared, when an
     * AlbumValueEvent arrives.
     */
    private ArrayList<SongInfo> albumSongList;

    /**
     * Drawable resource id from the "error" argument, shown when the art path yields no drawable.
     */
    private int errorDrawable;

    /**
     * Position to scroll to after the next rebuild, or -1 for none; set by onValueChanged and
     * consumed in setRecyclerView.
     */
    private int postFromEvent = -1;

    /**
     * Hides the action bar and HomeActivity's pager and tabs so the frame holding this fragment
     * fills the screen; onStop undoes each of these.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        HomeActivity.frameLayout.setVisibility(View.VISIBLE);
        HomeActivity.viewPager.setVisibility(View.GONE);
        HomeActivity.tabLayout.setVisibility(View.GONE);

    }

    /**
     * Restores the views that onResume changed and unregisters from the EventBus, pairing the
     * register call in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        HomeActivity.frameLayout.setVisibility(View.GONE);
        HomeActivity.viewPager.setVisibility(View.VISIBLE);
        HomeActivity.tabLayout.setVisibility(View.VISIBLE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_album_list, container, false);

        // maxMemory is in bytes, so dividing by 1024 gives kilobytes, the same unit sizeOf
        // returns. For a 256 MB heap that is 262144 KB, so the cache gets one eighth, 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Charges each entry its byte count in kilobytes, so the limit counts memory
                // rather than entries.
                return bitmap.getByteCount() / 1024;
            }
        };

        /**--------------------------init--------------------------------------------------------*/
        imgBanner = (ImageView) view.findViewById(R.id.imgBanner);

        recyclerAlSongs = (RecyclerView) view.findViewById(R.id.recyclerAlSongs);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        tvName = (TextView) view.findViewById(R.id.tvName);
        imgBack = (ImageView) view.findViewById(R.id.imgBack);

        // Must exist before songs() runs, because songs() appends to it.
        albumSongList = new ArrayList<>();

        bundle = this.getArguments();
        // Arguments read: album (the value matched and also the title), from, art (a file path)
        // and error (a drawable id).
        album = bundle.getString("album");

        from = bundle.getString("from");

        tvName.setText(album);
        art = bundle.getString("art");

        errorDrawable = bundle.getInt("error");

        songs(album);

        // createFromPath returns null when the path is null or cannot be decoded, and the error
        // drawable is used in that case.
        Drawable drawable = Drawable.createFromPath(art);

        if (drawable != null) {
            imgBanner.setImageDrawable(drawable);
        } else {
            imgBanner.setImageDrawable(ContextCompat.getDrawable(getActivity(), errorDrawable));
        }


        // height of banner

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        Log.d("height", "" + height);

        Log.d("width", "" + width);

        final float scale = getResources().getDisplayMetrics().density;
        // Converts the width to dp, rounds it to whole dp and converts back to pixels, so the
        // banner is about as tall as the screen is wide. Example: width 1080 at density 2.625
        // gives 411.43 dp, rounded to 411, times 2.625 is 1078.875, cast to 1078 px.
        int pixels = (int) (Math.round((width / scale) * 1) * scale);


        AppBarLayout header = (AppBarLayout) view.findViewById(R.id.appbar);
        // Takes effect at the first layout pass, since the view has not been attached yet.
        header.getLayoutParams().height = pixels;


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no songs found (e.g. the album was renamed since), there is nothing to play.
                if (albumSongList.isEmpty()) {
                    return;
                }
                // Plays from the top of the list. SongsFragment._songs receives this same list
                // object, not a copy.
                SongInfo song = albumSongList.get(0);
                SongsFragment._songs = albumSongList;
                ((HomeActivity) getActivity()).NewSongSelected(song, getActivity());
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }


    /**
     * Refreshes the rows only while attached to an activity and after songs() has built the
     * adapter.
     */
    public void updateResults() {
        Log.d("updateResults", "updateResults");
        if (getActivity() != null) {
            if (songAdapter != null)
                songAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Redraws the rows whenever visibility to the user changes, once an adapter exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (songAdapter != null)
            songAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after every songs() call, so it can run many times on the same view.
     */
    void setRecyclerView() {

        recyclerAlSongs.setAdapter(songAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerAlSongs.getContext(),
                linearLayoutManager.getOrientation());
        recyclerAlSongs.setLayoutManager(linearLayoutManager);
        // Prevents a second divider from being added on each rebuild that follows an
        // AlbumValueEvent.
        if (recyclerAlSongs.getItemDecorationCount() == 0) {
            recyclerAlSongs.addItemDecoration(dividerItemDecoration);
        }
        // Scrolls once to the position from the last AlbumValueEvent, then resets it so later
        // rebuilds start at the top.
        if (postFromEvent > -1) {
            recyclerAlSongs.scrollToPosition(postFromEvent);
            postFromEvent = -1;
        }

    }


    /**
     * Queries audio in external storage, matching album against the artist when from is "artist"
     * and against the album name otherwise, sorted by title, and appends one SongInfo per row. It
     * then builds a new adapter over albumSongList and calls setRecyclerView.
     */
    public void songs(String album) {

        Uri albumart = Uri.parse("content://media/external/audio/albums");

        String[] projection = {
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.MIME_TYPE};
        String selection = null;
        // from must be non-null here; any value other than "artist" selects by album.
        if (from.equals("artist"))
            selection = MediaStore.Audio.Media.ARTIST + "=?";
        else
            selection = MediaStore.Audio.Media.ALBUM + "=?";

        // The value is bound to the =? placeholder, so quotes in a name need no escaping.
        String[] selectionArgs = {album};
        Cursor cursor = getActivity().getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection, selection,
                        selectionArgs,
                        MediaStore.Audio.Media.TITLE);

        // moveToFirst is false for an empty result, which leaves the list empty; the fab then does
        // nothing.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String songname = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.TITLE));
                String artistname = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String songUrl = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.DATA));
                long Album_id = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String albumname = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long songid = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Audio.Media._ID));
                SongInfo songinfo = new SongInfo();
                songinfo.setSongname(songname);
                songinfo.setArtistname(artistname);
                songinfo.setSongUrl(songUrl);
                songinfo.setAlbum_id(Album_id);
                songinfo.setAlbumname(albumname);
                songinfo.setSong_id(songid);

                albumSongList.add(songinfo);
            } while (cursor.moveToNext());
        }
        // The cursor is closed even when no rows matched.
        if (cursor != null) {
            cursor.close();
        }

        // A new adapter is built on every call, with the fragment itself passed as the third
        // argument.
        songAdapter = new AlbumListSongAdapter(getActivity(), albumSongList, this);
        songAdapter.setOnItemClickListener(new AlbumListSongAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Button view, View v, final SongInfo obj, int position) {
                Runnable taskrun = new Runnable() {
                    @Override
                    public void run() {
                        // Back pressed before the delay passed: the fragment has left.
                        if (getActivity() == null) {
                            return;
                        }
                        SongsFragment._songs = albumSongList;
                        // The preference is stored as a string, and only the exact value "true"
                        // enables shuffle. Collections.shuffle reorders a copy, so the list shown
                        // keeps its order.
                        if(PreferenceManagerUtil.getIsShuffle(getActivity()).equals("true")){
                            HomeActivity._shufflesongs = new ArrayList<>(albumSongList);
                            Collections.shuffle(HomeActivity._shufflesongs);
                        }
                        ((HomeActivity) getActivity()).NewSongSelected(obj, getActivity());
                    }
                };
                // Runs 100 ms later on the main-thread Handler. getActivity() is read when the
                // task runs, not at click time, and the task does nothing once it is null.
                myHandler.postDelayed(taskrun,100);
            }
        });
        setRecyclerView();
    }


    /**
     * Keeps the first bitmap stored under a key; a later bitmap for the same key is dropped until
     * the first is evicted.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }
    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }


    /**
     * Registers here and unregisters in onStop, so events arrive only while the fragment is
     * started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Removes any fragment already tagged "dialog" so only one editor is open, then shows
     * EditTagFragment with the song, from "album" and pos. show commits the transaction, and the
     * back-stack entry lets Back close the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditTagSelected(EditAlbumTagSelectionEvent event) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment dialogFrag = new EditTagFragment();
        Bundle args = new Bundle();
        args.putSerializable("song", event.song);
        args.putString("from", "album");
        args.putInt("pos", event.position);
        dialogFrag.setArguments(args);

        dialogFrag.show(ft, "dialog");
    }

    /**
     * Stores the event's position for setRecyclerView, then reloads. A fresh list is needed
     * because songs() appends, and reusing the old one would list every row twice. A list handed
     * earlier to SongsFragment._songs keeps its old contents.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onValueChanged(AlbumValueEvent albumValueEvent) {
        postFromEvent = albumValueEvent.position;
        Log.v("onValueChanged", "called");
        albumSongList = new ArrayList<>();
        songs(album);
    }


}

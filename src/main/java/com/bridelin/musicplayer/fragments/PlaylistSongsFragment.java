/*
 * Shows the songs of one playlist, read through PlaylistController with the "playlistid" argument,
 * in a list topped by a banner taken from the first song's embedded picture. While the fragment is
 * resumed, HomeActivity's action bar, pager and tabs are hidden and its frame layout is shown;
 * onStop reverses this. Tapping a row or the floating button first copies the whole list into
 * SongsFragment._songs and then calls HomeActivity.NewSongSelected. The fragment is registered on
 * the EventBus from onStart to onStop. An edit-tag event opens EditTagFragment as a dialog, and a
 * value event reloads the list and scrolls to the event's position.
 */
package com.bridelin.musicplayer.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.adapter.PlaylistSongAdapter;
import com.bridelin.musicplayer.controller.PlaylistController;
import com.bridelin.musicplayer.events.EditPlaylistTagSelectionEvent;
import com.bridelin.musicplayer.events.RecentlyValueEvent;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlaylistSongsFragment extends Fragment {

    RecyclerView recyclerAlSongs;
    LinearLayout layout,error_layout;
    ImageView imgBack,imgBanner;
    TextView tvName;
    String playlistid,playlistname;
    Bundle bundle;
    /**
     * Replaced on every songs() call. The click handlers read this field when they run, so they
     * always see the latest list.
     */
    private ArrayList<SongInfo> albumSongList;
    PlaylistSongAdapter playlistSongAdapter;
    /**
     * Created with the fragment, on the main thread, so the delayed row clicks run on that thread.
     */
    private Handler myHandler = new Handler();
    FloatingActionButton fab;
    RelativeLayout relativeBackLayout;
    boolean isUp;
    /**
     * A position waiting to be scrolled to, or -1 for none. onValueChanged sets it, and
     * setRecyclerView uses it once and then resets it.
     */
    private int postFromEvent = -1;

    public PlaylistSongsFragment() {
    }

    /**
     * Switches HomeActivity to show this screen in its frame layout. onStop switches it back.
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
     * Undoes the visibility changes made in onResume. It also unregisters, which pairs with the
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_album_list, container,
                false);
        imgBanner = (ImageView) rootView.findViewById(R.id.imgBanner);
        recyclerAlSongs = (RecyclerView) rootView.findViewById(R.id.recyclerAlSongs);
        layout = (LinearLayout) rootView.findViewById(R.id.layout);
        tvName = (TextView) rootView.findViewById(R.id.tvName);
        imgBack = (ImageView) rootView.findViewById(R.id.imgBack);
        relativeBackLayout = (RelativeLayout) rootView.findViewById(R.id.relativeBackLayout);
        error_layout = (LinearLayout) rootView.findViewById(R.id.error_layout);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        albumSongList = new ArrayList<>();
        bundle = getArguments();
        // getArguments must return a Bundle, or this line throws. The playlistid field must be set
        // before songs() below, because songs() reads the field and not its parameter.
        playlistid = bundle.getString("playlistid");
        playlistname = bundle.getString("playlistname");
        tvName.setText(playlistname);
        songs(playlistid);
        if (albumSongList != null && albumSongList.size() > 0) {
            // The banner comes from the first song's file only. When coverpicture returns null,
            // the banner keeps whatever the layout already shows.
            Bitmap bitmap = coverpicture(albumSongList.get(0).getSongUrl());
            if (bitmap != null)
                Glide.with(getActivity()).load(bitmap).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgBanner);
        }
        else {

            // No songs were found, so the error layout replaces the content and the play button is
            // hidden.
            error_layout.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            p.setBehavior(null); //should disable default animations
            p.setAnchorId(View.NO_ID); //should let you set visibility
            fab.setLayoutParams(p);
            fab.setVisibility(View.GONE);
        }
        // Starts playback at the first song. First the whole playlist becomes the shared queue in
        // SongsFragment._songs. The button is hidden when the list is empty at creation, and does
        // nothing when it has been emptied since.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list may have been emptied since the button was shown.
                if (albumSongList == null || albumSongList.isEmpty()) {
                    return;
                }
                SongInfo obj = albumSongList.get(0);
                SongsFragment._songs = albumSongList;
                ((HomeActivity) getActivity()).NewSongSelected(obj,getActivity());
            }
        });
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the activity's own back handling, which pops this fragment's
                // back-stack entry.
                getActivity().onBackPressed();
            }
        });
        return rootView;
    }
/**
 * Redraws every row of the current adapter without reading from the controller again. It does
 * nothing when the fragment is detached or when no adapter was ever made, which happens when the
 * list was empty.
 */
public void chagneCurrent(){
    if(getActivity() != null) {
    if(playlistSongAdapter!=null)
    playlistSongAdapter.notifyDataSetChanged();
    }
}

    /**
     * Makes the view visible and moves it up from one view-height below into place over 500 ms.
     * Because of fillAfter it stays at the end position. A view that has not been laid out yet has
     * height 0, so it does not move.
     */
    public void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, view.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Moves the view down by its own height over 500 ms. Its visibility is not changed, so it
     * stays VISIBLE and is only drawn offset.
     */
    public void slideDown(View view) {
        TranslateAnimation animate = new TranslateAnimation(0,0, 0, view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }
/**
 * Returns the picture embedded in the audio file at filePath, or null. It returns null when the
 * file has no picture, when the bytes do not decode to an image, or when any step throws, for
 * example on a bad path.
 */
public Bitmap coverpicture(String filePath) {
    try {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        byte[] art;
        try {
            mediaMetadataRetriever.setDataSource(filePath);
            art = mediaMetadataRetriever.getEmbeddedPicture();
        } finally {
            // Done in finally so the retriever's resources are released even when setDataSource
            // throws.
            mediaMetadataRetriever.release();
        }
        if (art != null) {
            return BitmapFactory.decodeStream(new ByteArrayInputStream(art));
        } else {
        return null;
        }

    } catch (Exception e) {
        e.printStackTrace();
        return null;
    }
}

    /**
     * Attaches the current adapter with a fresh vertical layout manager. It can run more than
     * once, since every reload through songs() calls it again.
     */
    void setRecyclerView()
    {
        recyclerAlSongs.setAdapter(playlistSongAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerAlSongs.getContext(),
                mLayoutManager.getOrientation());
        recyclerAlSongs.setLayoutManager(mLayoutManager);
        // Reloads reuse the same RecyclerView, so this check keeps a single divider instead of
        // adding one on every reload.
        if (recyclerAlSongs.getItemDecorationCount() == 0) {
            recyclerAlSongs.addItemDecoration(mDividerItemDecoration);
        }
       // The pending position is applied once and then cleared, so later reloads do not jump back
       // to it.
       if(postFromEvent>-1)
        {
            recyclerAlSongs.scrollToPosition(postFromEvent);
            postFromEvent=-1;
        }
    }

    /**
     * The argument is ignored and the playlistid field is used instead. When the controller
     * returns null or an empty list, no adapter is built and the list view is left as it was.
     */
    public void songs(String string) {
        PlaylistController mController = new PlaylistController();
        albumSongList = mController.selectAllPlaylistsItems(getActivity(), playlistid);
        if (albumSongList!=null && albumSongList.size()>0) {
            playlistSongAdapter = new PlaylistSongAdapter(getActivity(), albumSongList, playlistid);
            playlistSongAdapter.setOnItemClickListener(new PlaylistSongAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Button view, View v, SongInfo obj, int position) {
                    // The selection runs 100 ms after the tap, through myHandler. Before calling
                    // NewSongSelected it puts the current list into the shared queue.
                    final Runnable myRunnable = new Runnable() {
                        public void run() {
                            SongsFragment._songs = albumSongList;
                            ((HomeActivity) getActivity()).NewSongSelected(obj,getActivity());

                        }
                    };
                    myHandler.postDelayed(myRunnable, 100);
                }
            });
                setRecyclerView();
        }
    }

    /**
     * Registers on every start. onStop unregisters, so events arrive only while the fragment is
     * started.
     */
    @Override
    public void onStart(){
        super.onStart();
        //Hook into the EventBus bus.
        EventBus.getDefault().register(this);
    }
    /**
     * Runs on the main thread. Any fragment already tagged "dialog" is removed in the same
     * transaction, so only one such dialog is shown at a time. The back-stack entry lets Back
     * close the dialog and undo that removal. The song, the source "playlist" and the position go
     * in as arguments, and show() commits the transaction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditTagSelected(EditPlaylistTagSelectionEvent event) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment dialogFragment = new EditTagFragment();
        Bundle args = new Bundle();
        args.putSerializable("song", event.song);
        args.putString("from","playlist");
        args.putInt("pos",event.position);
        dialogFragment.setArguments(args);
        dialogFragment.show(ft, "dialog");
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onValueChanged(RecentlyValueEvent event){
        // Must be stored before songs() runs, because songs() calls setRecyclerView, which uses
        // the position and resets it. The empty-string argument is ignored.
        postFromEvent = event.position;
        songs("");

    }

}

/*
 * Tab that lists playlists from PlaylistController and opens a tapped playlist's songs in
 * PlaylistSongsFragment. A confirmed right action from the SwipeController deletes a playlist.
 * Loading goes through a storage-permission check and rebuilds the adapter each time. It runs on
 * view creation, after a granted permission request, from the public reload methods, and when the
 * tab becomes visible with HomeActivity.playlistchanged set. Each rebuild swaps the
 * ItemTouchHelper so one swipe handler stays attached, while the draw decoration is added only
 * once. The loaded list sits in a static field shared by all instances.
 */
package com.bridelin.musicplayer.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.adapter.PlaylistAdapter;
import com.bridelin.musicplayer.common.DialogClick;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.common.SwipeController;
import com.bridelin.musicplayer.common.SwipeControllerActions;
import com.bridelin.musicplayer.controller.PlaylistController;
import com.bridelin.musicplayer.models.PlaylistItem;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

    public PlaylistFragment() {
        // Required empty public constructor
    }

    RecyclerView recyclerView;
    /**
     * Static, so the latest load is reachable from other classes and outlives this instance; each
     * loadSongs replaces it.
     */
    public static ArrayList<PlaylistItem> playlistItems = new ArrayList<>();
    PlaylistController playlistController;
    PlaylistAdapter songAdapter;
    TextView tvNoText;
    private Handler myHandler = new Handler();

    /**
     * Storage prompt request code; the result handler compares against the same value written as
     * the literal 12315.
     */
    private int REQUEST_STORAGE = 12315;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        tvNoText = view.findViewById(R.id.tvNoText);
        playlistController = new PlaylistController();
        // The list gets an 80dp bottom margin only when a last played song is stored.
        if(PreferenceManagerUtil.getLastPlayedSong(getActivity())!=null)
        {
            setBottomMarginTo80();
        }else {
            setBottomMarginTo0();
        }
        checkUserPermission();
        return view;
    }

    /**
     * Public reload that goes through the permission check before loading.
     */
    public void reloadData(){
        checkUserPermission();
    }

    void setBottomMarginTo80()
    {
        // 80dp in pixels for this screen, truncated by the cast: density 3.0 gives 240px.
        int bottomMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0f, getResources().getDisplayMetrics());
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        p.setMargins(0, 0, 0, bottomMarginPx);
        recyclerView.setLayoutParams(p);
    }

    void setBottomMarginTo0()
    {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        p.setMargins(0, 0, 0, 0);
        recyclerView.setLayoutParams(p);
    }

    private void checkUserPermission() {
        // On API 23 and above, a missing storage permission triggers the prompt and defers loading
        // to onRequestPermissionsResult; older versions load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_STORAGE);
                return;
            }
        }
        loadSongs();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 12315: {
                // A denial or a cancelled request with no results loads nothing. A grant repeats
                // the check, which now passes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkUserPermission();
                }
                return;
            }
        }
    }

    /*recycerview related methods start*/
    void setRecyclerView() {
        recyclerView.setAdapter(songAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.setLayoutManager(layoutManager);
        // A new SwipeController is made on each load. The swipeController field always points at
        // the newest one, and the draw decoration reads that field.
        swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onRightClicked(int position) {
                // Nothing changes until the user confirms; onNegative does nothing, so the row
                // stays.
                MyUtils.showWarningDialog(getActivity(), "Delete Playlist", "Do you want to delete this playlist?", new DialogClick() {
                    @Override
                    public void onPositive(Object obj) {
                        // Read the id before the item leaves the list
                        String playlistId = songAdapter._songs.get(position).getId();
                        // The item is removed from the adapter's list and notified first, so the
                        // row animates out. notifyItemRangeChanged then rebinds the following
                        // rows, whose positions each moved up by one.
                        songAdapter._songs.remove(position);
                        songAdapter.notifyItemRemoved(position);
                        songAdapter.notifyItemRangeChanged(position, songAdapter.getItemCount());
                        // The playlist record and then the songs stored under it are removed using
                        // the same id.
                        playlistController.removePlayList(getActivity(),playlistId);
                        playlistController.removePlayListSongs(getActivity(),playlistId);
                    }

                    @Override
                    public void onNegative(String value) {

                    }
                });

            }

        });

        // A reload detaches the previous load's helper, so one helper handles each swipe.
        boolean firstLoad = itemTouchhelper == null;
        if (!firstLoad) {
            itemTouchhelper.attachToRecyclerView(null);
        }
        itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(recyclerView);

        // Lets the SwipeController draw on the list canvas during every list draw pass. It reads
        // the field, so the one added at the first load serves every later controller.
        if (firstLoad) {
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    swipeController.onDraw(c);
                }
            });
        }
    }
    /*recycerview related methods end*/

    private SwipeController swipeController;
    /**
     * Kept across loads so that the next setRecyclerView can detach it before attaching a new one.
     */
    private ItemTouchHelper itemTouchhelper;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Unlike the favourites tab, rows are not redrawn on every visibility change. Only a set
        // playlistchanged flag reloads the list when the tab is shown, and the flag is cleared
        // first so one change causes one reload.
        if (isVisibleToUser) {
            Log.d("onresume", "called");
            if (HomeActivity.playlistchanged) {
                HomeActivity.playlistchanged = false;
                if (getActivity() != null) {
                    loadSongs();
                }
            }
        }
    }

    public void updateResults() {
        Log.d("updateResults","updateResults");
        // Loads directly without a permission check, and only while the fragment is attached to an
        // activity.
        if (getActivity() != null) {
            loadSongs();
        }
    }

    private void loadSongs() {
        playlistItems = playlistController.selectAllPlaylists(getActivity());
        if (playlistItems != null && playlistItems.size() > 0) {
            tvNoText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            songAdapter = new PlaylistAdapter(getActivity(), playlistItems);
            songAdapter.setOnItemClickListener(new PlaylistAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, PlaylistItem Item, int pos) {
                    // Opening the playlist is deferred 100 ms through myHandler.
                    Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PlaylistSongsFragment playlistSongsFragment = new PlaylistSongsFragment();
                            Bundle args = new Bundle();
                            Log.d("Item.getId()",Item.getId());
                            // PlaylistSongsFragment receives the playlist id and name under these
                            // two keys.
                            args.putString("playlistid",Item.getId());
                            args.putString("playlistname",Item.getPlaylistName());
                            playlistSongsFragment.setArguments(args);
                            // The songs screen replaces whatever fills frameLayout. The back stack
                            // entry lets back return here, which recreates this view and loads the
                            // playlists again.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.frameLayout, playlistSongsFragment, "PLAYLIST_FRAGMENT").addToBackStack(null).commit();
                        }
                    };
                    myHandler.postDelayed(mRunnable, 100L);
                }
            });
          setRecyclerView();
        } else {
            // A null or empty result shows the empty text and hides the list.
            tvNoText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void delay() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 1000);

            }
        });

    }
}

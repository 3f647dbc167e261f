/*
 * Tab that lists the user's favourite songs from SongsController and plays one when it is tapped.
 * Loading goes through a storage-permission check and rebuilds the adapter and list each time. It
 * runs on view creation, after a granted permission request, from the public reload methods, and
 * when the tab becomes visible with HomeActivity.favDataChanged set. An EditFavTagSelectionEvent
 * opens EditTagFragment with "from" set to "fav"; that dialog's save posts the FavValueEvent which
 * reloads this list and scrolls back to the edited row. Events reach this fragment only between
 * onStart and onStop.
 */
package com.bridelin.musicplayer.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.adapter.FavSongAdapter;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.controller.SongsController;
import com.bridelin.musicplayer.events.EditFavTagSelectionEvent;
import com.bridelin.musicplayer.events.FavValueEvent;
import com.bridelin.musicplayer.models.SongInfo;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavouriteFragment extends Fragment {

    public FavouriteFragment() {
        // Required empty public constructor
    }

    RecyclerView recyclerView;
    /**
     * Replaced on every load; a row tap hands this same list to SongsFragment._songs.
     */
    public ArrayList<SongInfo> _songs = new ArrayList<>();
    SongsController songsController;
    FavSongAdapter songAdapter;
    TextView tvNoText;
    /**
     * Created with the fragment, so delayed row taps run on the looper of the thread that built
     * it.
     */
    private Handler myHandler = new Handler();

    /**
     * Request code for the storage prompt; onRequestPermissionsResult matches it through the
     * literal 12315.
     */
    private int REQUEST_STORAGE = 12315;
    /**
     * Row to scroll to after the next list rebuild, or -1 for none. onValueChanged sets it and
     * setRecyclerView clears it.
     */
    private int postFromEvent=-1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fav, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        tvNoText = view.findViewById(R.id.tvNoText);
        songsController = new SongsController();
        Log.d("fav","favcalled");

        // A stored last played song gives the list an 80dp bottom margin; otherwise it has none.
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
     * Public reload entry that repeats the permission check instead of loading directly.
     */
    public void reloadData(){
        checkUserPermission();
    }

    void setBottomMarginTo80()
    {
        // applyDimension converts 80dp to pixels for the screen density and the cast truncates:
        // density 2.0 gives 160px, density 1.5 gives 120px.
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
        // Below API 23 permissions are granted at install, so the runtime check is skipped and
        // songs load at once. If the permission is missing, the prompt is shown and loading waits
        // for its result.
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
                // An empty result (a cancelled request) or a denial loads nothing. A grant re-runs
                // the check, which now passes and loads the songs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkUserPermission();
                }
                return;
            }
        }
    }

    /*recycerview related methods start*/
    void setRecyclerView() {
        // The adapter is the fresh one built in loadSongs, so setting it here replaces the
        // previous load's rows.
        recyclerView.setAdapter(songAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
                recyclerView.getContext(), R.anim.layout_anim_fall_down));
        // requireNonNull holds because loadSongs sets songAdapter just before it calls this
        // method.
        Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();

        // Scrolls once to the row from the last FavValueEvent and then clears it. If the reload
        // finds no songs this method is not called, and the value waits for the next non-empty
        // load.
        if(postFromEvent>-1)
        {
            recyclerView.scrollToPosition(postFromEvent);
            postFromEvent=-1;
        }
    }
    /*recycerview related methods end*/

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rows are redrawn on every visibility change, whether the tab is being shown or hidden.
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
        if (isVisibleToUser) {
            Log.d("onresume", "favcalled");
            // The flag is cleared before loading, so one change triggers one reload. If the
            // fragment is detached, loading is skipped but the flag still stays cleared.
            if (HomeActivity.favDataChanged) {
                HomeActivity.favDataChanged = false;
                if (getActivity() != null) {
                    loadSongs();
                }
            }
        }
    }

    public void updateResults() {
        Log.d("updateResults","facvupdateResults");
        // Loads directly without the permission check that reloadData makes, and only while the
        // fragment is attached.
        if (getActivity() != null) {
            loadSongs();
        }
    }

    /**
     * Redraws the existing rows without reading the favourites again.
     */
    public void chagneCurrent() {
        if (getActivity() != null) {
            if (songAdapter != null)
                songAdapter.notifyDataSetChanged();

        }
    }

    private void loadSongs() {
        _songs = songsController.selectAllFavItems(getActivity());
        if (_songs != null && _songs.size() > 0) {
            tvNoText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            songAdapter = new FavSongAdapter(getActivity(), _songs);
            songAdapter.setOnItemClickListener(new FavSongAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Button playpause, View v, SongInfo obj, int pos) {
                    // The tap is handled 100 ms later through myHandler rather than inside the
                    // click callback.
                    Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            SongsFragment._songs=_songs;
                            ((HomeActivity) getActivity()).NewSongSelected(obj, getActivity());
                            // Applies the same 80dp margin the list gets at view creation when a
                            // last played song exists.
                            setBottomMarginTo80();

                        }
                    };
                    myHandler.postDelayed(mRunnable, 100L);
                }
            });
            setRecyclerView();
        } else {
            // A null or empty result shows the empty text and hides the list; the previous adapter
            // stays set on the hidden list.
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

    /*events related methods song start*/
    @Override
    public void onStop() {
        super.onStop();
        Log.d("eventstats","myorderstopunRegister");
        // Pairs with the registration in onStart, so events posted while the fragment is stopped
        // are not delivered to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditTagSelected(EditFavTagSelectionEvent event) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any fragment already tagged "dialog" is removed in the same transaction that adds the
        // new dialog, so only one stays shown.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // With this back stack entry, pressing back pops the dialog's transaction.
        ft.addToBackStack(null);
        DialogFragment dialogFragment = new EditTagFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("song", event.song);
        // EditTagFragment reads exactly these keys, and "fav" makes its save post a FavValueEvent
        // back to onValueChanged.
        bundle.putString("from","fav");
        bundle.putInt("pos",event.position);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(ft, "dialog");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onValueChanged(FavValueEvent event) {
        // The position must be stored before loadSongs runs, because setRecyclerView reads and
        // clears it during the reload.
        postFromEvent=event.position;
        loadSongs();
    }
    /*events related methods song end*/
}

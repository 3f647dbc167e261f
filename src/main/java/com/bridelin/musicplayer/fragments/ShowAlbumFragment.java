/*
 * Lists the device's albums from the MediaStore album table in a two-column grid. On API 23 and
 * later, the storage read permission is checked first; if it is missing it is requested, and
 * loading resumes from onRequestPermissionsResult once granted. The loadAlbum AsyncTask fills
 * albumModelArrayList on a background thread, and onPostExecute builds the adapter and grid on the
 * main thread if the fragment is still attached. Loads start from onCreateView, reloadData,
 * updateResults, and from setUserVisibleHint when HomeActivity.albumChanged is set. Tapping an
 * album replaces R.id.frameLayout with AlbumListFragment, passing the album's name, art and error
 * drawable.
 */
package com.bridelin.musicplayer.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.transition.Slide;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.adapter.AlbumAdapter;
import com.bridelin.musicplayer.common.MyApplication;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.models.AlbumModel;

import java.util.ArrayList;

public class ShowAlbumFragment extends Fragment implements AlbumAdapter.OnItemClickListener {

    RecyclerView recycleralbumView;
    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private int REQUEST_STORAGE = 12315;
    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * setUpRecyclerView, after onPostExecute.
     */
    ArrayList<AlbumModel> albumModelArrayList;
    AlbumAdapter albumAdapter;
    /**
     * Becomes true once checkUserPermission has started a load, and is never reset afterwards.
     */
    boolean isLoaded=false;

    public ShowAlbumFragment() {
    }
/**
 * Goes through the permission check, so a reload may show the permission prompt instead of
 * loading.
 */
public void reloadData(){
    checkUserPermission();
}

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_album, container, false);
        // The fragment instance survives configuration changes, so its fields are kept while its
        // view is created again.
        setRetainInstance(true);
        recycleralbumView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // The margin is chosen on each view creation from the last-played song stored at that
        // moment.
        if(PreferenceManagerUtil.getLastPlayedSong(getActivity())!=null)
        {
            setBottomMarginTo80();
        }
        else
        setBottomMarginTo0();
        checkUserPermission();

        return rootView;
    }

    /**
     * Converts 80 dp to pixels using the screen density, truncated by the int cast; at density 2.0
     * that gives 160 px. setMargins replaces all four margins, so any left, top or right margin
     * from the layout becomes 0.
     */
    void setBottomMarginTo80() {

        int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0f, getResources().getDisplayMetrics());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recycleralbumView.getLayoutParams();
        params.setMargins(0, 0, 0, p);
        recycleralbumView.setLayoutParams(params);
    }

    void setBottomMarginTo0() {

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recycleralbumView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        recycleralbumView.setLayoutParams(params);
    }

    /**
     * Below API 23 the permission is granted at install, so the load starts at once.
     */
    private void checkUserPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)) {
                // Uses the fragment's own requestPermissions, so the result comes back to this
                // fragment's onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                return;
            }
        }
        isLoaded=true;
        new loadAlbum(this).execute();
    }

    /**
     * Reloads without a permission check. It is skipped when the fragment is detached, because
     * loadAlbum takes its context from getActivity().
     */
    public void updateResults()
    {
        Log.d("updateResults","updateResults");
        if(getActivity()!=null)
            new loadAlbum(this).execute();
    }
    /**
     * When the tab becomes visible, it reloads only if HomeActivity.albumChanged is set. The flag
     * is cleared first, so each change causes at most one reload.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Refresh tab data:
            Log.d("onresume", "called");
            if (HomeActivity.albumChanged) {
                HomeActivity.albumChanged=false;
                if(getActivity()!=null)
                    new loadAlbum(this).execute();

            }

        }
    }

    /**
     * An inner class, so it reads and writes the outer fragment's fields directly. The fragment
     * field holds the instance that was passed in.
     */
    class loadAlbum extends AsyncTask<Void, Void, Void> {
        final ShowAlbumFragment fragment;
        // Taken on the main thread when the task is made: the fragment may lose its activity
        // while the query runs.
        final Context context = getActivity();

        loadAlbum(ShowAlbumFragment fragment) {
            this.fragment = fragment;
        }


        @Override
        protected Void doInBackground(Void... voids) {

            albumModelArrayList = getListOfAlbums(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Skips building the views when the fragment lost its activity while the query ran.
            if (getActivity() != null) {
                setUpAlbums();
            }
        }

        protected void setUpAlbums() {
            setUpRecyclerView();
        }
    }
    /**
     * Stores the two album preferences, "true" and "", and then, when a list exists, builds a new
     * adapter and a new two-column layout manager for each load.
     */
    void setUpRecyclerView() {
        PreferenceManagerUtil.setIsAlbumLoadeed(getActivity(), "true");
        PreferenceManagerUtil.setIsAlbumFolderBlock(getActivity(), "");
        if (albumModelArrayList != null) {
            albumAdapter = new AlbumAdapter(getActivity(), albumModelArrayList);
            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
            recycleralbumView.setLayoutManager(mLayoutManager);
            // Guards against stacking a spacing decoration on every reload.
            if (recycleralbumView.getItemDecorationCount() == 0) {
                recycleralbumView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(10), true));
            }
            recycleralbumView.setItemAnimator(new DefaultItemAnimator());
            recycleralbumView.setAdapter(albumAdapter);
            // The fall-down layout animation is scheduled after the data is set, so the items
            // animate in on each load.
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recycleralbumView.getContext(), R.anim.layout_anim_fall_down);
            recycleralbumView.setLayoutAnimation(controller);
            recycleralbumView.getAdapter().notifyDataSetChanged();
            recycleralbumView.scheduleLayoutAnimation();
            albumAdapter.setOnItemClickListener(this);
        }
    }
    /**
     * Only the first result is checked, since one permission was requested. After a grant,
     * checkUserPermission now passes and starts the load. A denial starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkUserPermission();

            }
        }
    }

    /**
     * Rounds to the nearest pixel; 10 dp at density 2.625 is 26.25, which becomes 26.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Splits the spacing so every column gets the same total horizontal gap. With includeEdge,
     * spanCount 2 and spacing 20, column 0 gets left 20 and right 10, and column 1 gets left 20 -
     * 20/2 = 10 and right 2*20/2 = 20. That makes the outer edges 20 and the middle gap 10 + 10 =
     * 20.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing, and with it every item gets bottom spacing,
                // so rows end up evenly spaced.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, using spanCount 2 and spacing 20: column 0 gets left 0 and right
                // 20 - 10 = 10, and column 1 gets left 10 and right 20 - 20 = 0. Every row except
                // the first gets top spacing.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Replaces the container's content and adds a back-stack entry named after the fragment's
     * class. Any exception, for example when act is not a FragmentActivity, is caught and dropped,
     * leaving the screen as it was.
     */
    public static void addFragment(int container, Fragment fragment, Activity act) {
        try {
            FragmentTransaction ft = ((FragmentActivity) act).getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(container, fragment).addToBackStack(fragment.getClass().getName()).commit();
        } catch (Exception e) {
        }
    }


    @Override
    public void onItemClick(Button view, View v, AlbumModel obj, int position, AlbumAdapter.SongHolder holder) {
            AlbumListFragment vFragment = new AlbumListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("album", obj.getAlbumName());
            bundle.putString("art", obj.getAlbumArt());
            bundle.putInt("error", obj.getErrordrawable());
            bundle.putString("from", "album");
            vFragment.setArguments(bundle);
            // These transition setters exist only from API 21, so older devices open the album
            // list without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                vFragment.setSharedElementEnterTransition(new DetailsTransition());
                vFragment.setEnterTransition(new Slide());
                // This grid slides out while the album list slides in.
                setExitTransition(new Slide());
                vFragment.setSharedElementReturnTransition(new DetailsTransition());
            }

            // The back-stack entry lets Back return to this grid. commit() schedules the
            // replacement; it does not run it at once.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout, vFragment,"MY_FRAGMENT")
                    .addToBackStack(null)
                    .commit();
    }
    /**
     * Queries the external album table for five columns, with no filter and the provider's default
     * order. When the cursor is empty, moveToFirst is false and an empty list is returned. Must
     * run off the main thread, as loadAlbum does.
     */
    public ArrayList<AlbumModel> getListOfAlbums(Context context)
    {
        ArrayList<AlbumModel> arrayList = new ArrayList<>();
        String[] proj = {android.provider.MediaStore.Audio.Albums._ID,
                android.provider.MediaStore.Audio.Albums.ALBUM,
                android.provider.MediaStore.Audio.Albums.ARTIST,
                android.provider.MediaStore.Audio.Albums.ALBUM_ART,
                android.provider.MediaStore.Audio.Albums.NUMBER_OF_SONGS};

        Cursor albumCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, proj, null, null, null);

        if (albumCursor.moveToFirst()) {

            do {
                AlbumModel mAlbum = new AlbumModel();
                mAlbum.setAlbumID(albumCursor.getLong(albumCursor.getColumnIndex(android.provider.MediaStore.Audio.Albums._ID)));

                mAlbum.setAlbumID(albumCursor.getLong(albumCursor.getColumnIndex(android.provider.MediaStore.Audio.Albums._ID)));
                mAlbum.setAlbumName(albumCursor.getString(albumCursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM)));
                mAlbum.setAlbumArt(albumCursor.getString(albumCursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ARTIST)));
                mAlbum.setAlbumArt(albumCursor.getString(albumCursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM_ART)));
                mAlbum.setTrackCount(albumCursor.getString(albumCursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.NUMBER_OF_SONGS)));
                mAlbum.setErrordrawable(MyUtils.getRandomImage());
                arrayList.add(mAlbum);
            } while (albumCursor.moveToNext());
        }
        // The cursor is closed in all cases once the rows have been read.
        albumCursor.close();
        return arrayList;

    }

    /**
     * Builds a selection from MyApplication's static base and song query strings, adds any extra
     * clause after " AND ", and queries the external audio media table with no selection
     * arguments. For example, selection "x" gives the base with its first " AND " removed, then
     * the song query, then " AND x". refreshSongQuery runs before those static strings are read.
     */
    private static Cursor getcursor(Context context, String selection, final String[] projection, String sortBy) {
        ((MyApplication) context.getApplicationContext()).refreshSongQuery();

        // replaceFirst drops the leading " AND " so the base clause can open the selection. Any
        // given selection is then joined with " AND ".
        String query = MyApplication.baseSongQuery.replaceFirst(" AND ", "") + MyApplication.getSongQuery;
        if (!TextUtils.isEmpty(selection)) {
            query = query + " AND " + selection;
        }

        Log.d("str3", query);
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, query, null, sortBy);
    }



}

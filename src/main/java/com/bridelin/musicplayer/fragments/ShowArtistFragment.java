/*
 * Lists the device's artists from MediaStore in a two-column grid and, when one is tapped,
 * replaces the frame with an AlbumListFragment that receives that artist's name. onCreateView sets
 * the grid's bottom margin from the stored last-played song. It then calls checkUserPermission,
 * which either asks for READ_EXTERNAL_STORAGE or runs getListOfArtists and setUpRecyclerView. A
 * granted request re-enters the same check through onRequestPermissionsResult. Later refreshes go
 * through loadAlbum, started by updateResults or by setUserVisibleHint when
 * HomeActivity.albumChanged is set, and rebuild the adapter from albumModelArrayList without
 * querying again.
 */
package com.bridelin.musicplayer.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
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
import java.util.Objects;

public class ShowArtistFragment extends Fragment implements AlbumAdapter.OnItemClickListener {
    RecyclerView recycleralbumView;
    AlbumAdapter albumAdapter;
    /**
     * The case label in onRequestPermissionsResult must stay the same value or a grant is ignored.
     */
    private  int REQUEST_STORAGE=12315;
    /**
     * Null until the first permission check that passes; while it stays null, setUpRecyclerView
     * binds nothing.
     */
    ArrayList<AlbumModel> albumModelArrayList;

    boolean isLoaded=false;

    public void reloadData() {
        checkUserPermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v= inflater.inflate(R.layout.activity_album, container, false);
        // Keeps this fragment object, and so albumModelArrayList, across configuration changes;
        // the views are still inflated again, which is why recycleralbumView is looked up on every
        // call.
        setRetainInstance(true);

        recycleralbumView=(RecyclerView)v.findViewById(R.id.recyclerView);

        // A stored last-played song gives the grid an 80dp bottom margin, otherwise the margin is
        // reset to 0; the choice is made once per view creation.
        if (PreferenceManagerUtil.getLastPlayedSong(getActivity()) != null) {
            setBottomMarginTo80();
        } else {
            setBottomMarginTo0();
        }

        checkUserPermission();


        return v;
    }

    void setBottomMarginTo80()
    {
        // Convert the dps to pixels, based on density scale
        int dps=80;
        // At a density of 2.0 the 80dp become 160 pixels; the int cast drops any fraction, whereas
        // dpToPx rounds.
        int heightOfLayout = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dps,getResources().getDisplayMetrics());
        // The cast needs the RecyclerView's layout params to be MarginLayoutParams, otherwise it
        // throws ClassCastException; left, top and right are forced to 0 along with the new
        // bottom.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) recycleralbumView.getLayoutParams();
        mlp.setMargins(0, 0, 0, heightOfLayout);
        recycleralbumView.setLayoutParams(mlp);

    }
    void setBottomMarginTo0()
    {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) recycleralbumView.getLayoutParams();
        mlp.setMargins(0, 0, 0, 0);
        recycleralbumView.setLayoutParams(mlp);
    }


    /**
     * Below API 23 the permission is granted at install, so the list loads straight away. On newer
     * versions a missing grant starts the fragment's own requestPermissions, so the answer arrives
     * in this fragment's onRequestPermissionsResult, and the early return leaves the list unloaded
     * until then.
     */
    private void checkUserPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if( ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                return;
            }
        }
        isLoaded=true;
        // The MediaStore query runs on the calling thread, which here is the UI thread, from
        // onCreateView or the permission callback.
        albumModelArrayList=getListOfArtists(getActivity());
        setUpRecyclerView();
    }

    /**
     * Skipped when the fragment is detached, because setUpRecyclerView needs getActivity() for the
     * preferences and the adapter.
     */
    public void updateResults() {
        Log.d("updateResults", "updateResults");

        if (getActivity() != null)
            /* Use the loaded album to update album view */
            new loadAlbum(this).execute();
    }

    /* Rebuilds the list on the UI thread once the (empty) background step is done */
    class loadAlbum extends AsyncTask<Void, Void, Void> {

        final ShowArtistFragment fragment;

        loadAlbum(ShowArtistFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The background step does no work; the task only defers refreshAlbums to onPostExecute,
         * which runs on the UI thread.
         */
        @Override
        protected Void doInBackground(Void... unused) {

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            refreshAlbums();
        }

        protected void refreshAlbums() {
            setUpRecyclerView();
        }
    }

    /**
     * Called by a pager-style host when this page's visibility changes, possibly before the
     * fragment is attached, hence the getActivity check below.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {

        super.setUserVisibleHint(visible);

        if (visible) {
            Log.d("onresume", "called");

            if (HomeActivity.albumChanged == true) {
                // The flag is cleared before the refresh, so one change in HomeActivity causes one
                // rebuild however often the page is shown again.
                HomeActivity.albumChanged = false;


                if (getActivity() != null) {
                    /* Refresh the album view */
                    new loadAlbum(this).execute();
                }

            }
        }
    }

    /**
     * Builds a fresh AlbumAdapter and GridLayoutManager on every call, so the grid mirrors
     * albumModelArrayList as it stands; the two preference writes happen even when the list is
     * still null.
     */
    void setUpRecyclerView()
    {
        PreferenceManagerUtil.setIsAlbumLoadeed(getActivity(),"true");
        PreferenceManagerUtil.setIsAlbumFolderBlock(getActivity(),"");

        if(albumModelArrayList!=null) {
            albumAdapter = new AlbumAdapter(getActivity(), albumModelArrayList);
            GridLayoutManager mLayoutManager;
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
            recycleralbumView.setLayoutManager(mLayoutManager);
            // Decorations stack, so adding one per rebuild would add another 10dp of spacing each
            // time; the count check keeps a single GridSpacingItemDecoration.
            if (recycleralbumView.getItemDecorationCount() == 0) {
                recycleralbumView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(10), true));
            }
            recycleralbumView.setItemAnimator(new DefaultItemAnimator());
            recycleralbumView.setAdapter(albumAdapter);

            final Context context = recycleralbumView.getContext();
            // The fall-down layout animation is set, then scheduled after notifyDataSetChanged, so
            // each rebuild replays it on the newly bound items.
            final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_anim_fall_down);
            recycleralbumView.setLayoutAnimation(controller);

            // The adapter was set just above, so requireNonNull does not throw here.
            Objects.requireNonNull(recycleralbumView.getAdapter()).notifyDataSetChanged();
            recycleralbumView.scheduleLayoutAnimation();

            // The listener goes on the new adapter at every rebuild; taps reach onItemClick below.
            albumAdapter.setOnItemClickListener(this);

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 12315: {
                // Only one permission is requested, so only grantResults[0] is checked; an empty
                // array means the request was cancelled. On a grant, checkUserPermission now
                // passes and loads the list; a denial leaves the grid empty until reloadData asks
                // again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkUserPermission();

                }
                return;
            }

        }
    }

    /**
     * Gives every cell the same total horizontal inset so the columns stay equal in width. With
     * spanCount 2, spacing 20 and includeEdge: column 0 gets left 20, right 10; column 1 gets left
     * 10, right 20, so both outer edges and the middle gap (10 + 10) are 20. Without includeEdge:
     * column 0 gets left 0, right 10; column 1 gets left 10, right 0, leaving only the 20 gap
     * between them.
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

                // Only the first row, positions below spanCount, gets a top inset; every row gets
                // a bottom one, so the gaps between rows also equal spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Here the first row gets no top inset and each later row gets spacing above it,
                // so there is no outer top or bottom edge.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 1.5 gives 15px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Replaces the contents of container id with fragment and names the back-stack entry after the
     * fragment's class. The activity must be a FragmentActivity. Any exception, such as a failed
     * cast or a commit after state was saved, is caught and ignored, and the call then has no
     * effect.
     */
    public static void addFragment(int id, Fragment fragment, Activity activity) {
        try {
            FragmentTransaction fragmentTransaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.replace(id, fragment).addToBackStack(fragment.getClass().getName()).commit();
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(Button b, View caller, AlbumModel item, int pos, AlbumAdapter.SongHolder holder) {
        Fragment nextFrag;
        nextFrag = new AlbumListFragment();
        Bundle bundle = new Bundle();
        // The key "album" carries the artist name, because getListOfArtists stores the artist in
        // the album-name field.
        bundle.putString("album", item.getAlbumName());
        // "art" also carries the artist name, since getListOfArtists copies ARTIST into the
        // album-art field as well; "error" passes the random placeholder image chosen for this
        // item.
        bundle.putString("art", item.getAlbumArt());
        bundle.putString("from","artist");
        bundle.putInt("error", item.getErrordrawable());
        // set Fragmentclass Arguments
        nextFrag.setArguments(bundle);

        // The transition classes exist only from API 21, so older devices switch fragments without
        // animation; this fragment's exit slide is set together with the next fragment's enter
        // slide.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nextFrag.setSharedElementEnterTransition(new DetailsTransition());
            nextFrag.setEnterTransition(new Slide());
            setExitTransition(new Slide());
            nextFrag.setSharedElementReturnTransition(new DetailsTransition());
        }

        // The transaction is added to the back stack, so Back restores this grid.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, nextFrag)
                .addToBackStack(null).commit();
    }

    /**
     * Reads the artist table; Albums._ID and Artists._ID are the same "_id" column, so the
     * projection matches the getColumnIndex lookups below. Each row becomes one AlbumModel holding
     * the artist's id, name and track count (as a string) plus a random placeholder image.
     */
    public  ArrayList<AlbumModel> getListOfArtists(Context context) {
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS

        };
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

        ArrayList<AlbumModel> results = new ArrayList<AlbumModel>();
        // An empty cursor fails moveToFirst, so the method returns an empty list rather than null.
        if (cursor.moveToFirst())
            do {
                AlbumModel album = new AlbumModel();
                album.setAlbumID(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
                album.setAlbumID(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
                album.setAlbumName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
                album.setAlbumArt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
                album.setTrackCount(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
                album.setErrordrawable(MyUtils.getRandomImage());
                results.add(album);
            } while (cursor.moveToNext());
        cursor.close();
        return results;
    }

    private static Cursor getcursor(Context context, String queryParam, String[] projection, String sort) {
        ((MyApplication)context.getApplicationContext()).refreshSongQuery();

        String query = MyApplication.getSongQuery;
        String baseQuery = MyApplication.baseSongQuery;
        query = baseQuery.replaceFirst(" AND ", "") + query;
        if (!TextUtils.isEmpty(queryParam)) {
            query = query + " AND " + queryParam;
        }
        Log.d("str3", query);
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, query, null, sort);
    }

}

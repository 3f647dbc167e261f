/*
 * Browses, one directory level at a time, the folders that contain audio files known to
 * MediaStore, with a horizontal trail of the folder names already opened. getMediaFolders2 queries
 * the audio table for files under external storage and adds their ancestor folders below the
 * storage root to folderSet. getShowingFolders then takes the name at depth folderPos from each
 * path, keeps those whose rebuilt path exists, drops repeated names and hands the rest to
 * setRecyclerView. A folder click pushes its name onto folderclicked and raises folderPos, a trail
 * click jumps back to that depth and trims the trail, and onResume returns to the top level.
 */
package com.bridelin.musicplayer.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.adapter.FolderAdapter;
import com.bridelin.musicplayer.adapter.FolderClickedAdapter;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.models.FolderModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class SongsFolderFragment extends Fragment {
    private ArrayList<String> myList; //A list to hold mp3 music Lists
    FolderAdapter songAdapter;
    /**
     * recyclerView lists the folders of the current level; recyclerViewFolder shows the trail of
     * opened names.
     */
    RecyclerView recyclerView,recyclerViewFolder;
    private ArrayList<String> foldername;
    /**
     * The trail of opened folder names; after any folder or trail click it holds folderPos - 1
     * names, and setclickedRecyclerView draws it.
     */
    ArrayList<String> folderclicked;


    private Handler myHandler = new Handler();
    /**
     * Must equal the case label below.
     */
    private  int REQUEST_STORAGE=12315;
    private HashSet<String> storageSet = new HashSet<>();
    /**
     * Full absolute paths of folders that hold scanned audio files, directly or further down;
     * getShowingFolders reads only this set.
     */
    private HashSet<String> folderSet = new HashSet<>();
    private int counter = 0;
    private ArrayList<String> listmp3 = new ArrayList<>();

    String[] extensions = {  "mp3", "amr"};
    HashSet<String> folders;
    /**
     * Current depth as an index into a path split on '/': the leading slash makes parts[0] empty,
     * so 1 is the first real name, such as "storage".
     */
    int folderPos=1;
    /**
     * allFolders collects the candidates for the current level; noRepeat is the de-duplicated list
     * handed to the adapter.
     */
    ArrayList<FolderModel> allFolders,noRepeat = new ArrayList<>();
    ArrayList<String>showingFolders;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment

            View v= inflater.inflate(R.layout.fragment_songs_folder, container, false);

            recyclerView=(RecyclerView)v.findViewById(R.id.recyclerView);
            recyclerViewFolder=(RecyclerView)v.findViewById(R.id.recyclerViewFolder);

            // The trail list must exist before getShowingFolders runs, since setRecyclerView may
            // remove from it and setclickedRecyclerView reads it.
            folderclicked=new ArrayList<>();

            setclickedRecyclerView();




            if (PreferenceManagerUtil.getLastPlayedSong(getActivity()) != null) {
                setBottomMarginTo80();
            } else {
                setBottomMarginTo0();
            }

            folders = new HashSet<>();
            foldername = new ArrayList<String>();
            // The external storage root serves both as the LIKE pattern for the MediaStore query
            // and as the base of the paths in folderSet; the scan runs on the UI thread, and
            // onResume repeats it right after creation.
            String path = Environment.getExternalStorageDirectory().toString();
            getMediaFolders2(new File(path));
            getShowingFolders("");

            for (String absolutePath : foldername) {
            }

            return v;
    }



    /**
     * Rescans and rebuilds with an empty parent name at whatever depth folderPos holds, without
     * clearing the trail.
     */
    public void reloadData() {

        String path = Environment.getExternalStorageDirectory().toString();
        getMediaFolders2(new File(path));
        getShowingFolders("");
    }

    /**
     * Each resume jumps back to the top level with an empty trail. folderSet only grows, and as a
     * HashSet it drops repeated paths.
     */
    @Override
    public void onResume() {
        super.onResume();

        folderPos=1;
        folderclicked.clear();
        if (recyclerViewFolder.getAdapter() != null) {
            recyclerViewFolder.getAdapter().notifyDataSetChanged();
        }
        String path = Environment.getExternalStorageDirectory().toString();
        getMediaFolders2(new File(path));
        getShowingFolders("");

    }



    /**
     * Rebuilds a path as the first folderPos-1 parts, then parentName, then parts[folderPos]. A
     * folder is kept only if that path exists, which filters out folders from other branches. At
     * level 1 with "", "/storage/emulated/0" gives "/storage". At level 3 with "emulated" it gives
     * "/storage/emulated/0".
     */
    private void getShowingFolders(String parentName ) {

        // Each call starts from empty lists; only folderSet and folderPos carry over between
        // levels.
        showingFolders=new ArrayList<>();
        allFolders=new ArrayList<>();
        noRepeat=new ArrayList<>();
        folders = new HashSet<>();


        for( String absolutePath: folderSet)
        {
            String[] parts = absolutePath.split("/");
            // Paths too shallow for the current depth have no name at folderPos and are skipped.
            if(parts.length > folderPos && !showingFolders.contains(parts[folderPos])) {

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < folderPos-1; ++i) {
                    sb.append(parts[i]).append("/");
                }

                sb.append(parentName).append("/");
                sb.append(parts[folderPos]);



                if(new File(sb.toString()).exists()) {
                    FolderModel folderModel=new FolderModel();
                    folderModel.setFoldername(parts[folderPos]);
                    folderModel.setFolderpath(sb.toString());
                    allFolders.add(folderModel);
                }
                else {
                    // At the top level a name whose rebuilt path is missing goes into folders
                    // instead of the list; at deeper levels it is only logged.
                    if(folderPos==1)
                    {

                        folders.add(parts[folderPos]);
                    }
                    else
                    {
                        Log.d("path not exist", parts[folderPos]);

                    }

                }




            }
        }

        // Keeps the first model per folder name in folderSet's hash order, so when two paths give
        // the same name only one row appears, and which path it carries is not fixed.
        for (FolderModel s : allFolders) {
            boolean contains = false;
            for (FolderModel s2 : noRepeat) {
                if (s2.getFoldername().equals(s.getFoldername()) || s2.equals(s)) {
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                noRepeat.add(s);

            }
        }

        setRecyclerView();

    }


    void setRecyclerView()
    {
        ArrayList<FolderModel> folder = new ArrayList<>();

        // For a non-empty level a new FolderAdapter replaces the old one; the divider is added
        // only once because repeated calls would stack dividers.
        if(noRepeat.size()>0) {
            songAdapter = new FolderAdapter(getActivity(), noRepeat);

            recyclerView.setAdapter(songAdapter);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), llm.getOrientation());
            recyclerView.setLayoutManager(llm);
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(itemDecoration);
            }
            songAdapter.notifyDataSetChanged();
        }
        else
        {
            // An empty level means the opened folder has no listed subfolder whose path exists, so
            // depth and trail step back by one and the previous adapter stays on screen. Clicking
            // "Music" at depth 4 raises folderPos to 5, finds nothing, and returns it to 4 with
            // "Music" removed from the trail.
            folderPos--;
            if(folderclicked.size()>0)
            {
                folderclicked.remove(folderclicked.size()-1);
            }

        }
        setclickedRecyclerView();




        // The listener is set even when songAdapter was kept from an earlier level, replacing the
        // old one. A "block" title only redraws that row; any other click opens the folder one
        // level down, using its name as the parent in the rebuilt paths.
        if (songAdapter != null) {
            songAdapter.setOnItemClickListener(new FolderAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View caller, FolderModel item, int pos, String title) {
                    if(title.equals("block"))
                    {
                        songAdapter.notifyItemChanged(pos);
                        return;

                    }
                    folderclicked.add(item.getFoldername());
                    folderPos++;
                    getShowingFolders(item.getFoldername());


                }
            });
        }
    }


    /**
     * With an empty trail nothing is rebuilt, so whatever adapter recyclerViewFolder already had
     * stays attached.
     */
    void setclickedRecyclerView()
    {
        if(folderclicked!=null && folderclicked.size()>0) {

            FolderClickedAdapter   trailAdapter = new FolderClickedAdapter(getActivity(), folderclicked);
            recyclerViewFolder.setAdapter(trailAdapter);

            LinearLayoutManager horizontalLayoutManagaer
                    = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            recyclerViewFolder.setLayoutManager(horizontalLayoutManagaer);
            trailAdapter.notifyDataSetChanged();
            trailAdapter.setOnItemClickListener(new FolderClickedAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View caller, String item, int pos, String title) {
                    // Trail entry pos was added when folderPos went from pos + 1 to pos + 2, so
                    // tapping it restores that depth. After clicks on "storage" then "emulated"
                    // the trail is ["storage", "emulated"] and folderPos is 3; tapping entry 0
                    // sets folderPos to 2 and lists the children of "storage" again.
                    folderPos=pos+2;

                    Log.d("folderpos","hori"+folderPos);

                    getShowingFolders(item);

                    // Entries after the tapped one are dropped so the trail again holds folderPos
                    // - 1 names, then the trail view is rebuilt to match.
                    for(int k=folderclicked.size()-1;k>pos;k--)
                    {
                        folderclicked.remove(k);
                    }

                    setclickedRecyclerView();
                }
            });
        }
    }



    private void getAllFolder() {
        // Get Root directory
        String path = Environment.getExternalStorageDirectory().toString();
        getAllStuff(new File(path)," ");

    }

    private void getAllStuff(File dir, String name) {
        File listFile[] = dir.listFiles();
        myList= new ArrayList<String>();
        foldername=new ArrayList<String>(); //Created For storing Folder Names
        int count=0;
        for (int i = 0; i < listFile.length; i++) {

            File f = new File(dir, listFile[i].getName());

            if (f.isDirectory()) {
                getAllStuff(f, listFile[i].getName());

            } else {

                if (((listFile[i].getName()).toLowerCase(Locale.getDefault()).endsWith(".mp3"))) {
                    myList.add(listFile[i].getName());
                    count++;
                }
            }
        }

        if(count>0) {

            foldername.add(name);
            Log.e("Folder Name", name);
        }
    }


    private void loadmp3(String path,String name)
    {
        File directory = new File(path);
        if (!directory.isDirectory())
            return;

        File[] files = directory.listFiles();
        if (files == null || files.length <= 0)
            return;

        int count=0;
        for (File file : files) {
            if (file.isDirectory()) {
                Log.d("files",  file.getAbsolutePath());
                Log.d("files",  file.getName());
                loadmp3(file.getAbsolutePath(),file.getName());
            }
            else {
                for (int j = 0; j < extensions.length; j++) {
                    if (file.getAbsolutePath().endsWith(extensions[j])){
                        listmp3.add(file.getAbsolutePath());
                        count++;
                    }
                }
            }
        }

        if(count>0) {

            foldername.add(path);
            Log.e("Folder Name", name);
        }
    }

    /**
     * Queries every audio row whose DATA path contains mFile's absolute path (LIKE %path%); the
     * null projection returns all columns, and only DATA is read.
     */
    private void getMediaFolders2(File mFile) {

        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Audio.Media.DATA};
        projection = new String[]{mFile.getAbsolutePath()};
        Cursor mCursor = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.DATA + " like ? ",
                new String[]{"%" + mFile.getAbsolutePath() + "%"},
                null);

        if (mCursor != null && mCursor.getCount() > 0) {
            int songLocation = mCursor.getColumnIndex(MediaStore.Audio.Media.DATA);

            while (mCursor.moveToNext()) {
                String mediaPath = mCursor.getString(songLocation);
                // i ends at the third '/', the end of the storage root. For
                // "/storage/emulated/0/Music/a.mp3" the slashes at 0, 8 and 17 give root
                // "/storage/emulated" and i = 17; a path with fewer than three slashes leaves i at
                // its length, and the next loop adds nothing.
                int i = 0;
                int count = 0;
                for (; i < mediaPath.length(); i++) {
                    if (mediaPath.charAt(i) == '/') {
                        if (++count == 3) {
                            // NOTE 3 = internal and external shared folder path separator
                            storageSet.add(mediaPath.substring(0, i));
                            break;
                        }
                    }
                }

                // collect every parent folder below the storage root
                for (int last = mediaPath.lastIndexOf('/'); last > i; last = mediaPath.lastIndexOf('/')) {
                    // Each pass cuts the last segment, adding "/storage/emulated/0/Music" and then
                    // "/storage/emulated/0"; the loop stops when the last '/' is the root's own
                    // slash at i, so the root never enters folderSet.
                    mediaPath = mediaPath.substring(0, last);
                    folderSet.add(mediaPath);
                }
            }
        }

        // The cursor is closed whether or not it had rows, and a null result from the resolver is
        // tolerated.
        if (mCursor != null) {
            mCursor.close();
        }
    }

    private void getMediaFolders() {

        Cursor cur = getActivity().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + "!=0",
                null,
                null);

        if (cur != null && cur.getCount() > 0) {
            int idx = cur.getColumnIndex(MediaStore.Audio.Media.DATA);

            while (cur.moveToNext()) {
                String p = cur.getString(idx);
                int i = 0;
                int cnt = 0;
                for (; i < p.length(); i++) {
                    if (p.charAt(i) == '/') {
                        if (++cnt == 3) {
                            // NOTE 3 = internal and external shared folder path separator
                            storageSet.add(p.substring(0, i));
                            break;
                        }
                    }
                }

                for (int last = p.lastIndexOf('/'); last > i; last = p.lastIndexOf('/')) {
                    p = p.substring(0, last);
                    folderSet.add(p);
                }
            }
        }

        if (cur != null) {
            cur.close();
        }
    }


    void setBottomMarginTo80()
    {
        // Convert the dps to pixels, based on density scale
        int dps=80;
        int heightOfLayout = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dps,getResources().getDisplayMetrics());
        // The 80dp margin goes on the folder list only; the trail view keeps its layout.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        mlp.setMargins(0, 0, 0, heightOfLayout);
        recyclerView.setLayoutParams(mlp);

    }
    void setBottomMarginTo0()
    {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        mlp.setMargins(0, 0, 0, 0);
        recyclerView.setLayoutParams(mlp);
    }

    /**
     * On API 23 and above a missing grant starts the request with REQUEST_STORAGE; there is no
     * loading step here, so a granted check just returns.
     */
    private void checkUserPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if( ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                return;
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 12315: {
                // Only the single requested permission is checked; a grant calls
                // checkUserPermission again, which now finds it granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkUserPermission();

                }
                return;
            }

        }
    }

    private void delay()
    {


        getActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 1000);
            }
        });

    }



}

/*
 * Shows up to 20 of the newest songs from the shared song lists in SongsFragment, with a search
 * box, voice commands and a title sort. loadSongs keeps the songs whose files exist, takes the
 * newest through getTopRecentAdded, may reorder them by title using the static order field, and
 * setRecyclerView binds them; searchSongs instead binds a fresh adapter over name matches. Taps in
 * either list are passed to HomeActivity.NewSongSelected. Voice input goes from startRecordVoice
 * through onActivityResult to processResult, which answers by text-to-speech and fills the search
 * box. EventBus events, received only between onStart and onStop, open a tag-edit dialog or reload
 * songs from MediaStore and scroll back to a given position.
 */
package com.bridelin.musicplayer.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.adapter.RecentlySongAdapter;
import com.bridelin.musicplayer.adapter.SearchAdapter;
import com.bridelin.musicplayer.common.CustomTypeFace;
import com.bridelin.musicplayer.common.MyApplication;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.events.EditRecentlyTagSelectionEvent;
import com.bridelin.musicplayer.events.RecentlyValueEvent;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentlyAddedSongsFragment extends Fragment {


    /**
     * Request code for the RECORD_AUDIO permission asked in startRecordVoice. Speech input starts
     * only when the record action is chosen while the permission is already held.
     */
    private static  final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO =1;
    RecyclerView recyclerView;
    /**
     * Every song from SongsFragment._allsongs whose file exists on disk, rebuilt by each loadSongs
     * call. getTopRecentAdded reorders it in place, and the voice "play all" command falls back to
     * its first entry.
     */
    ArrayList<SongInfo> _recencetsongs = new ArrayList<>();
    /**
     * Built in loadSongs over at most 20 songs. It stays null, or keeps its last list, while no
     * song file is found.
     */
    RecentlySongAdapter songAdapter;
    /**
     * Non-null while long-press selection is active. It is set in onListItemSelect and cleared
     * there or through setNullToActionMode.
     */
    private ActionMode mActionMode;
    /**
     * Bound to the looper of the thread that constructs the fragment. Delayed sort reloads and
     * song starts are posted here.
     */
    private Handler myHandler = new Handler();
    /**
     * Request code for READ_EXTERNAL_STORAGE, matched in onRequestPermissionsResult.
     */
    private int REQUEST_STORAGE = 12315;
    private SongInfo songInfoClicked;
    /**
     * Set to false by the text-to-speech init callback when the device has no engine.
     * onCreateOptionsMenu reads it to hide the record item.
     */
    boolean isttsAvail = true;
    EditText edSearch;
    TextView tvNoText;
    RelativeLayout layoutSearch;
    ImageView closeSearch;
    /**
     * Replaced with a new list by every searchSongs call and by the record and search menu
     * actions. The voice handlers read it right after setting the search text.
     */
    ArrayList<SongInfo> _searchResults = new ArrayList<>();
    private TextToSpeech tts;
    /**
     * The record menu item, kept so the text-to-speech init callback can hide it after the menu
     * has been built.
     */
    MenuItem recorditem;
    public static String order;
    String ascending=  MediaStore.Audio.Media.TITLE + " ASC";
    String descending=  MediaStore.Audio.Media.TITLE + " DESC";
    String no_song_found = "No Song Found";
    private SpeechRecognizer speechRecog;
    /**
     * Bitmap cache keyed by string. Its capacity and the entry sizes are both counted in
     * kilobytes, as set up in onCreateView.
     */
    private LruCache<String, Bitmap> memoryCache;

    public RecentlyAddedSongsFragment() {
        // Required empty public constructor
    }


    /**
     * Binds the views, builds the bitmap cache, sets the list margin and wires the search bar,
     * then checks storage permission, adds the touch listener and starts text-to-speech. It does
     * not fill the list: songs are loaded by setUserVisibleHint, by clearing the search text, by a
     * sort choice or by a RecentlyValueEvent.
     */
    @SuppressLint("CheckResult")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recently_added_songs, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        edSearch = (EditText) view.findViewById(R.id.edSearch);
        tvNoText = (TextView) view.findViewById(R.id.tvNoText);
        layoutSearch = (RelativeLayout) view.findViewById(R.id.layoutSearch);
        closeSearch = (ImageView) view.findViewById(R.id.closeSearch);

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Worked example: with a 256 MB heap, maxMemory is 262144 KB and cacheSize is 32768 KB. A
        // 500x500 ARGB_8888 bitmap has 1,000,000 bytes, which sizeOf counts as 976 KB, so about 33
        // such covers fit before the least recently used ones are evicted.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };



        // Reserves 80 dp below the list when a last played song is stored; otherwise the bottom
        // margin is 0.
        if( PreferenceManagerUtil.getLastPlayedSong(getActivity()) !=null)
        {
            setBottomMarginTo80();
        }else {
            setBottomMarginTo0();
        }



        closeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With text present, the first tap only clears it. The TextWatcher then runs
                // searchSongs with "", which reloads the recent list. A second tap on the empty
                // box hides the bar and the keyboard.
                if(edSearch.getText().toString().isEmpty()) {
                    layoutSearch.setVisibility(View.GONE);
                    hideKeyboard();
                }else {
                    edSearch.setText("");
                }

            }
        });


        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every edit, so the list is filtered again on each keystroke, and a
            // programmatic setText triggers it too.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchSongs(s.toString());
            }

            public void afterTextChanged(Editable editable) {

            }
        });

        // These run after the views are bound, because the touch listener needs recyclerView.
        // initializeTextToSpeech must run before any speak call, since speak uses tts.
        checkUserPermission();
        implementRecyclerViewClickListeners();
        initializeTextToSpeech();
        return view;
    }


    /**
     * Both sorts show a progress dialog, set order and reload after 1 s; setRecyclerView dismisses
     * the dialog. Record opens the search bar without the keyboard and starts speech input. Search
     * opens the bar and shows the keyboard.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_asc:
                MyUtils.showProgress(getActivity());
                // order is static, so all instances share it. loadSongs orders the newest songs
                // by title with it, and loadNewSongs uses it as the MediaStore sort order. Until a
                // sort is chosen it is null.
                order = ascending;
                final Runnable r0 = new Runnable() {

                    public void run() {
                        loadSongs();
                        setRecyclerView();
                    }
                };
                // The reload runs 1000 ms later on myHandler. The runnable calls setRecyclerView
                // even when loadSongs found no songs, so the progress dialog is dismissed either
                // way.
                myHandler.postDelayed(r0, 1000);
                return true;
            case R.id.action_desc:
                MyUtils.showProgress(getActivity());
                order = descending;
                final Runnable r = new Runnable() {

                    public void run() {
                        loadSongs();
                        setRecyclerView();
                    }
                };
                myHandler.postDelayed(r, 1000);
                return true;
            case R.id.action_record:
                // Clearing the results here means a voice "play all" with no search after it falls
                // back to the recent list.
                _searchResults = new ArrayList<>();
                edSearch.setEnabled(true);
                edSearch.requestFocus();
                layoutSearch.setVisibility(View.VISIBLE);
                hideKeyboard();
                startRecordVoice();
                return true;
            case R.id.action_search:
                edSearch.setEnabled(true);
                edSearch.requestFocus();
                layoutSearch.setVisibility(View.VISIBLE);
                showKeyboard();
                _searchResults = new ArrayList<>();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }



    void startRecordVoice(){
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.RECORD_AUDIO)) {

                // After one denial no explanation is shown; the permission is requested again,
                // so the record action still asks for it.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

            }
        } else {

            // Asks for free-form recognition with "en-IN" as the preferred language and at most 2
            // candidates. The answer comes back to onActivityResult under request code 10.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-IN");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,2);
            // resolveActivity returns null when no installed app handles speech recognition, and
            // then only a toast is shown.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(intent, 10);
            } else {
                Toast.makeText(getActivity(), "Your Device Don't Support Speech Input", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10 is the request code used in startRecordVoice. Only the first candidate, the
        // recogniser's top match, is processed.
        if(requestCode==10) {
            Log.d("onActivity", "called ");
            if (resultCode == Activity.RESULT_OK && data!= null) {
                ArrayList<String> result = data.getStringArrayListExtra
                        (RecognizerIntent.EXTRA_RESULTS);
                processResult(result.get(0));
            }
        }
    }

    /**
     * Matching is by substring on the lower-cased phrase, and the first keyword found wins, in
     * this order: "what", "earth", "play", "search", then anything else. So "display rock" takes
     * the play branch and becomes "dis rock". Under "what", a phrase with neither "your name" nor
     * "time" gets no reply. If both match, the time reply flushes the name reply.
     */
    private void processResult(String recognizedText) {
        String message = recognizedText.toLowerCase();
        Log.d("message",""+message);
        if(message.indexOf("what") != -1){
            if(message.indexOf("your name") != -1) speak("My Name is Mr.Android. Nice to meet you!");
            if(message.indexOf("time") != -1) speak("The time is now: " + DateUtils.formatDateTime(getActivity(),(new Date()).getTime(), DateUtils.FORMAT_SHOW_TIME));

        }else if(message.indexOf("earth") != -1){
            speak("Don't be silly, The earth is a sphere. As are all other planets and celestial bodies");
        }else if(message.indexOf("play") != -1) {
            // replace drops every "play", even inside a word. For example, "play all songs"
            // becomes " all songs". Removing "songs" and trimming then leaves "all", which takes
            // the play-all path.
            String after = message.toLowerCase().trim().replace("play", "");
            String aftersong;
            // "songs" is checked before "song" so that the plural is removed whole. Removing
            // "song" first would turn "play rock songs" into "rock s".
            if(after.contains("songs")){
                aftersong = after.toLowerCase().replace("songs", "").trim();
            }else {
                // Example: "play rock song" becomes " rock song", then " rock ", then "rock" after
                // trim.
                aftersong = after.toLowerCase().replace("song", "").trim();
            }
            // This is a substring test, so any term containing "all", such as "ballad", also takes
            // the play-all path.
            if(aftersong.contains("all")){
                // Play-all starts from the first earlier search result if there is one. Otherwise
                // it starts from the first recent song, if there is one.
                if(_searchResults.size()>0){
                    speak("Playing all songs");
                    playsongs(_searchResults.get(0));
                }else if(_recencetsongs.size()>0) {
                    playsongs(_recencetsongs.get(0));
                }
            }else {
                speak("Searching songs for " + aftersong);
                final String finalAftersong = aftersong;
                // Runs 2 s later on a handler of the current thread. speak uses QUEUE_FLUSH, so
                // the result announcement cuts off any of "Searching songs for ..." still being
                // spoken.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // setText fires the TextWatcher at once, which runs searchSongs and
                        // replaces _searchResults. The size checks below therefore see the results
                        // for finalAftersong.
                        edSearch.setText(finalAftersong);
                        if (_searchResults.size() > 0) {
                            if (_searchResults.size() == 1) {
                                final SongInfo info = _searchResults.get(0);
                                speak("Playing "+ info.getSongname());
                                playsongs(info);
                            } else {
                                // Example: 3 matches gives "Found 3 song , Playing all songs", and
                                // the first match is handed to playsongs.
                                String foundMessage = "Found "+_searchResults.size()+ " song , Playing all songs";
                                speak(foundMessage);
                                playsongs(_searchResults.get(0));
                            }
                        } else {
                            // The reply names the whole lower-cased phrase, not the stripped
                            // search term.
                            speak(no_song_found + "For " + message);
                        }
                    }
                }, 2000);
            }

        }else if (message.indexOf("search") != -1){
            String after;
            if(message.contains("search")){
                after = message.toLowerCase().trim().replace("search", "");
            }else {
                after = message;
            }
            String aftersong;
            if(after.contains("songs")){
                aftersong = after.toLowerCase().replace("songs", "").trim();
            }else {
                aftersong = after.toLowerCase().replace("song", "").trim();
            }
            Log.d("aftersong", aftersong);
            speak("Searching songs for " + aftersong);
            final String finalAftersong = aftersong;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    edSearch.setText(finalAftersong);
                    // Unlike the play branch and the fallback branch, this branch only announces
                    // what it found and starts no song.
                    if (_searchResults.size() > 0) {
                        if (_searchResults.size() == 1) {
                            final SongInfo info = _searchResults.get(0);
                            speak("Found "+ info.getSongname());
                        } else {
                            String foundMessage = "Found "+_searchResults.size()+ " song ";
                            speak(foundMessage);
                        }
                    } else {
                        speak(no_song_found + "For " + message);
                    }
                }
            }, 2000);
        }else {
            // Any other phrase, minus "search" and "song" or "songs", becomes the search term. For
            // example, "rock music" searches for "rock music". One match or many starts playback
            // the same way as the play branch.
            String after;
            if(message.contains("search")){
                after = message.toLowerCase().trim().replace("search", "");
            }else {
                after = message;
            }
            String aftersong;
            if(after.contains("songs")){
                aftersong = after.toLowerCase().replace("songs", "").trim();
            }else {
                aftersong = after.toLowerCase().replace("song", "").trim();
            }
            Log.d("aftersong", aftersong);
            speak("Searching songs for " + aftersong);
            final String finalAftersong = aftersong;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    edSearch.setText(finalAftersong);
                    if (_searchResults.size() > 0) {
                        if (_searchResults.size() == 1) {
                            final SongInfo info = _searchResults.get(0);
                            speak("Found "+ info.getSongname());
                            playsongs(info);
                        } else {
                            String foundMessage = "Found "+_searchResults.size()+ " song , Playing all songs";
                            speak(foundMessage);
                            playsongs(_searchResults.get(0));
                        }
                    } else {
                        speak(no_song_found + "For " + message);
                    }
                }
            }, 2000);
        }
    }

    /**
     * On API 21 and above, the four-argument overload is used with no params and no utterance id;
     * older versions use the three-argument form. QUEUE_FLUSH drops anything already queued or
     * speaking.
     */
    private void speak(String message){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null,null);
        }else {
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
        }
    }


    /**
     * Hands the song to HomeActivity after 3000 ms and reserves the bottom margin. Every call
     * posts its own runnable, so two calls in a row start both songs in turn.
     */
    private void playsongs(final SongInfo info)
    {
        final Runnable r0 = new Runnable() {

            public void run() {
                // The screen may have been left during the wait; the song is then not played.
                if (getActivity() == null) return;
                ((HomeActivity) getActivity()).NewSongSelected(info,getActivity());
                setBottomMarginTo80();
            }
        };
        myHandler.postDelayed(r0, 3000);
    }

    /**
     * Searches the full SongsFragment._allsongs, not just the 20 recent songs, by a
     * case-insensitive substring match on the trimmed song name. For example, "ro" matches both
     * "Rock Anthem" and "Hero". The query itself is not trimmed, so "rock " does not match a name
     * that ends in "rock". Empty text restores the recent list through loadSongs and
     * setRecyclerView.
     */
    private void searchSongs(String searchText) {

        Log.d("loadSongs", "loadSongscalled");
        _searchResults = new ArrayList<>();
        if(searchText.equalsIgnoreCase("")){
            loadSongs();
            setRecyclerView();
        }else {
            for (int i =0;i<SongsFragment._allsongs.size();i++)
            {
                final SongInfo info = SongsFragment._allsongs.get(i);
            if(info.getSongname().trim().toLowerCase().contains(searchText.toLowerCase()))
            {
                _searchResults.add(info);
            }
        }

        // This adapter only replaces the one on the view; songAdapter is left as it was. It is the
        // tab's own kind, so long-press selection works on the results shown.
        final RecentlySongAdapter adapter = new RecentlySongAdapter(getActivity(),_searchResults, RecentlyAddedSongsFragment.this);
        // A new adapter and a new layout manager are set on every keystroke, so the fall-down
        // animation replays for each search.
        recyclerView.setAdapter(adapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        DividerItemDecoration _divider = new DividerItemDecoration(recyclerView.getContext(),mLayoutManager.getOrientation());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.layout_anim_fall_down));
        //update recycle view data
        Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();

        recyclerView.scheduleLayoutAnimation();

            // Tapping a result hands it to HomeActivity after 100 ms and reserves the bottom
            // margin.
            adapter.setOnItemClickListener(new SearchAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Button view, final View v, final SongInfo obj, int position) {
                    final Runnable r0 = new Runnable() {

                        public void run() {
                            ((HomeActivity) getActivity()).NewSongSelected(obj,getActivity());
                            setBottomMarginTo80();
                        }
                    };
                    myHandler.postDelayed(r0, 100);
                }
            });

        }




    }


    /**
     * Hides the soft keyboard using the search box's window token. It needs the fragment to be
     * attached, since it calls getActivity.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edSearch.getWindowToken(), 0);
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline to show
     * it.
     */
    void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Creates the engine with the activity context. Set-up finishes asynchronously in onInit, and
     * onDestroyView shuts the engine down.
     */
    private void initializeTextToSpeech() {
        tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The check runs once the engine has initialised. The record item is hidden here if
                // the menu already exists, and by onCreateOptionsMenu (isttsAvail) otherwise.
                if (tts.getEngines().size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.tts_no_engines), Toast.LENGTH_LONG).show();
                    isttsAvail = false;
                    if (recorditem != null) recorditem.setVisible(false);
                    return;
                } else {
                    // Replies are spoken in US English, while recognition in startRecordVoice asks
                    // for "en-IN".
                    tts.setLanguage(Locale.US);
                }
            }
        });
    }


    /**
     * Without setHasOptionsMenu(true), onCreateOptionsMenu and onOptionsItemSelected are never
     * called for this fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Maps the stored font name to a bundled asset. "vtks", and any name not listed, leaves font
     * null. Whatever the result, it is applied to every top-level item and to each item one
     * submenu level down.
     */
    private void settypefaceFont(String fontstring, Menu menu){
        Typeface font = null;
        switch (fontstring){
            case "Requiem":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Requiem.ttf");
                break;
            case "vtks":
                break;
            case "Allura-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allura-Regular.ttf");
                break;
            case "AbhayaLibre-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AbhayaLibre-Regular.ttf");
                break;
            case "AlmendraSC-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AlmendraSC-Regular.ttf");
                break;
            case "AnticDidone-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AnticDidone-Regular.ttf");
                break;
            case "Arapey-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Arapey-Regular.ttf");
                break;
            case "charlotte":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/charlotte.ttf");
                break;
            case "Cardo-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Cardo-Regular.ttf");
                break;
            case "Cookie-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Cookie-Regular.ttf");
                break;
            case "Crimson-Roman":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Crimson-Roman.ttf");
                break;
            case "DeliusSwashCaps-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DeliusSwashCaps-Regular.ttf");
                break;
            case "EBGaramond12-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EBGaramond12-Regular.ttf");
                break;
            case "Fanwood_Text":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Fanwood_Text.otf");
                break;
            case "Gabriela-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gabriela-Regular.ttf");
                break;
            case "GlassAntiqua-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GlassAntiqua-Regular.ttf");
                break;
            case "GreatVibes-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GreatVibes-Regular.ttf");
                break;
            case "Italiana-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Italiana-Regular.ttf");
                break;
            case "JimNightshade-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/JimNightshade-Regular.ttf");
                break;
            case "JustMeAgainDownHere":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/JustMeAgainDownHere.ttf");
                break;
            case "Kalam-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kalam-Regular.ttf");
                break;
            case "Kameron-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kameron-Regular.ttf");
                break;
            case "LobsterTwo-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LobsterTwo-Regular.ttf");
                break;
            case "PlayfairDisplay-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/PlayfairDisplay-Regular.ttf");
                break;
            case "Sevillana-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Sevillana-Regular.ttf");
                break;
            case "Quintessential-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Quintessential-Regular.ttf");
                break;
            case "Sofia-Regular":
                font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Sofia-Regular.ttf");
                break;
        }






        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);

            //for aapplying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFont(subMenuItem,font);
                }
            }

            applyFont(mi,font);
        }
    }

    /**
     * Wraps the whole title in one CustomTypeFace span. SPAN_INCLUSIVE_INCLUSIVE also extends the
     * span over text later inserted at either end.
     */
    private void applyFont(MenuItem item,Typeface font){
        SpannableString mNewTitle = new SpannableString(item.getTitle());
        mNewTitle.setSpan(new CustomTypeFace("", font), 0, mNewTitle.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(mNewTitle);
    }

    /**
     * If text-to-speech already proved unavailable before the menu existed, the record item is
     * hidden here. Later failures hide it through recorditem in onInit.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        recorditem = menu.findItem(R.id.action_record);
        if(isttsAvail==true){

        }else {
            recorditem.setVisible(false);
        }
        settypefaceFont(PreferenceManagerUtil.getFontFamily(getActivity()),menu);
        super.onCreateOptionsMenu(menu, inflater);


    }

    /**
     * A tap changes the selection only while action mode is active. A long-press always toggles
     * the item and may start action mode. Taps outside action mode reach the adapters' own click
     * listeners.
     */
    private void implementRecyclerViewClickListeners() {
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerClick_Listener() {
            @Override
            public void onClick(View view, final int position) {
                //If ActionMode not null select item
                if (mActionMode != null)
                    onListItemSelect(position);

            }

            @Override
            public void onLongClick(View view, int position) {
                //Select item on long click
                onListItemSelect(position);

            }
        }));
    }

    private void onListItemSelect(int position) {
        // The selection is made in the adapter shown, which holds the search results while a
        // search is shown.
        RecentlySongAdapter shown = (RecentlySongAdapter) recyclerView.getAdapter();
        shown.toggleSelection(position);//Toggle the selection

        boolean hasCheckedItems = shown.getSelectedCount() > 0;//Check if any items are already selected or not


        // The first selected item starts action mode, and removing the last selection finishes it.
        // The title then shows the count, for example "3 selected".
        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new Toolbar_ActionMode_Callback(getActivity(), shown,null,shown.getList(),true));
        else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
            mActionMode = null;
        }

        if (mActionMode != null)
            //set action mode title on item selection
            mActionMode.setTitle(String.valueOf(shown
                    .getSelectedCount()) + " selected");

    }

    /**
     * Forgets the action mode without finishing it, so the next long-press that leaves items
     * selected starts a new one.
     */
    public void setNullToActionMode() {
        //Set action mode null
        Log.d("called", "setnullcalled");
        if (mActionMode != null)
            mActionMode = null;
    }

    /**
     * Only repeats the permission check and preference writes; it does not rebuild the list.
     */
    public void reloadData(){
        checkUserPermission();
    }

    /**
     * Converts 80 dp to pixels with the display density. For example, a density of 2.0 gives 160
     * px. The left, top and right margins are reset to 0.
     */
    void setBottomMarginTo80(){
        ViewGroup.MarginLayoutParams mlp;
        int dps = 80;
        // Convert the dps to pixels
        int heightOfLayout = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dps,
                getResources().getDisplayMetrics());



            mlp = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        mlp.setMargins(0, 0, 0, heightOfLayout);
            recyclerView.setLayoutParams(mlp);

    }


    /**
     * Resets all four margins of the list to 0.
     */
    void setBottomMarginTo0(){
        ViewGroup.MarginLayoutParams mlp;

            mlp = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            mlp.setMargins(0, 0, 0,0);
            recyclerView.setLayoutParams(mlp);
    }


    /**
     * From Android M on, a missing READ_EXTERNAL_STORAGE is requested and the method returns; a
     * grant comes back through onRequestPermissionsResult, which calls this again. Once the
     * permission is held, or below M, it stores "true" as the songs-loaded flag and "" as the
     * folder-block value.
     */
    private void checkUserPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                return;
            }
        }
        PreferenceManagerUtil.setIsSongsLoadeed(getActivity(),"true");
        PreferenceManagerUtil.setIsFolderBlock(getActivity(),"");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the storage request is handled here. A denial or an empty result leaves both
        // preferences unchanged.
        if (requestCode == REQUEST_STORAGE) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkUserPermission();

            }

        }
    }

    /**
     * Binds songAdapter, which is null when no song has ever been found, with a new layout manager
     * and animation, then dismisses any shared progress dialog. A position stored by
     * onValueChanged is scrolled to once and then reset to -1.
     */
    void setRecyclerView(){
        recyclerView.setAdapter(songAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration _divider = new DividerItemDecoration(recyclerView.getContext(),mLayoutManager.getOrientation());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.layout_anim_fall_down));
        //update recycle view data. With no songs no adapter has been made yet.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        recyclerView.scheduleLayoutAnimation();
        if (MyUtils.pDialog != null) {
            MyUtils.pDialog.dismiss();
        }
        if(postFromEvent>-1) {
            recyclerView.scrollToPosition(postFromEvent);
            postFromEvent = -1;
        }
    }

    /**
     * refreshSongQuery runs first so that baseSongQuery and getSongQuery are rebuilt before use.
     * replaceFirst drops only the first " AND " in baseSongQuery. Any extra selection is joined
     * with " AND ". A null projection returns all columns, and the caller must close the cursor.
     */
    private static Cursor getcursor(Context context, String selection, String[] selectionArgs, String sortOrder) {
        ((MyApplication) context.getApplicationContext()).refreshSongQuery();
        String query = MyApplication.baseSongQuery.replaceFirst(" AND ", "") + MyApplication.getSongQuery;
        if (!TextUtils.isEmpty(selection)) {
            query = query + " AND " + selection;
        }
        Log.d("str3", query);
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, query, selectionArgs, sortOrder);
    }

    /**
     * Called when the pager shows or hides this tab. The current adapter is refreshed every time,
     * but songs are reloaded only when the tab becomes visible while attached to an activity.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
        if (getActivity() != null) {
            // If we are becoming visible, then...
            if (isVisibleToUser) {
               loadSongs();
            }
        }

    }

    /**
     * Only tells the current adapter to redraw; its list is not rebuilt.
     */
    public void updateResults() {
        Log.d("updateResults", "updateResults");
        if (getActivity() != null) {
            if(songAdapter!=null) {
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the static SongsFragment._allsongs and checks each song's file on disk. With no
     * surviving song, the "no text" view replaces the list and songAdapter is left as it was.
     */
    private void loadSongs() {
        Log.d("songssize", "sizegg" + SongsFragment._allsongs.size());
        _recencetsongs = new ArrayList<>();

        for (int i = 0; i < SongsFragment._allsongs.size(); i++) {
            final SongInfo s = SongsFragment._allsongs.get(i);
            File file = new File(s.getSongUrl());
            if (file.exists()) {
                _recencetsongs.add(s);
            }

        }
        if (_recencetsongs != null && _recencetsongs.size() > 0) {

            tvNoText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // getTopRecentAdded reorders _recencetsongs in place. The adapter receives at most 20
            // songs, newest first, or ordered by title as the chosen sort (order) asks.
            ArrayList<SongInfo> recent = getTopRecentAdded(_recencetsongs);
            if (order != null) {
                // String.compareTo is case-sensitive, so in ascending order "Zebra" comes before
                // "apple", because upper-case letters have lower code points. With descending
                // order, "b", "a", "c" become "c", "b", "a".
                Collections.sort(recent, new Comparator<SongInfo>() {
                    @Override
                    public int compare(SongInfo o1, SongInfo o2) {
                        int byTitle = o1.getSongname().compareTo(o2.getSongname());
                        return order.equals(descending) ? -byTitle : byTitle;
                    }
                });
            }
            songAdapter = new RecentlySongAdapter(getActivity(), recent, RecentlyAddedSongsFragment.this);


            // songInfoClicked is recorded on every tap, but the song starts after 100 ms only when
            // the adapter passes a non-null button.
            songAdapter.setOnItemClickListener(new RecentlySongAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Button view, final View v, final SongInfo obj, int position) {
                    songInfoClicked = obj;
                    if (view != null) {
                        final Runnable r0 = new Runnable() {

                            public void run() {
                                ((HomeActivity) getActivity()).NewSongSelected(obj,getActivity());
                                setBottomMarginTo80();
                            }
                        };
                        myHandler.postDelayed(r0, 100);
                    }

                }
            });

            setRecyclerView();
        }else {
            tvNoText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }


    /**
     * Sorts the given list in place by getDateAdded ascending, then reverses it so the newest come
     * first; null entries compare as equal. With 25 songs, a new list of the 20 newest is
     * returned. With 20 or fewer, the same list object is returned.
     */
    public static ArrayList<SongInfo> getTopRecentAdded(ArrayList<SongInfo> listItems) {
        ArrayList<SongInfo> newlist;

        // sort listItems by date, newest first
        Collections.sort(listItems, new Comparator<SongInfo>() {
            @Override
            public int compare(SongInfo o1, SongInfo o2) {
                if (o1 == null || o2 == null)
                    return 0;
                return (o1.getDateAdded() - o2.getDateAdded());
            }
        });
        // Collections.sort keeps equal dates in their input order, so after the reverse, songs A
        // then B with the same date come out as B then A.
        Collections.reverse(listItems);

        if (listItems.size() > 20) {
            newlist  = new ArrayList<>(listItems.subList(0, 20));
        } else {
            newlist = listItems;
        }

        //return at most the first 20 entries from listItems
        return newlist;
    }

    /**
     * Reads the picture embedded in the file at this path and releases the retriever in finally,
     * even when reading fails. A missing picture, or any exception, returns null.
     */
    public Bitmap coverpicture(String songuri){
        byte[] rawArt;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(songuri);
                rawArt = retriever.getEmbeddedPicture();
            } finally {
                retriever.release();
            }
            // if rawArt is null then no cover art is embedded in the file or is not
            // recognized as such.
            if (rawArt != null) {
                return BitmapFactory.decodeStream(new ByteArrayInputStream(rawArt));
            }else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    private void delay() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 1000);
            }
        });
    }
    /**
     * An existing entry for the key is kept and the new bitmap is dropped. The lookup also marks
     * that entry as most recently used.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * Together with onStart, this limits event delivery to the started state. Events posted while
     * the fragment is stopped do not reach it.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d("eventstats", "myorderstopunRegister");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        // The speech engine made with the view in onCreateView is released with it.
        tts.shutdown();
        super.onDestroyView();
    }

    /**
     * LruCache.get returns null on a miss and moves a hit to the most recently used end.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * Any fragment already tagged "dialog" is removed in the same transaction, and adding to the
     * back stack lets Back undo the dialog. EditTagFragment receives the song, "recent" as its
     * source and the list position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditTagSelected(EditRecentlyTagSelectionEvent event) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = new EditTagFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("song", event.song);
        bundle.putString("from", "recent");
        bundle.putInt("pos",event.position);
        newFragment.setArguments(bundle);
        newFragment.show(ft, "dialog");
    }

    /**
     * -1 means no scroll is pending. onValueChanged sets it, and setRecyclerView uses it once.
     */
    int postFromEvent = -1;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onValueChanged(RecentlyValueEvent event) {
        postFromEvent = event.position;
        loadNewSongs();
    }

    /**
     * Rebuilds SongsFragment._songs and _allsongs from MediaStore, sorted by order (a null order
     * leaves the provider's default), keeping only songs whose files exist, then reloads this
     * list. If the query returns null, _songs stays empty and _allsongs keeps its old contents.
     */
    private void loadNewSongs(){
        SongsFragment._songs  =new ArrayList<>();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI ;
        Cursor curTracks =  getcursor(getActivity(),null, null, order);


        if(curTracks!=null) {
            if (curTracks.moveToFirst()) {
                do {
                    final String curTrack = curTracks.getString(curTracks.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    final long songid = curTracks.getLong(curTracks.getColumnIndex(MediaStore.Audio.Media._ID));
                    final String songname = curTracks.getString(curTracks.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    final String artistname = curTracks.getString(curTracks.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    final String albumname = curTracks.getString(curTracks.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    final String songpath = curTracks.getString(curTracks.getColumnIndex(MediaStore.Audio.Media.DATA));
                    final long album_id = curTracks.getLong(curTracks.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    // The value stored as the date added is the DATE_MODIFIED column, or 0 when
                    // that column is absent. getTopRecentAdded orders songs by it.
                    int dateadded = 0;
                        if (curTracks.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED) != -1) {
                            dateadded = curTracks.getInt(
                                    curTracks.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                        }

                    final Uri sArtworkUri = Uri
                            .parse("content://media/external/audio/albumart");

                    final Uri trackUri = ContentUris.withAppendedId(sArtworkUri, album_id);

                    SongInfo info = new SongInfo();
                    info.setSongUrl(songpath);
                    info.setSongname(songname);
                    info.setArtistname(artistname);
                    info.setDateAdded(dateadded);
                    info.setAlbum_id(album_id);
                    info.setAlbumname(albumname);
                    info.setSong_id(songid);

                    File file = new File(info.getSongUrl());
                    if (file.exists()) {
                        SongsFragment._songs.add(info);
                    }

                } while (curTracks.moveToNext());
            }
            curTracks.close();
            // _allsongs becomes a new list holding a copy of _songs' entries. Code still holding
            // the old list reference keeps the old songs.
            SongsFragment._allsongs = new ArrayList<>();
            SongsFragment._allsongs.addAll(SongsFragment._songs);
            loadSongs();
        }
    }

}

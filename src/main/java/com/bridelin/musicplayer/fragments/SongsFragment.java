/*
 * Lists the device's audio files from the media store, lets the user filter them by title or sort
 * them by title, and hands a chosen song to the hosting HomeActivity for playback. Loading runs
 * through the loadsongs task: loadSongs queries the media store off the main thread, fills the
 * static lists _songs, _allsongs and _currentList, and builds songAdapter. setRecyclerView then
 * attaches that adapter on the main thread. A typed or spoken query goes through searchSongs,
 * which swaps in an adapter over _searchResults. Spoken text from the recognizer activity or a
 * SpeechRecognizer is turned by processResult into spoken replies, searches and delayed playback.
 * The static lists and HomeActivity's shuffle list and next-song label are shared, so index
 * lookups and the "up next" text depend on which list _songs points to at that moment.
 */
package com.bridelin.musicplayer.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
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
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.adapter.SearchAdapter;
import com.bridelin.musicplayer.adapter.SongAdapter;
import com.bridelin.musicplayer.common.AlertDialogNegative;
import com.bridelin.musicplayer.common.CustomTypeFace;
import com.bridelin.musicplayer.common.MyApplication;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.events.EditTagSelectionEvent;
import com.bridelin.musicplayer.events.SongsValueEvent;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongsFragment extends Fragment {
    /**
     * Request code sent with the RECORD_AUDIO permission request in startRecordVoice.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    /**
     * Every song from the last load whose file exists. searchSongs filters this list and
     * applyShuffle points _songs back at it. Being static, it is shared by all instances and
     * outlives the view.
     */
    public static ArrayList<SongInfo> _allsongs;
    /**
     * Kept so the text-to-speech init callback can hide the record item if the menu was created
     * before the engine check finished.
     */
    MenuItem recorditem;

    /**
     * The list read by the next-song label and by getIndexByname. Loads, searches, taps and
     * applyShuffle repoint it, so it may be the same object as _allsongs, _currentList or
     * _searchResults.
     */
    public static ArrayList<SongInfo> _songs = new ArrayList<>();
    /**
     * Backing list of songAdapter. loadSongs empties and refills it in place, so the adapter built
     * over it sees the new rows.
     */
    public static ArrayList<SongInfo> _currentList = new ArrayList<>();
    /**
     * ORDER BY clause passed to the media-store query: either ascending, descending or whatever
     * the preference holds. It is read in onCreateView and saved when a sort item is chosen.
     */
    public static String order = null;
    /**
     * Non-null while the contextual toolbar for multi-selection is shown. onListItemSelect opens
     * and closes it, and item taps finish it.
     */
    private ActionMode mActionMode;
    RecyclerView recyclerView;
    SwipeRefreshLayout swiperefresh;
    private Handler myHandler = new Handler();
    /**
     * Request code for the storage permission, matched in onRequestPermissionsResult.
     */
    private int REQUEST_STORAGE = 12315;
    SongAdapter songAdapter;
    /**
     * Album-art cache keyed by string and measured in kilobytes. Entries are added only through
     * addBitmapToMemoryCache.
     */
    public LruCache<String, Bitmap> memoryCache;
    EditText edSearch;
    RelativeLayout layoutSearch;
    ImageView closeSearch;
    private TextToSpeech tts;
    private SpeechRecognizer speechRecog;


    /**
     * SQL sort clauses on the song title column, used as the two values of order.
     */
    String ascending = MediaStore.Audio.Media.TITLE + " ASC";
    String descending = MediaStore.Audio.Media.TITLE + " DESC";
    /**
     * Songs matched by the latest search. Each search builds a new list, and the search and record
     * menu items reset it so an older search is not reused.
     */
    ArrayList<SongInfo> _searchResults = new ArrayList<>();
    /**
     * Cleared by the text-to-speech init callback when no engine is installed. onCreateOptionsMenu
     * reads it to hide the record item.
     */
    boolean isttsAvail = true;
    private CountDownTimer mNoSpeechCountDown;
    boolean speak_begin = false;
    /**
     * Prefix of the spoken reply when a voice search matches nothing.
     */
    String no_song_found = "No Song Found";
    AlertDialogNegative alertDialogNegative = new AlertDialogNegative();
    private SongInfo songInfoClicked;
    /**
     * Position to scroll to after the next setRecyclerView, set by onValueChanged. A value of -1
     * means no scroll.
     */
    int postFromEvent = -1;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, starts the first song load, sets up the album-art cache and wires the
        // search bar, pull-to-refresh and the speech helpers.
        View view = inflater.inflate(R.layout.fragment_songs, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        edSearch = view.findViewById(R.id.edSearch);
        layoutSearch = view.findViewById(R.id.layoutSearch);
        closeSearch = view.findViewById(R.id.closeSearch);
        swiperefresh = view.findViewById(R.id.swiperefresh);

        // The bottom margin leaves room for the player bar only when a last-played song is stored:
        // 80 dp if there is one, 0 otherwise.
        final SongInfo _song = PreferenceManagerUtil.getLastPlayedSong(getActivity());
        order = PreferenceManagerUtil.getOrder(getActivity());
        if (_song != null) {
            setBottomMarginTo80();
        } else {
            setBottomMarginTo0();
        }
        // Either starts the background load now or first asks for storage permission. A grant
        // leads back here through onRequestPermissionsResult.
        checkUserPermission();

        // get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;
        // Example: with a 256 MB heap limit, maxMemory is 262144 KB and the cache holds 65536 KB.
        // A 500x500 ARGB_8888 bitmap is 1,000,000 bytes, so it counts as 976 KB.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        implementRecyclerViewClickListeners();

        closeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button works in two steps. The first tap clears the text, which
                // through the TextWatcher reloads the full list. A tap on an already empty field
                // hides the bar and the keyboard.
                if (edSearch.getText().toString().isEmpty()) {
                    layoutSearch.setVisibility(View.GONE);
                    hideKeyboard();
                } else {
                    edSearch.setText("");
                }

            }
        });

        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change to the text runs a search over _allsongs. Emptying the field
                // reloads and rebinds the full list.
                searchSongs(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The refresh spinner stops at once, while the progress dialog stays up
                        // until setRecyclerView dismisses it after the background load.
                        MyUtils.showProgress(getActivity());
                        _allsongs = new ArrayList<>();
                        new loadsongs(SongsFragment.this).execute();
                        stopRefreshing();
                    }
                }
        );

        // Both speech helpers are created with each view. The text-to-speech engine is released
        // again in onDestroyView.
        initializeTextToSpeech();
        initializeSpeechRecognizer();
        return view;
    }

    private void stopRefreshing() {
        swiperefresh.setRefreshing(false);
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        assert imm != null;
        imm.hideSoftInputFromWindow(edSearch.getWindowToken(), 0);
    }

    void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        assert imm != null;
        imm.showSoftInput(edSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The recognizer is created only when the platform reports recognition as available; otherwise
     * speechRecog stays null. Of its callbacks, only onResults acts.
     */
    private void initializeSpeechRecognizer() {
        if (SpeechRecognizer.isRecognitionAvailable(getActivity())) {
            speechRecog = SpeechRecognizer.createSpeechRecognizer(getActivity());
            speechRecog.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {

                }

                @Override
                public void onBeginningOfSpeech() {

                }

                @Override
                public void onRmsChanged(float rmsdB) {

                }

                @Override
                public void onBufferReceived(byte[] buffer) {

                }

                @Override
                public void onEndOfSpeech() {

                }

                @Override
                public void onError(int error) {

                }

                @Override
                public void onResults(Bundle results) {
                    // The music stream is unmuted, and the top-ranked candidate at index 0 is
                    // handled the same way as a result from the recognizer activity.
                    unmuteStream();
                    speak_begin = true;
                    mNoSpeechCountDown.cancel();
                    List<String> result_arr = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    processResult(result_arr.get(0));
                }

                @Override
                public void onPartialResults(Bundle partialResults) {

                }

                @Override
                public void onEvent(int eventType, Bundle params) {

                }
            });
        }
    }

    /**
     * Dispatches on substrings of the lowercased text, tested in this order: "what", "earth",
     * "play", "search", and anything else. Only the first matching branch runs, so "play the
     * search song" takes the play branch. Example: "what time is it" speaks the current time, and
     * "play shape of you" searches "shape of you" after 2 s and then plays the match.
     */
    private void processResult(String result_message) {
        final String finalResult_message = result_message.toLowerCase();
        Log.d("message", "" + finalResult_message);

        // Inside this branch both "your name" and "time" can match. Because speak uses
        // QUEUE_FLUSH, the second reply then cuts off the first.
        if (finalResult_message.indexOf("what") != -1) {
            if (finalResult_message.indexOf("your name") != -1) {
                speak("My Name is Mr.Android. Nice to meet you!");
            }
            if (finalResult_message.indexOf("time") != -1) {
                String time_now = DateUtils.formatDateTime(getActivity(), new Date().getTime(), DateUtils.FORMAT_SHOW_TIME);
                speak("The time is now: " + time_now);
            }
        } else if (finalResult_message.indexOf("earth") != -1) {
            speak("Don't be silly, The earth is a sphere. As are all other planets and celestial bodies");
        } else if (finalResult_message.indexOf("play") != -1) {
            // replace removes every occurrence, not just the first. The word "song(s)" is trimmed
            // away after it, so no edge space is left: "play all songs" becomes " all songs", then
            // "all".
            String afterplay = finalResult_message.toLowerCase().trim().replace("play", "");
            String aftersong;
            // "songs" is tested before "song" so no stray letter is left. "play songs by x"
            // becomes " songs by x" and then "by x". Removing "song" first would give "s by x".
            if (afterplay.contains("songs")) {
                aftersong = afterplay.toLowerCase().replace("songs", "").trim();
            } else {
                aftersong = afterplay.toLowerCase().replace("song", "").trim();
            }
            // A remainder containing "all" starts playback from the first entry of the last search
            // results. If there are none, it starts from the first entry of _songs, and in that
            // case nothing is spoken.
            if (aftersong.contains("all")) {
                if (_searchResults.size() > 0) {
                    speak("Playing all songs");
                    // playsongs waits 3000 ms before handing the song to HomeActivity, so the
                    // spoken reply starts first.
                    playsongs(_searchResults.get(0));
                } else if (_songs.size() > 0) {
                    playsongs(_songs.get(0));
                }
            } else {
                // Any other remainder becomes a search that is typed into the search field after
                // 2000 ms.
                speak("Searching songs for " + aftersong);
                final String finalAftersong = aftersong;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // setText runs the TextWatcher synchronously, and searchSongs rebuilds
                        // _searchResults. That list must therefore be read only after this line. The
                        // 2000 ms delay lets the spoken "Searching songs for ..." start first.
                        edSearch.setText(finalAftersong);
                        if (_searchResults.size() > 0) {
                            if (_searchResults.size() == 1) {
                                final SongInfo obj = _searchResults.get(0);
                                speak("Playing " + obj.getSongname());
                                playsongs(obj);
                            } else {
                                // With several matches the first result is played; for example, 3
                                // matches speaks "Found 3 song , Playing all songs".
                                String message = "Found " + _searchResults.size() + " song , Playing all songs";
                                speak(message);
                                playsongs(_searchResults.get(0));
                            }
                        } else {
                            speak(no_song_found + "For " + finalResult_message);
                        }
                    }
                }, 2000);
            }
        } else if (finalResult_message.indexOf("search") != -1) {
            // Strips "search" and then "song(s)" the same way as the play branch. The matches are
            // only announced here, not played.
            String aftersearch;
            if (finalResult_message.contains("search")) {
                aftersearch = finalResult_message.toLowerCase().trim().replace("search", "");
            } else {
                aftersearch = finalResult_message;
            }
            String aftersong;
            if (aftersearch.contains("songs")) {
                aftersong = aftersearch.toLowerCase().replace("songs", "").trim();
            } else {
                aftersong = aftersearch.toLowerCase().replace("song", "").trim();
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
                            final SongInfo obj = _searchResults.get(0);
                            speak("Found " + obj.getSongname());
                        } else {
                            String message = "Found " + _searchResults.size() + " song ";
                            speak(message);
                        }
                    } else {
                        speak(no_song_found + "For " + finalResult_message);
                    }
                }
            }, 2000);
        } else {
            // For any other utterance, the whole text minus "song(s)" is searched. One match or
            // several are announced with "Found" and played, as in the play branch.
            String aftersearch;
            if (finalResult_message.contains("search")) {
                aftersearch = finalResult_message.toLowerCase().trim().replace("search", "");
            } else {
                aftersearch = finalResult_message;
            }
            String aftersong;
            if (aftersearch.contains("songs")) {
                aftersong = aftersearch.toLowerCase().replace("songs", "").trim();
            } else {
                aftersong = aftersearch.toLowerCase().replace("song", "").trim();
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
                            final SongInfo obj = _searchResults.get(0);
                            speak("Found " + obj.getSongname());
                            playsongs(obj);
                        } else {
                            String message = "Found " + _searchResults.size() + " song , Playing all songs";
                            speak(message);
                            playsongs(_searchResults.get(0));
                        }
                    } else {
                        speak(no_song_found + "For " + finalResult_message);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Plays a song after a 3000 ms delay on myHandler, which leaves time for the spoken reply that
     * usually comes just before.
     */
    private void playsongs(final SongInfo obj) {
        final Runnable r = new Runnable() {
            public void run() {
                // The screen may have been left during the wait; the song is then not played.
                if (getActivity() == null) return;
                ((HomeActivity) getActivity()).NewSongSelected(obj, getActivity());
                // Playback shows the player bar, so the list is lifted by 80 dp to stay visible
                // above it.
                setBottomMarginTo80();
            }
        };
        myHandler.postDelayed(r, 3000);
    }

    private void initializeTextToSpeech() {
        // Engine setup is asynchronous, and onInit runs some time later. For that reason both
        // isttsAvail and recorditem are consulted, whichever of menu creation or init comes first.
        tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The init status is not checked; only the engine count decides. The record item
                // is hidden here if the menu already exists, and by onCreateOptionsMenu otherwise.
                if (tts.getEngines().size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.tts_no_engines), Toast.LENGTH_LONG).show();
                    isttsAvail = false;
                    if (recorditem != null) recorditem.setVisible(false);
                } else {
                    // US English is set only when at least one engine exists.
                    tts.setLanguage(Locale.US);
                }
            }
        });
    }

    /**
     * On API 21 and above the overload with a Bundle and an utterance id is used, and older
     * devices get the three-argument form. QUEUE_FLUSH drops anything still being spoken.
     */
    private void speak(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * With RECORD_AUDIO granted, opens the system speech activity using the free-form model, an
     * "en-IN" language preference and at most 2 results. The reply returns to onActivityResult
     * with request code 10. Without the permission it only requests it and starts nothing.
     */
    void startRecordVoice() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.RECORD_AUDIO)) {
                // The request goes through the activity, so its result is delivered there, not to
                // this fragment's onRequestPermissionsResult.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            } else {
                // After one denial no explanation is shown; the permission is requested again.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            }
        } else {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-IN");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
            // A null resolveActivity means no installed app handles speech input. A toast is shown
            // instead, because startActivityForResult would throw ActivityNotFoundException.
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
        // Request code 10 matches startActivityForResult in startRecordVoice. A cancelled
        // recognition or missing data is ignored, and only the best of the returned candidates is
        // processed.
        if (requestCode == 10) {
            Log.d("onActivity", "called ");
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                processResult(result.get(0));
            }
        }
    }

    private void unmuteStream() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    private void muteStream() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    /**
     * Case-insensitive substring match against each trimmed title in _allsongs, keeping _allsongs
     * order. For example, "love" matches both "Lovely Day" and "Glove". The results are shown
     * through a new SongAdapter, and _songs is pointed at them so the up-next and index lookups
     * work on the filtered list.
     */
    private void searchSongs(String text) {
        Log.d("loadSongs", "loadSongscalled");
        _searchResults = new ArrayList<>();
        // An empty query runs loadSongs on the calling thread, which is the main thread from the
        // TextWatcher. It then rebinds songAdapter, restoring the full list.
        if (text.equalsIgnoreCase("")) {
            loadSongs();
            setRecyclerView();
        } else {
            for (int i = 0; i < _allsongs.size(); i++) {
                SongInfo song = _allsongs.get(i);
                if (song.getSongname().trim().toLowerCase().contains(text.toLowerCase())) {
                    _searchResults.add(song);
                }
            }
            // After these two lines _songs and _searchResults are the same list object.
            _songs = new ArrayList<>();
            _songs = _searchResults;
            // The tab's own kind of adapter, so long-press selection works on the results shown.
            final SongAdapter searchAdapter = new SongAdapter(getActivity(), _searchResults, this);
            recyclerView.setAdapter(searchAdapter);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
            recyclerView.setLayoutManager(layoutManager);
            LayoutAnimationController animationController =
                    AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.layout_anim_fall_down);
            recyclerView.setLayoutAnimation(animationController);
            Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
            recyclerView.scheduleLayoutAnimation();

            // A tap on a search result waits 100 ms, ends any selection mode, applies the shuffle
            // setting over the results, then plays the song and lifts the list above the player
            // bar.
            searchAdapter.setOnItemClickListener(new SearchAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Button view, View v, final SongInfo obj, final int position) {
                    final Runnable r = new Runnable() {
                        public void run() {
                            if (mActionMode != null) {
                                mActionMode.finish();
                                mActionMode = null;
                                searchAdapter.removeSelection();
                                new SongsFragment().setNullToActionMode();
                            }
                            // With shuffle on, _searchResults itself is shuffled in place and
                            // becomes HomeActivity's shuffle list.
                            applyShuffle(_searchResults);
                            ((HomeActivity) getActivity()).NewSongSelected(obj, getActivity());
                            setBottomMarginTo80();
                        }
                    };

                    myHandler.postDelayed(r, 100);
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        recorditem = menu.findItem(R.id.action_record);
        // Covers the case where the engine check already failed. If it fails later, the init
        // callback hides the item through recorditem instead.
        if (!isttsAvail) {
            recorditem.setVisible(false);
        }
        // The menu titles use the font chosen in preferences, matching the rest of the app's text.
        String font = PreferenceManagerUtil.getFontFamily(getActivity());
        settypefaceFont(font, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Maps the stored font name to an asset file under fonts/. "vtks" and any name not listed
     * leave the typeface null, and that null is still passed to applyFont. The typeface is then
     * applied to every top-level item and to every item of its submenu.
     */
    private void settypefaceFont(String font, Menu menu) {
        Typeface currentTypeface = null;
        switch (font) {
            case "vtks":
                break;
            case "charlotte":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/charlotte.ttf");
                break;
            case "Requiem":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Requiem.ttf");
                break;
            case "AbhayaLibre-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AbhayaLibre-Regular.ttf");
                break;
            case "Allura-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allura-Regular.ttf");
                break;
            case "AlmendraSC-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AlmendraSC-Regular.ttf");
                break;
            case "AnticDidone-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AnticDidone-Regular.ttf");
                break;
            case "Arapey-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Arapey-Regular.ttf");
                break;
            case "Cardo-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Cardo-Regular.ttf");
                break;
            case "Cookie-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Cookie-Regular.ttf");
                break;
            case "Crimson-Roman":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Crimson-Roman.ttf");
                break;
            case "DeliusSwashCaps-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DeliusSwashCaps-Regular.ttf");
                break;
            case "EBGaramond12-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EBGaramond12-Regular.ttf");
                break;
            case "Fanwood_Text":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Fanwood_Text.otf");
                break;
            case "Gabriela-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gabriela-Regular.ttf");
                break;
            case "GlassAntiqua-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GlassAntiqua-Regular.ttf");
                break;
            case "GreatVibes-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GreatVibes-Regular.ttf");
                break;
            case "Italiana-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Italiana-Regular.ttf");
                break;
            case "JimNightshade-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/JimNightshade-Regular.ttf");
                break;
            case "JustMeAgainDownHere":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/JustMeAgainDownHere.ttf");
                break;
            case "Kalam-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kalam-Regular.ttf");
                break;
            case "Kameron-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kameron-Regular.ttf");
                break;
            case "LobsterTwo-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LobsterTwo-Regular.ttf");
                break;
            case "PlayfairDisplay-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/PlayfairDisplay-Regular.ttf");
                break;
            case "Sevillana-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Sevillana-Regular.ttf");
                break;
            case "Quintessential-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Quintessential-Regular.ttf");
                break;
            case "Sofia-Regular":
                currentTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Sofia-Regular.ttf");
                break;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    applyFont(subMenu.getItem(j), currentTypeface);
                }
            }
            applyFont(mi, currentTypeface);
        }
    }

    private void applyFont(MenuItem item, Typeface customfont) {
        // The span covers the whole title, from 0 to its length, and the plain text of the title
        // is kept.
        SpannableString mNewTitle = new SpannableString(item.getTitle());
        mNewTitle.setSpan(new CustomTypeFace("", customfont), 0,
                mNewTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(mNewTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Search opens the bar with the keyboard. Record opens the bar with the keyboard hidden
        // and starts voice input. The two sort items reload synchronously in the chosen order,
        // rebind and persist the order. All items except record also collapse HomeActivity's
        // bottom sheet.
        switch (item.getItemId()) {
            case R.id.action_search: {
                edSearch.setEnabled(true);
                edSearch.requestFocus();
                layoutSearch.setVisibility(View.VISIBLE);
                showKeyboard();
                // A fresh results list means a later "play all" cannot pick up songs from an
                // earlier search.
                _searchResults = new ArrayList<>();
                HomeActivity.behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;
            }
            case R.id.action_record: {
                _searchResults = new ArrayList<>();
                edSearch.setEnabled(true);
                edSearch.requestFocus();
                layoutSearch.setVisibility(View.VISIBLE);
                hideKeyboard();
                startRecordVoice();
                return true;
            }
            case R.id.action_asc: {
                order = ascending;
                loadSongs();
                setRecyclerView();
                HomeActivity.behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                PreferenceManagerUtil.setOrder(getActivity(), ascending);
                return true;
            }
            case R.id.action_desc: {
                order = descending;
                loadSongs();
                setRecyclerView();
                HomeActivity.behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                PreferenceManagerUtil.setOrder(getActivity(), descending);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void implementRecyclerViewClickListeners() {

        // While a selection mode is open a tap toggles the tapped row. A long press always
        // toggles, which is how selection starts.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerClick_Listener() {
            @Override
            public void onClick(View view, final int position) {
                if (mActionMode != null)
                    onListItemSelect(position);
            }

            @Override
            public void onLongClick(View view, int position) {
                onListItemSelect(position);
            }
        }));

    }

    /**
     * The action mode follows the selection count. It opens on the first selected row and closes
     * when the count returns to 0. While open, its title shows the count, for example "3
     * selected".
     */
    private void onListItemSelect(int position) {
        // The selection is made in the adapter shown, which holds the search results while a
        // search is shown.
        SongAdapter shown = (SongAdapter) recyclerView.getAdapter();
        shown.toggleSelection(position);//Toggle the selection

        boolean hasCheckedItems = shown.getSelectedCount() > 0;//Check if any items are already selected or not


        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = ((AppCompatActivity) getActivity())
                    .startSupportActionMode(new Toolbar_ActionMode_Callback(getActivity(), null, shown, shown.getList(), false));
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
     * Only drops the reference; the action mode itself is not finished here.
     */
    public void setNullToActionMode() {
        Log.d("called", "setnullcalled");
        if (mActionMode != null)
            mActionMode = null;
    }

    /**
     * Redraws the main list only while the fragment is attached and songAdapter exists.
     */
    public void updateResults() {
        Log.d("updateResults", "updateResults");
        if (getActivity() != null) {
            if (songAdapter != null) {
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * songAdapter is redrawn on every call. When the fragment becomes visible and
     * HomeActivity.datachanged is set, the flag is cleared before the reload starts, so a repeated
     * call does not start a second load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (songAdapter != null)
            songAdapter.notifyDataSetChanged();
        if (isVisibleToUser) {
            Log.d("onresume", "called");
            if (HomeActivity.datachanged) {
                HomeActivity.datachanged = false;
                if (getActivity() != null) {
                    _allsongs = new ArrayList<>();
                    _songs = new ArrayList<>();
                    new loadsongs(SongsFragment.this).execute();
                }
            }
        }
    }

    /**
     * Re-runs the permission check, which reloads the songs when storage access is held.
     */
    public void reloadData() {
        checkUserPermission();
    }

    /**
     * applyDimension multiplies dp by the screen density. At density 2.0 the 80 dp margin becomes
     * 160 px, and at 3.0 it becomes 240 px.
     */
    void setBottomMarginTo80() {
        int dps = 80;
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) swiperefresh.getLayoutParams();
        mlp.setMargins(0, 0, 0, px);
        swiperefresh.setLayoutParams(mlp);
    }

    void setBottomMarginTo0() {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) swiperefresh.getLayoutParams();
        mlp.setMargins(0, 0, 0, 0);
        swiperefresh.setLayoutParams(mlp);
    }

    /**
     * On API 23 and above without READ_EXTERNAL_STORAGE, requests it through the fragment and
     * returns, and the grant comes back through onRequestPermissionsResult. Otherwise it sets the
     * loaded and folder-block preferences, shows the progress dialog and starts the background
     * load.
     */
    private void checkUserPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]
                                {android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_STORAGE);
                return;
            }
        }
        PreferenceManagerUtil.setIsSongsLoadeed(getActivity(), "true");
        PreferenceManagerUtil.setIsFolderBlock(getActivity(), "");

        // When permission is granted or user has already granted
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyUtils.showProgress(getActivity());
            }
        });

        _allsongs = new ArrayList<>();
        new loadsongs(this).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == REQUEST_STORAGE) {
            // A denial or a cancelled request (empty grantResults) does nothing, so the list stays
            // empty until reloadData or a new permission check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkUserPermission();
            }
        }
    }


    /**
     * Must run on the main thread after loadSongs has built songAdapter. It rebinds the list with
     * the fall-down animation, dismisses the progress dialog 1000 ms later and applies a pending
     * scroll once.
     */
    void setRecyclerView() {

        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyUtils.pDialog.dismiss();
            }
        }, 1000);

        recyclerView.setAdapter(songAdapter);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        LayoutAnimationController animationController =
                AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.layout_anim_fall_down);
        recyclerView.setLayoutAnimation(animationController);
        Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();

        // Example: an edit at position 12 scrolls to row 12, and the reset to -1 keeps later
        // reloads from jumping there again.
        if (postFromEvent > -1) {
            recyclerView.scrollToPosition(postFromEvent);
            postFromEvent = -1;
        }
    }

    /**
     * Replays the fall-down animation over the current adapter without replacing it.
     */
    void updateRecyclerview() {
        LayoutAnimationController animationController =
                AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.layout_anim_fall_down);
        recyclerView.setLayoutAnimation(animationController);
        Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * The media-store query runs in doInBackground, and the adapter is bound in onPostExecute,
     * which AsyncTask runs on the main thread.
     */
    class loadsongs extends android.os.AsyncTask<Void, Void, Void> {


        final SongsFragment songsFragment;

        loadsongs(SongsFragment songsFragment) {
            this.songsFragment = songsFragment;
        }

        @Override
        protected Void doInBackground(Void... params) {


            // loadSongs posts its own main-thread work, for the up-next label, through
            // runOnUiThread.
            loadSongs();
            return null;

        }


        @Override
        protected void onPostExecute(Void result) {


            refreshRecyclerView();
        }

        protected void refreshRecyclerView() {

            setRecyclerView();


        }
    }


    /**
     * Builds the selection from MyApplication's base query with only its first " AND " removed,
     * followed by getSongQuery and, when given, " AND " plus the extra selection. A null context
     * returns null, which loadSongs treats as no songs. All columns are requested.
     */
    private static Cursor getcursor(final Context _context, final String selection,
                                    final String[] selectionArgs, final String sortOrder) {
        if (_context == null)
            return null;
        MyApplication myApplication = (MyApplication) _context.getApplicationContext();
        myApplication.refreshSongQuery();
        String baseQuery = MyApplication.baseSongQuery.replaceFirst(
                " AND ", "")
                + MyApplication.getSongQuery;
        String query = baseQuery;
        if (!TextUtils.isEmpty(selection)) {
            query = baseQuery + " AND " + selection;
        }
        return _context.getContentResolver()
                .query(
                        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        query,
                        selectionArgs, sortOrder);
    }

    /**
     * Reads each row's title, id, artist, album, path, album id and, when the column exists,
     * modification date into a SongInfo, keeping only songs whose file exists. It runs on its
     * caller's thread: in the background from loadsongs, but on the main thread from searchSongs
     * and the sort items.
     */
    private void loadSongs() {


        // _songs can be the same object as _currentList, because the task posted below assigns it.
        // _songs may also have been pointed elsewhere (a reload, a search, a tap), so _currentList
        // is emptied itself before it is refilled with addAll.
        _songs.clear();
        _songs = new ArrayList<>();
        _allsongs = new ArrayList<>();

        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null order leaves the sort to the provider's default.
        Cursor cursor = getcursor(getActivity(), null, null, order);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String songname = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.TITLE));
                    long songid = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));

                    String ordername = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.TITLE));

                    String artistname = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String albumname = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String songurl = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DATA));
                    long albumid = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    int dateadded = 0;
                    // getColumnIndex returns -1 for an absent column, and then the date stays 0.
                    // The value stored as the date added is the modification time.
                    if (cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED) != -1)
                        dateadded = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                    Uri sArtworkUri = Uri
                            .parse("content://media/external/audio/albumart");
                    final Uri uri_album = ContentUris.withAppendedId(
                            sArtworkUri, albumid);


                    SongInfo song = new SongInfo();
                    song.setSongUrl(songurl);
                    song.setSongname(songname);
                    song.setArtistname(artistname);
                    song.setDateAdded(dateadded);
                    song.setAlbum_id(albumid);
                    song.setAlbumname(albumname);
                    song.setSong_id(songid);

                    // Rows whose path no longer exists on disk are skipped, so a deleted file that
                    // is still indexed is not listed.
                    File file = new File(song.getSongUrl());
                    if (file.exists()) {
                        _songs.add(song);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // After the loop, _allsongs and _currentList each hold all the songs in _songs, and
            // songAdapter is built over _currentList.
            _allsongs.addAll(_songs);
            _currentList.clear();
            _currentList.addAll(_songs);
            songAdapter = new SongAdapter(getActivity(), _currentList, this);
            // The 0 ms postDelayed queues the reassignment of _songs and the up-next update behind
            // messages already waiting on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _songs = _currentList;
                            set_upnext_text();
                        }
                    }, 0);
                }
            });

            // A row tap acts only when a button view is passed. It waits 100 ms, ends any
            // selection mode, applies the shuffle setting over the adapter's list, plays the song
            // and lifts the list above the player bar.
            songAdapter.setOnItemClickListener(new SongAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Button view, View v, final SongInfo obj, final int position) {
                    songInfoClicked = obj;
                    if (view != null) {
                        final Runnable r = new Runnable() {
                            public void run() {
                                if (mActionMode != null) {
                                    mActionMode.finish();
                                    mActionMode = null;
                                }
                                applyShuffle(songAdapter.getList());
                                ((HomeActivity) getActivity()).NewSongSelected(obj, getActivity());
                                setBottomMarginTo80();
                            }
                        };

                        myHandler.postDelayed(r, 100);


                    }
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("eventstats", "myorderstopunRegister");
        // Registration is tied to onStart and onStop, so the subscriber methods receive events
        // only while the fragment is started, and always on the main thread.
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
     * Shows the entry after the last-played song in the active list, which is the shuffle list
     * when the preference is "true" and _songs otherwise, and wraps to the first entry at the end.
     * With 5 songs and the last at index 4, 4 + 1 >= 5 selects entry 0. With no stored song
     * currentIndex stays 1, so entry 2 is shown.
     */
    public void set_upnext_text() {
        setIndex();
        int currentIndex = 1;
        final SongInfo _song = PreferenceManagerUtil.getLastPlayedSong(getActivity());
        if (_song != null) {
            try {
                currentIndex = getIndexByname(_song.getSongUrl());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The shuffle preference is stored as a string and only the exact value "true" counts as
        // on.
        if (!PreferenceManagerUtil.getIsShuffle(getActivity()).equals("true")) {
            if (currentIndex + 1 >= _songs.size()) {
                if (_songs.size() > 0) {
                    HomeActivity.tvnext_songName.setText(_songs.get(0).getSongname());
                }
            } else {
                HomeActivity.tvnext_songName.setText(_songs.get(currentIndex + 1).getSongname());
            }
        } else {
            if (currentIndex + 1 >= HomeActivity._shufflesongs.size()) {
                if (HomeActivity._shufflesongs.size() > 0) {
                    HomeActivity.tvnext_songName.setText(HomeActivity._shufflesongs.get(0).getSongname());
                }
            } else {
                HomeActivity.tvnext_songName.setText(HomeActivity._shufflesongs.get(currentIndex + 1).getSongname());
            }
        }
    }

    /**
     * Stores the last-played song's position in HomeActivity.newIndex, which is -1 when it is not
     * found. Nothing is changed when no song is stored.
     */
    private void setIndex() {
        final SongInfo _song = PreferenceManagerUtil.getLastPlayedSong(getActivity());
        if (_song != null) {
            try {
                HomeActivity.newIndex = getIndexByname(_song.getSongUrl());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This compares song URLs (file paths). It returns the index in
     * the shuffle list when the shuffle preference is "true", otherwise in _songs, and -1 when
     * there is no match.
     */
    public int getIndexByname(String songUrl) {
        if (PreferenceManagerUtil.getIsShuffle(getActivity()).equals("true")) {
            for (SongInfo li : HomeActivity._shufflesongs) {
                if (li.getSongUrl().equals(songUrl)) {
                    return HomeActivity._shufflesongs.indexOf(li);
                }
            }
        } else {
            for (SongInfo li : _songs) {
                if (li.getSongUrl().equals(songUrl)) {
                    return _songs.indexOf(li);
                }
            }
        }
        return -1;
    }

    /**
     * An existing key is never overwritten. Eviction follows least-recent use once the kilobyte
     * limit is reached.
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
     * Opens the album-art entry for the album id and decodes it at full size. Any failure, such as
     * an album without art, returns null without logging.
     */
    public Bitmap getAlbumart(Long album_id) {
        Bitmap bm = null;
        try {
            final Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

            ParcelFileDescriptor pfd = getActivity().getContentResolver()
                    .openFileDescriptor(uri, "r");

            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                bm = BitmapFactory.decodeFileDescriptor(fd);
                pfd.close();
            }
        } catch (Exception e) {
        }
        return bm;
    }

    /**
     * Reads the picture embedded in the audio file at path. release runs in finally, so the
     * retriever is freed even when setDataSource throws. Returns null when there is no picture or
     * on any exception.
     */
    public Bitmap coverpicture(String path) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            byte[] albumArtBytes;
            try {
                mmr.setDataSource(path);
                albumArtBytes = mmr.getEmbeddedPicture();
            } finally {
                mmr.release();
            }
            Bitmap songImage = null;
            if (albumArtBytes != null) {
                songImage = BitmapFactory.decodeStream(new ByteArrayInputStream(albumArtBytes));
            }

            return songImage;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void delay() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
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
     * Removes any fragment already shown under the tag "dialog", then shows EditTagFragment with
     * "from" set to "songs", the song and its position. DialogFragment.show commits the
     * transaction and adds it to the back stack.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditTagSelected(EditTagSelectionEvent event) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        EditTagFragment editTagFragment = new EditTagFragment();
        Bundle bundle = new Bundle();
        bundle.putString("from", "songs");
        bundle.putSerializable("song", event.song);
        bundle.putInt("pos", event.position);
        editTagFragment.setArguments(bundle);
        editTagFragment.show(ft, "dialog");
    }

    /**
     * execute only queues the task, and onPostExecute runs on this main thread later.
     * postFromEvent is therefore set before setRecyclerView reads it, and the list scrolls to the
     * edited row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onValueChanged(SongsValueEvent event) {
        new loadsongs(this).execute();
        postFromEvent = event.position;
    }

    /**
     * With shuffle on, the passed list object itself becomes HomeActivity._shufflesongs and is
     * shuffled in place, so the caller's list order changes too. In both cases _songs is pointed
     * back at _allsongs.
     */
    public void applyShuffle(ArrayList<SongInfo> songs) {
        if (PreferenceManagerUtil.getIsShuffle(getActivity()).equals("true")) {
            HomeActivity._shufflesongs = songs;
            _songs = _allsongs;
            Collections.shuffle(HomeActivity._shufflesongs);
        } else {
            _songs = _allsongs;
        }
    }

}

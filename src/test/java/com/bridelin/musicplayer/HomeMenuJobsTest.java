/*
 * Robolectric tests that drive HomeActivity's toolbar menu: they pick a theme or a font from its
 * dialogs, and they feed spoken words back to the record item to start playback on the Songs and
 * Recently added tabs. setUp registers Host's media store, clears the static player and song lists
 * that HomeActivity and SongsFragment share, and scans two songs in. Most tests then go from the
 * splash to home through Host.launch. The say helper must run after launch, because it registers a
 * recogniser with that activity's package manager and answers the intent its record item starts.
 * Host.idle moves the main looper's clock forward so that delayed posts in the app run before the
 * asserts.
 */
package com.bridelin.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.activity.SplashActivity;
import com.bridelin.musicplayer.common.CustomTypeFace;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.fragments.RecentlyAddedSongsFragment;
import com.bridelin.musicplayer.fragments.SongsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The options menu's theme and font choice, and the voice command of the Songs and Recently added tabs. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuJobsTest {

    /**
     * Absolute path of the "Calm Dusk" file. The voice tests compare it with the player's data
     * source, and the empty-library test lists its parent folder.
     */
    private String dusk;

    @Before
    public void setUp() {
        // Must come before addSong, which inserts into the provider registered here. Because
        // AsyncTasks run inline, lists load during the calls that start them.
        Host.install();
        // These statics live outside any activity and are cleared so each test starts with no
        // player and empty lists. _songs is set to the same list object as _currentList.
        HomeActivity.mediaPlayer = null;
        SongsFragment._currentList = new ArrayList<>();
        SongsFragment._songs = SongsFragment._currentList;
        SongsFragment._allsongs = null;
        // Both songs go in the same "Music" folder, so deleting that folder's files removes every
        // song of the test.
        Host.addSong("Music", "Alpha Dawn", "Ana Reyes", "First Songs", 1, 100);
        dusk = Host.addSong("Music", "Calm Dusk", "Ben Cole", "Second Songs", 2, 200);
    }

    @Test
    public void aChosenThemeIsStoredAndTheNextLaunchUsesIt() {
        HomeActivity home = Host.launch();
        // Before any choice, the activity's theme resolves colorPrimary to the purple primary
        // color.
        assertEquals(color(R.color.color_purple_primary), colorPrimary(home));

        // Opens the theme dialog. Its list offers 10 names, and position 3 is "Green".
        menu(home).performIdentifierAction(R.id.action_theme, 0);
        ListView names = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(10, names.getCount());
        assertEquals("Green", names.getItemAtPosition(3));
        // Clicks the item view at position 3 as a tap would. The idle lets any handling the click
        // posts run before the stored preference is read.
        names.performItemClick(names.getAdapter().getView(3, null, names), 3, 3);
        Host.idle(100);
        assertEquals("Green", PreferenceManagerUtil.getThemeStyle(Host.app()));

        // A fresh splash-to-home launch reads the stored style, so both the splash and the new
        // home must resolve green as colorPrimary.
        SplashActivity splash = Host.startSplash().get();
        HomeActivity next = Host.startHome(splash).get();
        assertEquals(color(R.color.green_primary), colorPrimary(splash));
        assertEquals(color(R.color.green_primary), colorPrimary(next));
    }

    @Test
    public void aChosenFontDrawsTheSongsMenu() {
        HomeActivity home = Host.launch();

        menu(home).performIdentifierAction(R.id.action_font, 0);
        // The font dialog's list is a RecyclerView. find locates it by searching the dialog's
        // decor view depth-first.
        RecyclerView fonts = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        assertEquals(27, fonts.getAdapter().getItemCount());
        // Row 1 is bound through the adapter as the list would bind it. Clicking it stores
        // "charlotte" as the font family, as asserted below.
        Host.row(fonts, 1).performClick();
        Host.idle(100);

        assertEquals("charlotte", PreferenceManagerUtil.getFontFamily(Host.app()));
        // The font dialog closes once a font is chosen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        CharSequence title = menu(home).findItem(R.id.action_search).getTitle();
        // The search item's title carries a CustomTypeFace span. Applying it to a new TextPaint
        // shows which typeface it sets, and the shadow of that typeface keeps the asset path it
        // was loaded from.
        CustomTypeFace[] spans = ((Spanned) title).getSpans(0, title.length(), CustomTypeFace.class);
        TextPaint paint = new TextPaint();
        spans[0].updateDrawState(paint);
        assertEquals("fonts/charlotte.ttf", shadowOf(paint.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void saidPlayTitlePlaysThatSong() {
        HomeActivity home = Host.launch();
        say(home, "play calm dusk");
        // 5200 ms lets the delayed steps of the voice command run before the player is checked.
        Host.idle(5200);

        assertEquals(DataSource.toDataSource(dusk), shadowOf(HomeActivity.mediaPlayer).getDataSource());
        assertTrue(HomeActivity.mediaPlayer.isPlaying());
        assertEquals("Calm Dusk", HomeActivity.tvTitle.getText().toString());
    }

    @Test
    public void withNoSpeechEngineTheRecordItemIsHidden() throws Exception {
        HomeActivity home = Host.launch();
        // Until a speech engine reports in, the record item is shown.
        assertTrue(menu(home).findItem(R.id.action_record).isVisible());

        // The host's part: the speech service answers the engine's start.
        TextToSpeech tts = (TextToSpeech) field(Host.fragment(home, SongsFragment.class), "tts");
        // The test environment has no text-to-speech engines, so a SUCCESS init makes the Songs
        // fragment show the tts_no_engines toast and hide the record item.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(home.getString(R.string.tts_no_engines), ShadowToast.getTextOfLatestToast());
        assertFalse(menu(home).findItem(R.id.action_record).isVisible());

        // Tab 1, Recently added, has its own TextToSpeech. Its init must also leave the record
        // item hidden.
        HomeActivity.viewPager.setCurrentItem(1);
        Host.idle(100);
        TextToSpeech recentTts = (TextToSpeech) field(Host.fragment(home, RecentlyAddedSongsFragment.class), "tts");
        shadowOf(recentTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertFalse(menu(home).findItem(R.id.action_record).isVisible());
    }

    /** The speech recogniser the record item asks for hears words; its answer comes back to the app. */
    private static void say(HomeActivity home, String words) {
        // With RECORD_AUDIO granted, the record item goes straight to the recogniser instead of
        // asking for the permission.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.example.speech";
        recogniser.activityInfo.name = "com.example.speech.Recognise";
        // Registers an activity for ACTION_RECOGNIZE_SPEECH, so the package manager finds a
        // recogniser for that intent.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        menu(home).performIdentifierAction(R.id.action_record, 0);
        // The last activity the record item started for a result must be the speech recogniser.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(words)));
        // receiveResult hands RESULT_OK and the words to the activity's result handling with the
        // request code it started with. EXTRA_RESULTS holds a list with the one phrase.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, heard);
    }

    private static void recentlyAddedTab() {
        HomeActivity.viewPager.setCurrentItem(1);
        // 500 ms lets the Recently added page be created and set up before anything is said to it.
        Host.idle(500);
    }

    @Test
    public void saidPlaySongAndATitleOnRecentlyAddedPlaysThatSong() {
        HomeActivity home = Host.launch();
        recentlyAddedTab();

        // On this tab the phrase "play song" followed by a title must play that title.
        say(home, "play song calm dusk");
        Host.idle(5200);

        assertEquals(DataSource.toDataSource(dusk), shadowOf(HomeActivity.mediaPlayer).getDataSource());
        assertEquals("Calm Dusk", HomeActivity.tvTitle.getText().toString());
    }

    @Test
    public void saidPlayAllSongsWithNoSongsPlaysNothing() {
        // Every song file is deleted before launch while the media store rows remain. Saying "play
        // all songs" on both tabs must then create no player.
        for (File song : new File(dusk).getParentFile().listFiles()) {
            song.delete();
        }
        HomeActivity home = Host.launch();

        say(home, "play all songs");
        Host.idle(5200);
        recentlyAddedTab();
        say(home, "play all songs");
        Host.idle(5200);

        assertNull(HomeActivity.mediaPlayer);
    }

    @Test
    public void recordAfterOneDenialAsksForTheMicrophoneAgain() {
        HomeActivity home = Host.launch();
        recentlyAddedTab();
        // Marks RECORD_AUDIO as denied once. It is not granted in this test, so the record item
        // must ask for it again.
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);

        menu(home).performIdentifierAction(R.id.action_record, 0);

        // getLastRequestedPermission holds the request the activity made; only RECORD_AUDIO may be
        // in it.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
    }

    @Test
    public void leavingRightAfterAVoicePlayCommandPlaysNothing() {
        Host.grantStorage();
        // Uses the controller directly instead of Host.launch, so the test can drive pause, stop
        // and destroy.
        ActivityController<HomeActivity> controller = Host.startHome(Host.startSplash().get());
        HomeActivity home = controller.get();
        recentlyAddedTab();

        say(home, "play all songs");
        // The activity is destroyed right after the command. The 3100 ms idle then runs any
        // delayed playback, which must leave mediaPlayer null.
        controller.pause().stop().destroy();
        Host.idle(3100);

        assertNull(HomeActivity.mediaPlayer);
    }

    @Test
    public void closingTheScreenShutsRecentlyAddedsSpeechEngineDown() throws Exception {
        Host.grantStorage();
        ActivityController<HomeActivity> controller = Host.startHome(Host.startSplash().get());
        recentlyAddedTab();
        // Reads the Recently added fragment's private tts before destroy, because the fragment may
        // be gone afterwards.
        TextToSpeech tts = (TextToSpeech) field(Host.fragment(controller.get(), RecentlyAddedSongsFragment.class), "tts");

        controller.pause().stop().destroy();

        assertTrue(shadowOf(tts).isShutdown());
    }

    /** The options menu as the action bar shows it. */
    private static Menu menu(HomeActivity home) {
        // Takes the menu from the toolbar, so performIdentifierAction dispatches as a tap on an
        // item would.
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    private static int colorPrimary(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, value.data holds the color itself rather than a reference
        // to a color resource.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    private static int color(int id) {
        // Resolves the color resource to the same int form colorPrimary returns, so the two
        // compare directly.
        return ContextCompat.getColor(Host.app(), id);
    }

    /**
     * Returns the view itself when it is of the type; otherwise the first match among its
     * children, in order and depth-first. Returns null when nothing matches. Views that are not
     * ViewGroups have no children, so the loop does not run for them.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses, and throws
        // NoSuchFieldException when the field is declared elsewhere.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

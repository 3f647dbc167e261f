/*
 * Robolectric tests of the launch from SplashActivity. With storage granted the app reaches
 * HomeActivity and its Songs tab; a denial shows a toast and the splash stays; a grant given at
 * the request goes on to home. They also check the version step the splash runs: a stored last
 * version below 1 clears the stored preferences, and an equal one keeps them. Host.startSplash
 * idles 3100 ms after setup, so the splash's delayed step has run before each assert.
 */
package com.bridelin.musicplayer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.activity.SplashActivity;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.fragments.SongsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launch, from SplashActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        Host.install();
        // One song is scanned, so the Songs tab should list exactly "Morning Light".
        Host.addSong("Music", "Morning Light", "Ana Reyes", "First Songs", 1, 100);
    }

    @Test
    public void grantedPermissionOpensHomeWithTheSongs() {
        HomeActivity home = Host.launch();

        // The home screen has 7 tabs, with "Songs" first.
        assertEquals(7, HomeActivity.tabLayout.getTabCount());
        assertEquals("Songs", HomeActivity.tabLayout.getTabAt(0).getText().toString());
        assertEquals(Arrays.asList("Morning Light"), Host.titles(Host.list(Host.fragment(home, SongsFragment.class))));
        assertFalse(home.isFinishing());
        // After a launch the stored last version is 1.
        assertEquals(1, PreferenceManagerUtil.getLastVersion(home));
    }

    @Test
    public void deniedPermissionShowsTheToastAndStays() {
        SplashActivity splash = Host.startSplash().get();
        // Storage is not granted here, so the splash asks for it. WRITE_EXTERNAL_STORAGE is the
        // first permission in that request.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        // Answers the request with two denials under its own request code, as the system would
        // after the user declines.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Host.idle(3100);

        assertEquals(splash.getString(R.string.please_accept_permission_for_go_ahead), ShadowToast.getTextOfLatestToast());
        assertFalse(startedHome(splash));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void grantedAtTheRequestGoesOnToHome() {
        SplashActivity splash = Host.startSplash().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idle(3100);

        assertTrue(startedHome(splash));
        assertTrue(splash.isFinishing());
    }

    private static boolean startedHome(SplashActivity splash) {
        // Drains the started intents until one targets HomeActivity. It returns true only when
        // that intent's action is "Splash", skips intents for other components, and returns false
        // when none targets home.
        for (Intent started = shadowOf(splash).getNextStartedActivity(); started != null;
             started = shadowOf(splash).getNextStartedActivity()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                return "Splash".equals(started.getAction());
            }
        }
        return false;
    }

    @Test
    public void upgradeClearsTheStoredPreferences() {
        // A stored last version of 0 is below 1, so the splash clears the preferences. Afterwards
        // the order reads null, the theme reads "", and the version is stored as 1.
        PreferenceManagerUtil.setLastVersion(Host.app(), 0);
        PreferenceManagerUtil.setOrder(Host.app(), "title DESC");
        PreferenceManagerUtil.setThemeStyle(Host.app(), "Green");

        Host.grantStorage();
        Host.startSplash();

        assertNull(PreferenceManagerUtil.getOrder(Host.app()));
        assertEquals("", PreferenceManagerUtil.getThemeStyle(Host.app()));
        assertEquals(1, PreferenceManagerUtil.getLastVersion(Host.app()));
    }

    @Test
    public void sameVersionKeepsThem() {
        // The stored version already equals 1, so nothing is cleared and the sort order survives
        // the launch.
        PreferenceManagerUtil.setLastVersion(Host.app(), 1);
        PreferenceManagerUtil.setOrder(Host.app(), "title DESC");

        Host.grantStorage();
        Host.startSplash();

        assertEquals("title DESC", PreferenceManagerUtil.getOrder(Host.app()));
    }
}

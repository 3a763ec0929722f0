/*
 * Robolectric test of PodcastPreferences that puts a play mode in the default shared preferences
 * before the activity opens. It then checks that the toolbar title and the mode list's summary
 * reflect that mode, changes the value and checks that both the summary and getDefaultPlayMode
 * follow it, and finally presses Up.
 */
package com.mivorio.dev476632.app488047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void showsStoredModeChangesItAndUpCloses() {
        // The value is committed before the activity is built, so the preference screen reads it
        // on creation; commit writes synchronously, so nothing else is needed before setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Idling the main looper runs any work posted during setup before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the entry label for the stored value "DOWNLOAD", not the raw value.
        assertEquals("Download first", mode.getSummary().toString());

        mode.setValue("STREAM");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stream", mode.getSummary().toString());
        // getDefaultPlayMode reads the changed preference back and maps "STREAM" to
        // PlayMode.STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // android.R.id.home is the toolbar's Up item; choosing it must finish the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}

/*
 * Tests the app's first start with no saved playlist. launch builds the screen from the package's
 * launch intent, takes it through setup, and then runs Services so the playlist load, expand and
 * save finish before any assertion. rows returns the container whose children are the list rows,
 * and SoundsTest uses it as well. A second test reads Glide's private decode format to check that
 * the manifest-declared configuration was applied.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Opens the screen from the launcher as Android does and lets its services run. */
    static Audio419261 launch(Services services) {
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest, so the screen receives the launcher action and
        // category Android would give it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Audio419261 activity = Robolectric.buildActivity(Audio419261.class, launch).setup().get();
        services.run();
        return activity;
    }

    static ViewGroup rows(Audio419261 activity) {
        // The row views are the children of the first child of the view with id recycler.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    // The start: the list shows the bundled tracks, through load, expand and save of the playlist file.
    @Test
    public void startListsBundledTracks() {
        Audio419261 activity = launch(new Services());
        String[] titles = activity.getResources().getStringArray(R.array.Audio419261_track_titles);
        ViewGroup rows = rows(activity);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText());
        }
        assertEquals(activity.getString(R.string.Audio419261_activity_title), activity.getTitle());
        // SAVED shows the expanded playlist was written back once the services finished.
        assertEquals(PlaylistManagerStatus.SAVED, Audio419261_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio419261_playlist.json").exists());
    }

    // Glide finds GlideConfiguration through the manifest and decodes in ARGB_8888.
    @Test
    public void glideAppliesConfiguration() throws Exception {
        // The field is private, so reflection is the only way to read the format Glide was built
        // with.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}

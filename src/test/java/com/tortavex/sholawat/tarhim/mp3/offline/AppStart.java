/*
 * Runs the app once under Robolectric and asserts nothing. It fakes every track as 4 s long,
 * launches the screen and taps the first row. It then lets the Services helper run and moves the
 * clock forward. Afterwards it prints the toolbar, the rows, the visible controls and the time
 * labels, and draws the decor view into a PNG.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * The start: opens the app from its launcher intent as Android does, lets it run, prints what the
 * screen shows and saves a screenshot to target/screen.png. Run with: mvn -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The device's decoder: every track is 4 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        Services services = new Services();
        Audio419261 activity = StartTest.launch(services);
        // A tap on the first row plays it for a second and a half.
        ViewGroup rows = StartTest.rows(activity);
        rows.getChildAt(0).performClick();
        services.run();
        services.advance(1500);

        System.out.println("Toolbar title: " + activity.getTitle());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A row counts as current when the adapter has set it activated.
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.title) + " | "
                    + text(row, R.id.description) + (row.isActivated() ? "  <- current" : ""));
        }
        StringBuilder controls = new StringBuilder("Visible controls:");
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                R.id.indicator_repeat, R.id.seekbar}) {
            View control = activity.findViewById(id);
            // isShown also checks every ancestor, so a control inside a hidden container is left
            // out, and an id missing from the layout gives null and is skipped.
            if (control != null && control.isShown()) {
                // getResourceEntryName prints the id's bare name, for example play.
                controls.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(controls);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        System.out.println("Track title: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total)
                + " (seek bar " + seekBar.getProgress() + " of " + seekBar.getMax() + " ms)");

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size; a decor that was never measured has width 0,
        // and createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so the PNG lands in target
        // only when the test runs from the module folder.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static CharSequence text(View parent, int id) {
        // Assumes the id exists under parent and is a TextView; otherwise the cast or getText
        // fails.
        return ((TextView) parent.findViewById(id)).getText();
    }
}

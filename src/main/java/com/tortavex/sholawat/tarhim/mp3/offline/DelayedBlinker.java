package com.tortavex.sholawat.tarhim.mp3.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every delayMillis on the main thread while blinking is set; the owner posts
 * blinkRunnable to start and removes it to stop.
 */
public class DelayedBlinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public long delayMillis = 500;
    public boolean blinking;
    public final Runnable blinkRunnable;

    public DelayedBlinker(final Runnable toggle) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked before each toggle, so clearing blinking ends the loop at the next tick
                // even while blinkRunnable is still posted.
                if (blinking) {
                    toggle.run();
                    // Reposts itself, and delayMillis is read each time, so a change applies from
                    // the next tick.
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}

package com.tortavex.sholawat.tarhim.mp3.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test support that does what Android does with the app's services: each service class is created
 * once, bindService callers get the real binder, every started intent (startService,
 * startForegroundService, PendingIntent.send) reaches that instance's onStartCommand, and run()
 * works the loopers and AsyncTasks until nothing is left to do now.
 */
public final class Services {

    /**
     * One service instance per class, kept for the life of this object, so bound calls and started
     * intents reach the same object.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    private int startId;

    /** The intents the screen binds with; Robolectric also lists them as started, Android does not. */
    private final List<Intent> bindOnly = new ArrayList<>();

    public Services() {
        // AsyncTasks queue on the paused executor and run only inside run(), not on their own
        // threads in the middle of a test.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // Android tells a connection nothing when its own client unbinds.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // START and the cache service are bound only, so deliver drops their started intents. PLAY
        // is bound and also started, so it reaches onStartCommand.
        String audio = "com.tortavex.sholawat.tarhim.mp3.offline.audio.action.";
        bind(new Intent(audio + "START", null, app, AudioService.class), true);
        bind(new Intent(audio + "PLAY", null, app, AudioService.class), false);
        bind(new Intent(app, AudioCacheService.class), true);
    }

    private void bind(Intent intent, boolean bindOnly) {
        // The binder comes from the shared instance, which also receives every later
        // onStartCommand.
        Service service = get(serviceClass(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        if (bindOnly) {
            this.bindOnly.add(intent);
        }
    }

    /** The one instance of the service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> serviceClass) {
        return (T) running.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService(serviceClass).create().get());
    }

    /** Delivers started intents and runs due work until all is quiet. */
    public void run() {
        // The round cap turns work that keeps queuing more work into an exception instead of a
        // hang.
        for (int round = 0; round < 1000; round++) {
            boolean busy = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
                busy = true;
            }
            // Tasks queued by tasks that just ran are caught by hasQueuedTasks at the end of the
            // round.
            busy |= asyncTasks.runAll() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is skipped here and idled below only when work is due, so that
                // counts as busy.
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (!busy && !asyncTasks.hasQueuedTasks()) {
                return;
            }
        }
        throw new IllegalStateException("services still busy");
    }

    /** Lets the given time pass on the main looper, running the work it brings. */
    public void advance(long millis) {
        // Time moves in 100 ms steps with run() after each, so work posted during a step falls due
        // on time. For example, 250 ms gives steps of 100, 100 and 50.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(100, millis - step)));
            run();
        }
    }

    private void deliver(Intent intent) {
        for (Intent bound : bindOnly) {
            // filterEquals ignores extras, so a bound intent suppresses any started intent with
            // the same action, data, type, class and categories.
            if (bound.filterEquals(intent)) {
                return;
            }
        }
        get(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Needs an explicit component naming a Service subclass.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

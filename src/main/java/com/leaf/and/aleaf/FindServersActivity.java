/*
 * Screen that runs a native server test and shows its progress as a percentage. A Start click
 * while IDLE calls start, which sets the state to RUNNING and launches two FunctionThreads. One
 * wraps runTests, which calls testServers and then stop. The other wraps pollProgress, which reads
 * getTestServersProgress once a second and posts each reading to the UI. stop sets the state back
 * to IDLE and resets the button on the UI thread. onDestroy interrupts the polling thread and
 * calls stop. Both native methods come from the leafandroid library loaded in the constructor.
 */
package com.leaf.and.aleaf;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import concurrent.FunctionThread;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import tasks.IndexedRunnable;

public final class FindServersActivity extends ComponentActivity {
    /**
     * Set by start and null until the first run. onDestroy interrupts it to end polling.
     */
    private Thread progressThread;
    private Thread testThread;
    /**
     * While IDLE a click starts a run; while RUNNING clicks are ignored until stop resets the
     * state.
     */
    private State state;

    public FindServersActivity() {
        // Loads the library behind getTestServersProgress and testServers before either native
        // method can be called.
        System.loadLibrary("leafandroid");
        state = State.IDLE;
    }

    /**
     * These static bridges let the kind-coded helpers (ActivityTask, ActivityValueSupplier,
     * ActivityClickListener) reach the private lambda bodies below.
     */
    public static void setStartLabel(FindServersActivity activity) {
        stop$lambda$4(activity);
    }

    public static void showProgress(FindServersActivity activity, int progress) {
        start$lambda$3$lambda$2(activity, progress);
    }

    public static Unit runTests(FindServersActivity activity) {
        return start$lambda$1(activity);
    }

    public static void handleStartClick(FindServersActivity activity, View view) {
        onCreate$lambda$0(activity, view);
    }

    private final native int getTestServersProgress();

    public static Unit pollProgress(FindServersActivity activity) {
        return start$lambda$3(activity);
    }

    private static final void onCreate$lambda$0(FindServersActivity activity, View view) {
        State state = activity.state;
        // Ignoring RUNNING stops a second run from starting before stop. The default case is
        // reachable only if State gains another constant.
        switch (state) {
            case IDLE:
                activity.start();
                return;
            case RUNNING:
                return;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private static final Unit start$lambda$1(FindServersActivity activity) {
        // Blocks on the native test and discards its int result. stop then resets the state and
        // label once the test returns.
        activity.testServers();
        activity.stop();
        return Unit.INSTANCE;
    }

    // Polls the native test progress once a second until it reaches 100 or is interrupted.
    private static final Unit start$lambda$3(FindServersActivity activity) {
        while (true) {
            int testServersProgress;
            try {
                // An interrupt from onDestroy ends polling; any other exception skips the 100%
                // check and polls again after the next sleep.
                Thread.sleep(1000L);
                testServersProgress = activity.getTestServersProgress();
                // Posts the reading to the UI thread, because views may only be changed there.
                activity.runOnUiThread(new IndexedRunnable(testServersProgress, 1, activity));
            } catch (InterruptedException interrupted) {
                return Unit.INSTANCE;
            } catch (Exception ignored) {
                continue;
            }
            // Example: readings of 30, 70 and 100 give three updates, and the loop returns after
            // the third. Any reading above 100 also ends it.
            if (testServersProgress >= 100) {
                return Unit.INSTANCE;
            }
        }
    }

    private static final void start$lambda$3$lambda$2(FindServersActivity activity, int progress) {
        ((TextView) activity.findViewById(R.id.progress)).setText(progress + "%");
    }

    private static final void stop$lambda$4(FindServersActivity activity) {
        ((Button) activity.findViewById(R.id.button)).setText("Start");
    }

    private final native int testServers();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_find_servers);
        ((Button) findViewById(R.id.button)).setText("Start");
        ((Button) findViewById(R.id.button)).setOnClickListener(new ActivityClickListener(this, 2));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt ends the poller's sleep with InterruptedException, so start$lambda$3
        // returns. The test thread is not interrupted here.
        if (progressThread != null) progressThread.interrupt();
        stop();
    }

    public final void start() {
        // Set first, so handleStartClick ignores clicks for the whole run.
        state = State.RUNNING;
        ((Button) findViewById(R.id.button)).setText("Running");
        ActivityValueSupplier testTask = new ActivityValueSupplier(this, 0);
        Thread thread = new FunctionThread(1, testTask);
        thread.start();
        testThread = thread;
        ActivityValueSupplier progressTask = new ActivityValueSupplier(this, 1);
        Thread thread1 = new FunctionThread(1, progressTask);
        thread1.start();
        progressThread = thread1;
    }

    public final void stop() {
        state = State.IDLE;
        // stop is also reached from the test task given to a FunctionThread, so the label change
        // is posted to the UI thread rather than made directly.
        runOnUiThread(new ActivityTask(this, 2));
    }

    /**
     * Two-state run flag. getEntries returns the constants as an EnumEntries list built once from
     * values().
     */
    public enum State {
        RUNNING,
        IDLE;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }
}

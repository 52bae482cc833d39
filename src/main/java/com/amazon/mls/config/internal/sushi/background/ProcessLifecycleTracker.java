package com.amazon.mls.config.internal.sushi.background;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class keeps track of the lifecycle state of the App process -
 * It will detect an App foreground/background switch. Please note, that this does not track
 * individual Activity lifecycle state!
 */

public final class ProcessLifecycleTracker {

    /**
     * Instance to be notified about App foreground/background state
     */
    public interface LifecycleListener {
        /**
         * The App took the focus
         */
        void onForeground();

        /**
         * The App lost the focus
         */
        void onBackground();
    }

    // Instance to handle the life-cycle
    private static ProcessLifecycleTracker sInstance;

    /**
     * The delay lets one Activity pause and the next resume without a background notice; a resume
     * within 700 ms cancels the pending task.
     */
    private static final long WAIT_PERIOD_BACKGROUND_IN_MS = 700;
    /**
     * Changed only from Activity callbacks and from the task posted to the main looper, so every
     * change runs on the main thread.
     */
    private int resumedCounter = 0; // Number of the Activities, which are currently in "resume" state.

    // Listener(s) to send background/foreground notification to
    private final CopyOnWriteArrayList<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    private final Handler mainThreadLooperHandler;
    /**
     * Starts true so that the first Activity resume after init sends a foreground notice.
     */
    private boolean backgroundMessageSent = true;
    private final Runnable taskRealGoingToBackgroundDetected;

    /**
     * Creates a new tracker.
     */
    private ProcessLifecycleTracker(Application application) {
        mainThreadLooperHandler = new Handler(Looper.getMainLooper());
        application.registerActivityLifecycleCallbacks(new EmptyActivityLifecycleCallback() {
            @Override
            public void onActivityResumed(Activity activity) {
                activityResumed();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                activityPaused();
            }
        });
        taskRealGoingToBackgroundDetected = new Runnable() {
            @Override
            public void run() {
                // Apparently, we are now in background state!
                dispatchPauseIfNeeded();
            }
        };
    }

    /**
     * Initializer to be called in the <code>android.app.Application#onCreate()</code> callback.
     *
     * @param application
     *         App instance needed to register the callback.
     */
    public static synchronized void init(Application application) {
        // Later calls are ignored, even with another Application, so the callbacks are registered
        // only once.
        if (sInstance == null) {
            // there should be only one instance within the App process
            sInstance = new ProcessLifecycleTracker(application);
        }
    }

    /**
     * @return Instance of the <code>com.amazon.mls.config.internal.sushi.background.ProcessLifecycleTracker</code>.
     */
    public static synchronized ProcessLifecycleTracker getInstance() {
        // Returns null until init has been called.
        return sInstance;
    }

    /**
     * Add a listener to the list of listeners
     *
     * @param lifecycleListener
     *         Listener to be notified about lifecycle events
     */
    public void addProcessLifecycleListener(LifecycleListener lifecycleListener) {
        // Duplicates are not filtered; a listener added twice is notified twice.
        lifecycleListeners.add(lifecycleListener);
    }

    /**
     * Helper method to send a background/foreground notification to a Listener
     *
     * @param listener
     *         Listener to be notified about lifecycle events
     * @param foreground
     *         Whether it was the foreground or background event
     */
    private void notifyListener(LifecycleListener listener, boolean foreground) {
        if (foreground) {
            listener.onForeground();
        } else {
            listener.onBackground();
        }
    }

    /**
     * Hook to be called when the activity is resumed (comes to the foreground).
     */
    private void activityResumed() {
        resumedCounter++;
        // Only the step from zero to one resumed Activity can mean a switch to foreground.
        if (resumedCounter == 1) {
            // Possible state change! The last Activity was resumed!
            if (backgroundMessageSent) {
                // We are going from background to foreground - It is clearly a state change!
                handleNotification(true);
                // Cleared so that the next drop to zero resumed Activities can lead to a
                // background notice.
                backgroundMessageSent = false;
            } else {
                // It is not so clear, if there is a state change. If we were not too slow, when
                // invoking bg handler, this is a state change - otherwise the app went to foreground
                // and we are just trapped in a possible Activity switch while being in bg.
                // Therefore we are just removing the handler, which is just switching to bg state
                mainThreadLooperHandler.removeCallbacks(taskRealGoingToBackgroundDetected);
            }
        }
    }

    /**
     * Hook to be called when the activity is paused (goes to the background).
     */
    private void activityPaused() {
        resumedCounter--;
        // The background notice is not sent yet; it waits WAIT_PERIOD_BACKGROUND_IN_MS for another
        // Activity to resume.
        if (resumedCounter == 0) {
            // It could be, that we are going to background - not sure yet
            mainThreadLooperHandler.postDelayed(taskRealGoingToBackgroundDetected, WAIT_PERIOD_BACKGROUND_IN_MS);
        }
    }

    /**
     * Helper method to detect, if the app actually went to background
     */
    private void dispatchPauseIfNeeded() {
        // Checks the count again, so a background notice goes out only if no Activity is resumed
        // when the wait ends.
        if (resumedCounter == 0) {
            backgroundMessageSent = true;
            handleNotification(false);
        }
    }

    /**
     * Helper method to send background/foreground notification to all listeners
     *
     * @param foreground
     *         Whether it was the foreground or background event
     */
    private void handleNotification(boolean foreground) {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener added during dispatch is
        // not notified this time and no ConcurrentModificationException occurs.
        for (LifecycleListener lifecycleListener :
                lifecycleListeners) {
            notifyListener(lifecycleListener, foreground);
        }
    }
}

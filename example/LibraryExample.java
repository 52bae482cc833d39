/*
 * Runs the library end to end under Robolectric, as one app would, and after each of four steps
 * prints what the events service received since the previous step. Every library task goes through
 * one single-threaded TaskExecutor, so the InitializationTask that fills the shared writer future
 * runs before any WriteTask or UploadTask queued after it. The host side is then driven by hand:
 * an activity pause for the background upload, a mocked JobParameters for the backup job after a
 * simulated 31 minutes, and InternalMetrics for the library's own counters. step() clears the
 * received list each time, so each printout holds only that step's posts.
 */
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;

import com.amazon.mls.config.ConfigurationApi;
import com.amazon.mls.config.internal.core.Priority;
import com.amazon.mls.config.internal.core.configuration.Region;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.core.processing.Task;
import com.amazon.mls.config.internal.core.processing.TaskExecutor;
import com.amazon.mls.config.internal.core.processing.TaskScheduler;
import com.amazon.mls.config.internal.defaults.TransportedEvent;
import com.amazon.mls.config.internal.sushi.background.ProcessLifecycleTracker;
import com.amazon.mls.config.internal.sushi.tasks.BackgroundUploadInitializingTask;
import com.amazon.mls.config.internal.sushi.tasks.CompletableFuture;
import com.amazon.mls.config.internal.sushi.tasks.InitializationTask;
import com.amazon.mls.config.internal.sushi.tasks.UploadTask;
import com.amazon.mls.config.internal.sushi.tasks.Uploader;
import com.amazon.mls.config.internal.sushi.tasks.WriteTask;
import com.amazon.mls.config.internal.sushi.tasks.Writer;
import com.amazon.mls.config.internal.sushi.uploader.BackupUploaderService;
import com.amazon.mls.config.metadata.CommonMetadataKeys;
import com.amazon.mls.config.metadata.EventMetadata;
import com.amazon.mls.config.settings.RuntimeSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import events.EventsService;

/**
 * The library as an app uses it, with Robolectric as the Android host and the events service
 * stand-in from stubs/. Run it with: mvn -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * One background thread runs every task in the order it was submitted; finishTasks() relies on
     * that order to know when earlier tasks are done.
     */
    private final TaskExecutor executor = new TaskExecutor();
    /**
     * Completed by the InitializationTask and read by every WriteTask that write() queues.
     */
    private final CompletableFuture<Writer> writer = new CompletableFuture<>();
    private EventsService events;

    /** The app's own event: a little JSON for one region. */
    static class AppEvent implements TransportedEvent {
        private final Region region;
        private final String name;

        AppEvent(Region region, String name) {
            this.region = region;
            this.name = name;
        }

        @Override
        public Region getRegionForMarketplaceId() {
            return region;
        }

        @Override
        public String serialize() {
            // The name is pasted in without escaping, so the names used here contain no quotes or
            // backslashes, which keeps the JSON valid; the recorder wraps this text as
            // {"data":...} in its file.
            return "{\"event\":\"" + name + "\"}";
        }
    }

    @Test
    public void run() throws Exception {
        events = EventsService.start();
        Application app = RuntimeEnvironment.getApplication();

        // The caller's part.
        EventMetadata metadata = new EventMetadata();
        metadata.setValue(CommonMetadataKeys.ApplicationName.getKeyValue(), "ExampleApp");
        metadata.setValue(CommonMetadataKeys.ApplicationVersion.getKeyValue(), "1.0");
        // This id is in Region.NA's list, so getRegionFromMarketplace maps it to NA.
        metadata.setValue(CommonMetadataKeys.ObfuscatedMarketplaceId.getKeyValue(), "ATVPDKIKX0DER");
        metadata.setValue(CommonMetadataKeys.OsName.getKeyValue(), "Android");
        ConfigurationApi.setup(metadata);
        ProcessLifecycleTracker.init(app);
        CompletableFuture<Uploader> uploader = new CompletableFuture<>();
        // Caps storage at 1 << 20 = 1,048,576 bytes, with the recorder's directory made under the
        // app's files directory.
        RuntimeSettings settings = new RuntimeSettings(app.getFilesDir(), 1 << 20, app, app.getPackageName());
        // Queued first, so the writer and uploader futures are completed before the tasks queued
        // behind it use them.
        executor.execute(new InitializationTask(writer, uploader, settings, Priority.NORMAL));
        executor.execute(new BackgroundUploadInitializingTask(uploader, executor));
        write(Region.NA, "app_started");
        write(Region.EU, "item_viewed");
        write(Region.EU, "item_bought");
        // Each region change rotates the open file, so NA then EU, EU leaves one NA file in the
        // ring and an open EU file with two events; the upload rotates that file and posts both.
        executor.execute(new UploadTask(uploader));
        step("1. WriteTasks for NA and EU, then an UploadTask");

        // The host's part: the app goes to background.
        write(Region.NA, "screen_left");
        // setup() takes the activity through create, start and resume; the pause then starts the
        // wait ProcessLifecycleTracker observes before a background upload.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();
        // JobsTest shows a 500 ms pause followed by a resume sends nothing, while a 700 ms pause
        // uploads; idling the main looper lets that timer fire, sending screen_left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        step("2. An activity resumed, then paused for 700 ms");

        // The host's part: JobScheduler runs the backup job once its 30 minutes have passed.
        write(Region.EU, "app_closed");
        // Waiting here lets the app_closed WriteTask schedule its backup job before the pending
        // jobs are read.
        finishTasks();
        // Each write calls BackupUploaderScheduler.schedule, and the first pending job is taken as
        // the backup job; its extras carry the recorder's directory.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        // Moves the shadow clock past the job's interval so the service does the upload when
        // started.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        // A Mockito mock returns the pending job's extras and id, the only two values taken from
        // it here.
        JobParameters parameters = mock(JobParameters.class);
        when(parameters.getExtras()).thenReturn(job.getExtras());
        when(parameters.getJobId()).thenReturn(job.getId());
        BackupUploaderService service = Robolectric.buildService(BackupUploaderService.class).create().get();
        service.onStartJob(parameters);
        // Polls every 50 ms for up to 200 rounds, about 10 s, until the service reports
        // jobFinished; on timeout the step still prints whatever arrived.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        step("3. The backup job, 31 minutes later");

        // The library's own metrics.
        InternalMetrics.logCounter("example_counter_d", 2);
        // The scheduler runs the metrics task at once and then hourly, so the logged counter is
        // sent now.
        InternalMetrics.enable(new TaskScheduler(TimeUnit.HOURS.toMillis(1)));
        // Polls for up to about 10 s for the first metrics post, which arrives on the scheduler's
        // own thread.
        for (int i = 0; i < 200 && events.received().isEmpty(); i++) {
            Thread.sleep(50);
        }
        step("4. A counter logged and InternalMetrics enabled");
    }

    private void write(Region region, String name) {
        executor.execute(new WriteTask(writer, new AppEvent(region, name)));
    }

    /** Waits for the tasks given so far, then prints what the stand-in took since the last step. */
    private void step(String title) throws InterruptedException {
        // Queued behind every earlier task, so the printout includes what those tasks sent.
        finishTasks();
        System.out.println(title + ": the events service took");
        for (EventsService.Received received : events.received()) {
            System.out.println("  " + received);
        }
        events.clear();
    }

    private void finishTasks() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued last on the single thread, so when it runs every earlier task
        // has finished.
        executor.execute(new Task() {
            @Override
            public void execute() {
                done.countDown();
            }
        });
        // The await result is ignored: after 20 s the example goes on even if a task is still
        // running.
        done.await(20, TimeUnit.SECONDS);
    }
}

/*
 * Tests each job of the library through the same tasks and executor a caller wires together, then
 * checks the files on disk, the pending JobScheduler jobs and the posts the events service
 * received. All tests share one single-threaded TaskExecutor and two futures that the
 * InitializationTask queued by initialize() completes; finishTasks() queues a latch behind earlier
 * tasks to wait for them. setUp empties the received list and stored counters and turns backup
 * scheduling on, so no test sees what an earlier one left, while TemporaryFolder gives each test a
 * fresh storage root. The static helpers at the end compare posts in order and read plain or
 * gzipped files.
 */
package com.amazon.mls.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;

import com.amazon.mls.config.internal.core.Priority;
import com.amazon.mls.config.internal.core.configuration.Region;
import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.core.network.FileUploader;
import com.amazon.mls.config.internal.core.network.JSONUploader;
import com.amazon.mls.config.internal.core.network.SushiEndpoint;
import com.amazon.mls.config.internal.core.processing.Task;
import com.amazon.mls.config.internal.core.processing.TaskExecutor;
import com.amazon.mls.config.internal.core.processing.TaskScheduler;
import com.amazon.mls.config.internal.defaults.TestUtils;
import com.amazon.mls.config.internal.sushi.SushiRecorder;
import com.amazon.mls.config.internal.sushi.background.ProcessLifecycleTracker;
import com.amazon.mls.config.internal.sushi.tasks.BackgroundUploadInitializingTask;
import com.amazon.mls.config.internal.sushi.tasks.CompletableFuture;
import com.amazon.mls.config.internal.sushi.tasks.InitializationTask;
import com.amazon.mls.config.internal.sushi.tasks.UploadTask;
import com.amazon.mls.config.internal.sushi.tasks.Uploader;
import com.amazon.mls.config.internal.sushi.tasks.WriteTask;
import com.amazon.mls.config.internal.sushi.tasks.Writer;
import com.amazon.mls.config.internal.sushi.uploader.BackupUploaderScheduler;
import com.amazon.mls.config.internal.sushi.uploader.BackupUploaderService;
import com.amazon.mls.config.metadata.CommonMetadataKeys;
import com.amazon.mls.config.metadata.EventMetadata;
import com.amazon.mls.config.settings.RuntimeSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import events.EventsService;

/**
 * One test for each of the library's jobs, through the library's own classes as its caller joins
 * them, with the events service stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Passed as the application id; with no test source group set, every post from the recorder
     * carries it as its source group.
     */
    private static final String APP_ID = "com.example.app";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private EventsService events;
    private final TaskExecutor executor = new TaskExecutor();
    private final CompletableFuture<Writer> writer = new CompletableFuture<>();
    /**
     * InitializationTask completes both futures with the same recorder, as the initialization test
     * asserts; JUnit builds a new instance per test, so each test starts with empty futures.
     */
    private final CompletableFuture<Uploader> uploader = new CompletableFuture<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        events = EventsService.start();
        // Drops posts left from earlier tests before this one sends anything.
        events.clear();
        // A static flag, so it is set again before each test; the backup-job test needs it on to
        // find a pending job.
        BackupUploaderScheduler.setShouldScheduleBackupUploader(true);
        // Reading the counters deletes them, so no counter from an earlier test enters the batch
        // the metrics test counts.
        InternalMetrics.getCountersAndDelete();
    }

    @Test
    public void writeTasksRecordEventsIntoOneFilePerRegion() throws Exception {
        initialize(1 << 20);
        write(Region.NA, "{\"n\":1}");
        write(Region.NA, "{\"n\":2}");
        // FE differs from the open NA file's region, so the writer refuses it, the NA file is
        // rotated into the ring and FE starts a new file.
        write(Region.FE, "{\"n\":3}");
        finishTasks();

        File sushiDir = new File(tmp.getRoot(), "sushi_normal");
        // The FE file is still open, so its JSON has no closing ]}.
        assertEquals("{\"events\":[{\"data\":{\"n\":3}}", read(new File(sushiDir, "writer/v2_1_fe")));
        File[] ring = new File(sushiDir, "file_ring").listFiles();
        assertEquals(1, ring.length);
        assertEquals("v2_1_na_2", ring[0].getName());
        // The ring copy is gzipped and its JSON is closed, unlike the writer's file.
        assertEquals("{\"events\":[{\"data\":{\"n\":1}},{\"data\":{\"n\":2}}]}", gunzip(ring[0]));
    }

    @Test
    public void uploadTaskSendsEachFileToItsRegionsEndpoint() throws Exception {
        initialize(1 << 20);
        write(Region.NA, "{\"n\":1}");
        write(Region.FE, "{\"n\":2}");
        // Each region change rotates the writer's file, so three one-event files reach the ring;
        // the UploadTask rotates the last one and posts all three in write order.
        write(Region.NA, "{\"n\":3}");
        executor.execute(new UploadTask(uploader));
        finishTasks();

        assertReceived(events.received(), APP_ID,
                "events-na.example {\"events\":[{\"data\":{\"n\":1}}]}",
                "events-fe.example {\"events\":[{\"data\":{\"n\":2}}]}",
                "events-na.example {\"events\":[{\"data\":{\"n\":3}}]}");
        // Sent files leave the ring and the writer's file was rotated, so nothing is left to
        // upload.
        assertFalse(((SushiRecorder) uploader.get()).hasEventsReadyForUpload());
    }

    @Test
    public void initializationTaskBuildsOneRecorderWithTheTestSourceGroup() throws Exception {
        // commit() writes synchronously, so the value is in place before InitializationTask reads
        // it.
        app.getSharedPreferences(TestUtils.TEST_SETTINGS_FILE, Context.MODE_PRIVATE).edit()
                .putString(TestUtils.TEST_SOURCE_GROUP_KEY, "test.group").commit();
        initialize(1 << 20);
        finishTasks();

        assertSame(writer.get(), uploader.get());
        // The test source group replaces APP_ID.
        assertEquals("test.group", uploader.get().getSourceGroup());
        assertTrue(new File(tmp.getRoot(), "sushi_normal/writer").isDirectory());
    }

    @Test
    public void goingToBackgroundUploadsOnlyAfterTheWait() throws Exception {
        ProcessLifecycleTracker.init(app);
        initialize(1 << 20);
        // Queued after initialize(), so it runs once the uploader future is completed.
        executor.execute(new BackgroundUploadInitializingTask(uploader, executor));
        // A recorder that could not be built leaves its background upload with nothing to do.
        CompletableFuture<Uploader> noRecorder = new CompletableFuture<>();
        noRecorder.complete(null);
        // Runs tasks on the test thread, so an exception from the null recorder would fail this
        // test right here.
        TaskExecutor inline = new TaskExecutor() {
            @Override
            public void execute(Task task) {
                task.execute();
            }
        };
        inline.execute(new BackgroundUploadInitializingTask(noRecorder, inline));
        write(Region.EU, "{\"n\":1}");
        finishTasks();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        activity.pause();
        // A 500 ms pause followed by a resume and a further second of idling sends nothing, so the
        // resume stops the pending upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        finishTasks();
        assertTrue(events.received().isEmpty());

        activity.pause();
        // Held for 700 ms, the pause outlasts the wait and the EU file is uploaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        finishTasks();
        assertReceived(events.received(), APP_ID, "events-eu.example {\"events\":[{\"data\":{\"n\":1}}]}");
    }

    @Test
    public void backupJobUploadsWhatWasWrittenOnceItsIntervalHasPassed() throws Exception {
        initialize(1 << 20);
        // A write schedules the backup job through BackupUploaderScheduler, with the recorder's
        // directory in its PARENT_DIR extra.
        write(Region.CN, "{\"n\":1}");
        finishTasks();
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(new File(tmp.getRoot(), "sushi_normal").getAbsolutePath(),
                jobs.get(0).getExtras().getString("PARENT_DIR"));

        // Moves the shadow clock past the job's interval, so the job uploads when started.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        BackupUploaderService service = Robolectric.buildService(BackupUploaderService.class).create().get();
        // In JobService a true return means work goes on elsewhere, so the test polls for
        // jobFinished before reading posts.
        assertTrue(service.onStartJob(parametersOf(jobs.get(0).getExtras(), jobs.get(0).getId())));
        awaitJobFinished(service);

        assertReceived(events.received(), APP_ID, "events-cn.example {\"events\":[{\"data\":{\"n\":1}}]}");
    }

    @Test
    public void aRestartedRecorderReloadsTheWritersFileAndTheRing() throws Exception {
        File sushiDir = tmp.newFolder("sushi");
        SushiRecorder before = SushiRecorder.getSushiRecorderInstance(sushiDir, APP_ID, 1 << 20, app);
        // Called directly rather than through tasks, so these writes finish before the next line.
        before.write(new TestEvent(Region.NA, "{\"n\":1}"));
        before.write(new TestEvent(Region.EU, "{\"n\":2}"));
        before.write(new TestEvent(Region.EU, "{\"n\":3}"));

        // Another path to the same directory gives a recorder of its own, as after a restart.
        SushiRecorder after = SushiRecorder.getSushiRecorderInstance(
                new File(tmp.getRoot(), "./sushi"), APP_ID, 1 << 20, app);
        // The reloaded writer file still holds EU events 2 and 3, so event 4 joins it;
        // getAbsolutePath keeps the ./ segment, which is why the map key differed and a second
        // recorder was built.
        after.write(new TestEvent(Region.EU, "{\"n\":4}"));
        // Posts the reloaded ring's NA file first, then the rotated EU file with three events.
        after.upload();

        assertReceived(events.received(), APP_ID,
                "events-na.example {\"events\":[{\"data\":{\"n\":1}}]}",
                "events-eu.example {\"events\":[{\"data\":{\"n\":2}},{\"data\":{\"n\":3}},{\"data\":{\"n\":4}}]}");
    }

    @Test
    public void theRingKeepsOnlyTheNewestFilesUnderItsCap() throws Exception {
        // One archived file of these events takes about 50 bytes, two take more than 80.
        initialize(80);
        write(Region.NA, "{\"n\":1}");
        write(Region.FE, "{\"n\":2}");
        write(Region.NA, "{\"n\":3}");
        // NA 1 and then FE 2 are rotated into the ring, and adding FE 2 pushes the total past 80,
        // dropping NA 1; the upload rotates NA 3 in, dropping FE 2, so only NA 3 is posted.
        executor.execute(new UploadTask(uploader));
        finishTasks();

        assertReceived(events.received(), APP_ID, "events-na.example {\"events\":[{\"data\":{\"n\":3}}]}");
    }

    @Test
    public void loggedCountersReachTheMetricsSourceGroup() throws Exception {
        EventMetadata metadata = new EventMetadata();
        // This id is listed under Region.EU, and the post is expected at the EU host.
        metadata.setValue(CommonMetadataKeys.ObfuscatedMarketplaceId.getKeyValue(), "A1F83G8C2ARO7P");
        metadata.setValue(CommonMetadataKeys.OsName.getKeyValue(), "Android");
        ConfigurationApi.setup(metadata);
        InternalMetrics.logCounter("job_counter_d", 3);
        // The scheduler's first run has no delay, so the counter goes out without the hour's wait,
        // on the scheduler's thread, hence awaitReceived.
        InternalMetrics.enable(new TaskScheduler(TimeUnit.HOURS.toMillis(1)));

        List<EventsService.Received> received = awaitReceived(1);
        assertEquals("events-eu.example", received.get(0).host);
        assertEquals("com.amazon.eel.mls.pmet.nexus", received.get(0).sourceGroup);
        JSONArray sent = new JSONObject(received.get(0).body).getJSONArray("events");
        // The batch holds the logged counter plus one counter giving the batch size.
        assertEquals(2, sent.length());
        JSONObject counter = sent.getJSONObject(0).getJSONObject("data");
        assertEquals("job_counter_d", counter.getString("metricKey"));
        assertEquals(3, counter.getLong("value"));
        assertEquals("Android", counter.getJSONObject("dimensions").getJSONObject("map").getString("os"));
        JSONObject batchSize = sent.getJSONObject(1).getJSONObject("data");
        assertEquals("core_internal_metrics_batch_size_d", batchSize.getString("metricKey"));
        // Only one counter was in the batch, since setUp deleted earlier ones.
        assertEquals(1, batchSize.getLong("value"));
    }

    @Test
    public void jsonAndFilesAreUploadedDirectly() throws Exception {
        // Sent straight through the uploaders with their own source group, without a recorder.
        assertTrue(new JSONUploader("direct").uploadJSON(
                new JSONObject("{\"events\":[{\"data\":1}]}"), SushiEndpoint.CN));
        File file = tmp.newFile();
        // FileUploader is given a gzipped file, the same form the ring stores.
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write("{\"events\":[{\"data\":2}]}".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new FileUploader("direct").uploadFile(file, SushiEndpoint.EU));

        assertReceived(events.received(), "direct",
                "events-cn.example {\"events\":[{\"data\":1}]}",
                "events-eu.example {\"events\":[{\"data\":2}]}");
    }

    @Test
    public void logcatProxyLogsUnderItsTagAtTheGivenLevel() {
        LogcatProxy.log(LogLevel.WARN, "message", JobsTest.class);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobileLoggingSuite");
        // Only the newest item under the tag is checked, as earlier tests may have logged under it
        // too.
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals(Log.WARN, last.type);
        // The message is prefixed with the simple class name and " : ".
        assertEquals("JobsTest : message", last.msg);
    }

    private void initialize(long maxStorageBytes) {
        // Queued on the shared executor, so every later task runs after initialization.
        executor.execute(new InitializationTask(writer, uploader,
                new RuntimeSettings(tmp.getRoot(), maxStorageBytes, app, APP_ID), Priority.NORMAL));
    }

    private void write(Region region, String json) {
        executor.execute(new WriteTask(writer, new TestEvent(region, json)));
    }

    /**
     * The executor runs one task at a time in order, so the latch task runs only after every task
     * queued before it; the assertion fails the test if that takes over 20 s.
     */
    private void finishTasks() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        executor.execute(new Task() {
            @Override
            public void execute() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private List<EventsService.Received> awaitReceived(int count) throws InterruptedException {
        // Polls every 50 ms, up to 200 times (about 10 s), then returns whatever arrived, so a
        // short list shows up in the caller's assertions.
        for (int i = 0; i < 200 && events.received().size() < count; i++) {
            Thread.sleep(50);
        }
        return events.received();
    }

    public static JobParameters parametersOf(PersistableBundle extras, int jobId) {
        // A Mockito mock that supplies only the extras and the job id.
        JobParameters parameters = mock(JobParameters.class);
        when(parameters.getExtras()).thenReturn(extras);
        when(parameters.getJobId()).thenReturn(jobId);
        return parameters;
    }

    public static void awaitJobFinished(BackupUploaderService service) throws InterruptedException {
        // Same 10 s polling; the assertion fails if the service never reports the job finished.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    /**
     * Compares posts in order: each must carry sourceGroup, and the list of "host body" strings
     * must equal the expected ones exactly, so an extra or missing post fails.
     */
    public static void assertReceived(List<EventsService.Received> received, String sourceGroup,
                               String... hostsAndBodies) {
        List<String> got = new ArrayList<>();
        for (EventsService.Received r : received) {
            assertEquals(sourceGroup, r.sourceGroup);
            got.add(r.host + " " + r.body);
        }
        assertEquals(List.of(hostsAndBodies), got);
    }

    public static String read(File file) throws IOException {
        // Reads the writer's plain-text file as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String gunzip(File file) throws IOException {
        // Ring files are gzipped, so they are decompressed before comparing.
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

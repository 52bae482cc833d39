/*
 * Checks the backup upload job against the simulated JobScheduler. A job is scheduled only once
 * while it is pending, and runs started too soon or with missing extras end at once. A run that
 * finds nothing left to upload cancels the job until a later write schedules it again. setUp
 * enables backup scheduling for each test, and the clock is advanced 31 minutes to get past the
 * too-soon check.
 */
package com.amazon.mls.config.internal.sushi.uploader;

import static com.amazon.mls.config.JobsTest.awaitJobFinished;
import static com.amazon.mls.config.JobsTest.parametersOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.PersistableBundle;

import com.amazon.mls.config.TestEvent;
import com.amazon.mls.config.internal.core.configuration.Region;
import com.amazon.mls.config.internal.sushi.SushiRecorder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import events.EventsService;

@RunWith(RobolectricTestRunner.class)
public class BackupUploaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private JobScheduler jobScheduler;
    /**
     * Built through Robolectric so that onStartJob can be called directly with hand-made job
     * parameters.
     */
    private BackupUploaderService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        jobScheduler = app.getSystemService(JobScheduler.class);
        service = Robolectric.buildService(BackupUploaderService.class).create().get();
        BackupUploaderScheduler.setShouldScheduleBackupUploader(true);
    }

    @Test
    public void aStandingJobIsNotScheduledAgainAndRunsTooSoonOrWithBadExtrasEndAtOnce() {
        String sushiDir = tmp.getRoot().getAbsolutePath();
        assertTrue(BackupUploaderScheduler.schedule("group", sushiDir, app, 1000));
        // A second schedule for the same source group and folder returns false while the first job
        // is still pending.
        assertFalse(BackupUploaderScheduler.schedule("group", sushiDir, app, 1000));
        JobInfo job = jobScheduler.getAllPendingJobs().get(0);

        // Started right after scheduling, the run is too soon: it returns false and the job stays
        // pending.
        assertFalse(service.onStartJob(parametersOf(job.getExtras(), job.getId())));
        assertEquals(1, jobScheduler.getAllPendingJobs().size());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        PersistableBundle extras = new PersistableBundle(job.getExtras());
        // Without SOURCE_GROUP the run cannot proceed: it returns false and the job is removed.
        extras.remove("SOURCE_GROUP");
        assertFalse(service.onStartJob(parametersOf(extras, job.getId())));
        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void aRunWithNothingLeftCancelsTheJobAndTheNextWriteSchedulesItAgain() throws Exception {
        EventsService.start();
        SushiRecorder recorder = SushiRecorder.getSushiRecorderInstance(tmp.getRoot(), "group", 1 << 20, app);
        recorder.write(new TestEvent(Region.NA, "1"));
        // After the write and upload, exactly one backup job is pending.
        recorder.upload();
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        // true means the work goes on elsewhere; awaitJobFinished waits for it before the pending
        // list is checked.
        assertTrue(service.onStartJob(parametersOf(jobs.get(0).getExtras(), jobs.get(0).getId())));
        awaitJobFinished(service);
        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());

        recorder.write(new TestEvent(Region.NA, "2"));
        assertEquals(1, jobScheduler.getAllPendingJobs().size());
    }
}

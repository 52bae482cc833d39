/*
 * Checks this package's CompletableFuture and InitializationTask. A timed get throws when nothing
 * completes the future. An initialization that cannot build the recorder still completes both the
 * writer and uploader futures with null, so code waiting on them is not left blocked.
 */
package com.amazon.mls.config.internal.sushi.tasks;

import static org.junit.Assert.assertNull;

import com.amazon.mls.config.internal.core.Priority;
import com.amazon.mls.config.settings.RuntimeSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(expected = TimeoutException.class)
    public void aFutureNotCompletedInTimeTimesOut() throws Exception {
        // Nothing ever completes this future, so the 10 ms get must end in TimeoutException.
        new CompletableFuture<Writer>().get(10, TimeUnit.MILLISECONDS);
    }

    @Test
    public void initializationCompletesBothFuturesWithNullWhenTheRecorderCannotBeBuilt() throws Exception {
        CompletableFuture<Writer> writer = new CompletableFuture<>();
        CompletableFuture<Uploader> uploader = new CompletableFuture<>();

        // Without a Context there are no preferences to read the test source group from.
        new InitializationTask(writer, uploader, new RuntimeSettings(tmp.getRoot(), 1, null, "id"),
                Priority.NORMAL).execute();

        // The one-second bound makes the test fail instead of hanging if a future is never
        // completed.
        assertNull(writer.get(1, TimeUnit.SECONDS));
        assertNull(uploader.get(1, TimeUnit.SECONDS));
    }
}

/*
 * Drives SushiRecorder and its storage loaders against temporary folders to check file rotation,
 * the size limit, serialize failures, rejected uploads and how loaders treat leftover files. A
 * recorder keeps one open file under writer, named by version, id and region. It rotates that file
 * into file_ring, with the event count appended to the name, when the file fills or the region
 * changes. On load, the loaders rebuild the writer and ring from these names and delete what they
 * cannot parse, or fall back to dummy implementations when the folder is unusable.
 */
package com.amazon.mls.config.internal.sushi;

import static com.amazon.mls.config.JobsTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.mls.config.TestEvent;
import com.amazon.mls.config.internal.core.configuration.Region;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.core.metrics.internal.Counter;
import com.amazon.mls.config.internal.sushi.storage.DummyFileRing;
import com.amazon.mls.config.internal.sushi.storage.FileRing;
import com.amazon.mls.config.internal.sushi.storage.FileRingLoader;
import com.amazon.mls.config.internal.sushi.writer.DummyFileWriter;
import com.amazon.mls.config.internal.sushi.writer.FileWriter;
import com.amazon.mls.config.internal.sushi.writer.FileWriterLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import events.EventsService;

@RunWith(RobolectricTestRunner.class)
public class RecorderStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFullFileOrAnEventForAnotherRegionRotatesTheFileIntoTheRing() throws Exception {
        File dir = tmp.newFolder();
        SushiRecorder recorder = recorderIn(dir);
        // With 501 NA events, the first 500 fill a file that rotates as v2_1_na_500 and the 501st
        // starts file 2. The FE event then rotates that file with count 1 before opening an FE
        // file.
        for (int i = 0; i < 501; i++) {
            recorder.write(new TestEvent(Region.NA, "1"));
        }
        recorder.write(new TestEvent(Region.FE, "2"));

        assertEquals(List.of("v2_1_na_500", "v2_2_na_1"), sortedNames(new File(dir, "file_ring")));
        // The open file has no closing brackets yet; they are written only on rotation, as the
        // writer loader test shows.
        assertEquals("{\"events\":[{\"data\":2}", read(new File(dir, "writer/v2_1_fe")));
    }

    @Test
    public void anEventThatWouldTakeTheFilePastOneMebibyteGoesToAFreshFile() throws Exception {
        File dir = tmp.newFolder();
        SushiRecorder recorder = recorderIn(dir);
        // Each quoted string is 600,002 characters, so two cannot share a file under the
        // 1,048,576-byte limit. The second write rotates the first file out with count 1 and
        // starts a fresh one.
        String large = "\"" + "x".repeat(600_000) + "\"";
        recorder.write(new TestEvent(Region.NA, large));
        recorder.write(new TestEvent(Region.NA, large));

        assertEquals(List.of("v2_1_na_1"), sortedNames(new File(dir, "file_ring")));
        assertEquals("{\"events\":[{\"data\":" + large + "}", read(new File(dir, "writer/v2_1_na")));
    }

    @Test
    public void anEventThatCannotBeSerializedIsCountedNotThrown() throws Exception {
        InternalMetrics.getCountersAndDelete();
        SushiRecorder recorder = recorderIn(tmp.newFolder());
        // A null JSON makes TestEvent throw SerializeException; the recorder writes nothing and
        // logs a counter instead.
        recorder.write(new TestEvent(Region.NA, null));

        assertFalse(recorder.hasEventsReadyForUpload());
        List<String> names = new ArrayList<>();
        for (Counter counter : InternalMetrics.getCountersAndDelete()) {
            names.add(counter.getCounterName());
        }
        assertTrue(names.contains("sushi_serialize_event_failed_e"));
    }

    @Test
    public void aFileTheServiceRejectsLeavesTheRing() throws Exception {
        // clear drops requests kept from earlier tests, since one service instance is shared by
        // the whole JVM.
        EventsService.start().clear();
        File dir = tmp.newFolder();
        SushiRecorder recorder = recorderIn(dir);
        // Not JSON, so the service answers 400.
        recorder.write(new TestEvent(Region.NA, "{"));
        recorder.upload();

        // After the 400 answer the rejected file is removed rather than kept for another attempt.
        assertFalse(recorder.hasEventsReadyForUpload());
        assertEquals(List.of(), sortedNames(new File(dir, "file_ring")));
    }

    @Test
    public void theWriterLoaderDeletesBadFilesAndAppendsToAnOpenOne() throws Exception {
        File dir = tmp.newFolder();
        File writerDir = new File(dir, "writer");
        String openContent = "{\"events\":[{\"data\":1}";
        // A bad name, a bad region, an older version and bad content.
        for (String name : new String[] {"junk", "v2_1_xx", "v1_1_na"}) {
            assertDeletedOnLoad(dir, new File(writerDir, name), openContent);
        }
        // A valid name whose content does not parse as an open events file is deleted as well.
        assertDeletedOnLoad(dir, new File(writerDir, "v2_1_na"), "garbage");

        File open = new File(writerDir, "v2_1_eu");
        write(open, openContent);
        FileWriter writer = new FileWriterLoader(dir).loadSushiWriter();
        assertTrue(writer.write(new TestEvent(Region.EU, "2")));
        // Rotating closes the array, so the file becomes complete JSON holding both events.
        assertEquals(2, writer.rotate().getEventCount().intValue());
        assertEquals("{\"events\":[{\"data\":1},{\"data\":2}]}", read(open));
    }

    @Test
    public void theRingLoaderOrdersFilesByIdAndDeletesBadOnes() throws Exception {
        File dir = tmp.newFolder();
        File ringDir = new File(dir, "file_ring");
        ringDir.mkdirs();
        // Only v2_9_fe_1 and v2_10_na_1 are valid; the others have a non-numeric id, an older
        // version, an unknown region or no matching pattern, and are deleted.
        for (String name : new String[] {"v2_10_na_1", "v2_9_fe_1", "v2_x_na_1", "v1_3_na_1", "v2_4_zz_1", "junk"}) {
            write(new File(ringDir, name), "x");
        }

        FileRing ring = new FileRingLoader(dir, 1 << 20).loadFileRing();

        List<Long> ids = new ArrayList<>();
        for (SushiFile file : ring.getFiles()) {
            ids.add(file.getFileId());
        }
        // Ids are ordered as numbers, 9 before 10, even though their names sort the other way as
        // strings.
        assertEquals(List.of(9L, 10L), ids);
        assertEquals(List.of("v2_10_na_1", "v2_9_fe_1"), sortedNames(ringDir));
    }

    @Test
    public void aDirectoryThatCannotBeUsedGivesTheDummyWriterAndRing() throws Exception {
        // newFile gives a plain file, so no writer or ring folder can be created under it.
        File notADirectory = tmp.newFile();

        assertTrue(new FileWriterLoader(notADirectory).loadSushiWriter() instanceof DummyFileWriter);
        assertTrue(new FileRingLoader(notADirectory, 1 << 20).loadFileRing() instanceof DummyFileRing);
    }

    private static SushiRecorder recorderIn(File dir) {
        return SushiRecorder.getSushiRecorderInstance(dir, "group", 1 << 22, RuntimeEnvironment.getApplication());
    }

    private static void assertDeletedOnLoad(File dir, File file, String content) throws IOException {
        write(file, content);
        new FileWriterLoader(dir).loadSushiWriter();
        assertFalse(file.getName(), file.exists());
    }

    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sorted so the assertions do not depend on the order in which File.list returns names.
     */
    private static List<String> sortedNames(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}

package com.amazon.mls.config.internal.sushi;

import android.content.Context;

import com.amazon.mls.config.internal.core.exceptions.ClientSideException;
import com.amazon.mls.config.internal.core.exceptions.SerializeException;
import com.amazon.mls.config.internal.core.exceptions.ServerSideException;
import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.core.network.FileUploader;
import com.amazon.mls.config.internal.core.network.SushiEndpoint;
import com.amazon.mls.config.internal.defaults.TransportedEvent;
import com.amazon.mls.config.internal.sushi.storage.FileRing;
import com.amazon.mls.config.internal.sushi.storage.FileRingLoader;
import com.amazon.mls.config.internal.sushi.tasks.Uploader;
import com.amazon.mls.config.internal.sushi.tasks.Writer;
import com.amazon.mls.config.internal.sushi.uploader.BackupUploaderScheduler;
import com.amazon.mls.config.internal.sushi.writer.FileWriter;
import com.amazon.mls.config.internal.sushi.writer.FileWriterLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Records events into the writer's file, rotates full files into the ring and uploads the ring.
 * There is one instance a directory, shared by the tasks and the backup job, so every method that
 * touches the files is synchronized.
 */
public class SushiRecorder implements Writer, Uploader {
    private static final Map<String, SushiRecorder> INSTANCES = new HashMap<>();

    private final File sushiDir;
    private final String sourceGroup;
    private final long maxStorageBytes;
    private final Context context;
    private final FileWriter fileWriter;
    private final FileRing fileRing;
    private final FileUploader fileUploader;

    private SushiRecorder(File sushiDir, String sourceGroup, long maxStorageBytes, Context context) {
        this.sushiDir = sushiDir;
        this.sourceGroup = sourceGroup;
        this.maxStorageBytes = maxStorageBytes;
        this.context = context;
        this.fileWriter = new FileWriterLoader(sushiDir).loadSushiWriter();
        this.fileRing = new FileRingLoader(sushiDir, maxStorageBytes).loadFileRing();
        this.fileUploader = new FileUploader(sourceGroup);
    }

    public static synchronized SushiRecorder getSushiRecorderInstance(File sushiDir, String sourceGroup,
                                                                      long maxStorageBytes, Context context) {
        SushiRecorder recorder = INSTANCES.get(sushiDir.getAbsolutePath());
        if (recorder == null) {
            recorder = new SushiRecorder(sushiDir, sourceGroup, maxStorageBytes, context);
            INSTANCES.put(sushiDir.getAbsolutePath(), recorder);
        }
        return recorder;
    }

    /**
     * When the current file refuses the event, it is rotated and the event goes to a fresh file.
     */
    @Override
    public synchronized void write(TransportedEvent event) {
        try {
            if (!fileWriter.write(event)) {
                rotate();
                fileWriter.write(event);
            }
        } catch (SerializeException e) {
            LogcatProxy.log(LogLevel.ERROR, "Failed to serialize event", e);
            InternalMetrics.logCounter("sushi_serialize_event_failed_e", 1L);
        }
        BackupUploaderScheduler.schedule(sourceGroup, sushiDir.getAbsolutePath(), context, maxStorageBytes);
    }

    /**
     * Rotates the writer's file, then sends every ring file. Sent and rejected files leave the
     * ring; files that fail for a reason on the service's side or in transport stay.
     */
    @Override
    public synchronized void upload() {
        rotate();
        for (SushiFile file : fileRing.getFiles()) {
            try {
                if (fileUploader.uploadFile(file.getSupportFile(),
                        SushiEndpoint.getEndpointFromRegion(file.getRegion()))) {
                    fileRing.delete(file);
                }
            } catch (ClientSideException e) {
                LogcatProxy.log(LogLevel.ERROR, "Sushi file rejected, deleting it", e);
                fileRing.delete(file);
            } catch (ServerSideException e) {
                LogcatProxy.log(LogLevel.WARN, "Sushi file upload failed, keeping it", e);
            }
        }
    }

    public synchronized boolean hasEventsReadyForUpload() {
        return !fileRing.isEmpty() || !fileWriter.fileIsEmpty();
    }

    @Override
    public String getSourceGroup() {
        return sourceGroup;
    }

    /**
     * The ring archives a copy of the file the writer hands over, so the writer's file is then
     * deleted.
     */
    private void rotate() {
        try {
            SushiFile file = fileWriter.rotate();
            if (file != null) {
                fileRing.addFile(file);
                file.delete();
            }
        } catch (IOException e) {
            LogcatProxy.log(LogLevel.ERROR, "Failed to rotate the Sushi file", e);
            InternalMetrics.logCounter("sushi_rotate_failed_e", 1L);
        }
    }
}

package com.amazon.mls.config.internal.sushi.tasks;

import com.amazon.mls.config.internal.core.processing.Task;
import com.amazon.mls.config.internal.core.processing.TaskExecutor;
import com.amazon.mls.config.internal.sushi.background.ProcessLifecycleTracker;

/**
 * A new Task that will hook the uploader instantiation to the app background
 * callback
 */
public class BackgroundUploadInitializingTask extends Task {
    /**
     * Completed elsewhere; every background upload waits on this same future.
     */
    private final CompletableFuture<Uploader> sushiUploader;
    private final TaskExecutor mlsExecutor;

    public BackgroundUploadInitializingTask(final CompletableFuture<Uploader> uploader,
                                            final TaskExecutor executor) {
        this.sushiUploader = uploader;
        this.mlsExecutor = executor;
    }

    @Override
    public void execute() {
        hookBackupUploader();
    }

    /**
     * A listener is registered only when the tracker instance exists; otherwise no background
     * upload is ever hooked.
     */
    private void hookBackupUploader() {
        final ProcessLifecycleTracker lifecycle = ProcessLifecycleTracker.getInstance();
        if (lifecycle != null) {
            lifecycle.addProcessLifecycleListener(
                    new ProcessLifecycleTracker.LifecycleListener() {
                        @Override
                        public void onForeground() {

                        }

                        @Override
                        public void onBackground() {
                            // Enqueue a new task to hook backup uploader
                            // into app background callback
                            mlsExecutor.execute(new Task() {
                                @Override
                                public void execute() {
                                    try {
                                        // The future holds null when the recorder could not be built.
                                        final Uploader uploader = sushiUploader.get();
                                        if (uploader != null) {
                                            uploader.upload();
                                        }
                                    } catch (InterruptedException e) {
                                        // When we receive an interrupted exception, reset the interrupted status
                                        // See method docs on #interrupt
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            });
                        }
                    });
        }
    }
}

/*
 * A one-shot result holder in which complete stores a value and get blocks until one arrives. A
 * single-count latch is the wake-up signal, and a volatile field carries the value. Cancellation
 * is refused. complete stores only while the field is still null.
 */
package com.amazon.mls.config.internal.sushi.tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CompletableFuture<T> implements Future<T> {
    /**
     * Volatile so that a value stored by complete is visible to get's fast path without touching
     * the latch.
     */
    private volatile T value;

    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        throw new UnsupportedOperationException(
                "The cancel operation is not supported by this future!");
    }

    //We do not allow for cancellation
    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return value != null;
    }

    @Override
    public T get() throws InterruptedException {
        // Returns at once when a value is set. Otherwise it blocks on the latch, so a complete
        // that stored null still wakes the caller, who then receives null.
        return value == null ? waitingGet() : value;
    }

    @Override
    public T get(final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        return value == null ? waitingGet(timeout, unit) : value;
    }

    public void complete(final T newValue) {
        if (this.value == null) {
            this.value = newValue;
            this.countDownLatch.countDown();
        }
    }

    private T waitingGet() throws InterruptedException {
        countDownLatch.await();

        return value;
    }

    private T waitingGet(
            final long timeout, final TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        if (countDownLatch.await(timeout, timeUnit))
            return value;
        else
            throw new TimeoutException(String.format("Timeout elapsed for %d %s", timeout, timeUnit.toString()));
    }
}

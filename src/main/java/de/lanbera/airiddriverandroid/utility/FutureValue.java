package de.lanbera.airiddriverandroid.utility;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A Future completed by {@link #set}. Cancelling it tells the CancelListener. get returns null
 * when the future was cancelled or, for the timed form, when the time ran out before a value was
 * set.
 */
public class FutureValue<T> implements Future<T> {

    public interface CancelListener {
        void onCancel(boolean mayInterruptIfRunning);
    }

    private final CancelListener cancelListener;
    private T value;
    private boolean done;
    private boolean cancelled;

    public FutureValue(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Only the first value is kept; a value set after cancelling is dropped.
     */
    public synchronized void set(T value) {
        if (!done) {
            this.value = value;
            done = true;
            notifyAll();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (done) {
                return false;
            }
            done = true;
            cancelled = true;
            notifyAll();
        }
        if (cancelListener != null) {
            cancelListener.onCancel(mayInterruptIfRunning);
        }
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized T get() throws InterruptedException {
        while (!done) {
            wait();
        }
        return value;
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException {
        final long end = System.nanoTime() + unit.toNanos(timeout);
        long left;
        while (!done && (left = end - System.nanoTime()) > 0) {
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return value;
    }
}

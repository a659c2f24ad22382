/*
 * Runs a one-shot task off the main thread: execute calls onPreExecute on the calling thread,
 * queues doInBackground on a shared worker, then posts onPostExecute to the main looper with the
 * result. The volatile cancelled flag is checked before the work starts and again before delivery.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a background thread, one task at a time, and onPreExecute and
 * onPostExecute on the main thread. The status is PENDING until execute, RUNNING while the task
 * works, and FINISHED once onPostExecute has run. A task cancelled in onPreExecute runs neither
 * doInBackground nor onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * One thread serves every task, so tasks from all instances run one at a time in the order
     * queued.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        // A second execute throws, even after the task has finished.
        if (status != TaskStatus.PENDING)
            throw new IllegalStateException("A task can be executed only once");
        status = TaskStatus.RUNNING;
        onPreExecute();
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            // A cancel after queuing but before this thread reaches the task skips the work; the
            // null result is never delivered.
            Result result = cancelled ? null : doInBackground(params);
            mainHandler.post(() -> {
                try {
                    if (!cancelled)
                        onPostExecute(result);
                } finally {
                    // Set in finally, so FINISHED holds even when onPostExecute throws.
                    status = TaskStatus.FINISHED;
                }
            });
        });
        return this;
    }

    public final TaskStatus getStatus() {
        return status;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // True only for the first cancel of an unfinished task; a running doInBackground isn't
        // interrupted, its result is just dropped.
        boolean wasCancelled = cancelled;
        cancelled = true;
        return !wasCancelled && status != TaskStatus.FINISHED;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }
}

/*
 * Gives a task the usual lifecycle: onPreExecute runs on the calling thread, then doInBackground
 * on a shared pool thread, then onPostExecute on the main looper. Status moves from PENDING to
 * RUNNING to FINISHED, and an instance runs only once.
 */
package support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a background thread and delivers the result on the main looper.
 */
public abstract class AsyncLoadTask<Params, Progress, Result> {

    public enum LoadStatus {PENDING, RUNNING, FINISHED}

    /**
     * One cached pool shared by all tasks. Its threads are daemons, so they do not keep the
     * process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AsyncLoadTask");
        t.setDaemon(true);
        return t;
    });

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the caller, the worker thread and the main thread all read and write these
     * fields.
     */
    private volatile LoadStatus status = LoadStatus.PENDING;
    private volatile boolean cancelled;

    public void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    @SuppressWarnings("unchecked")
    public void onProgressUpdate(Progress... values) {
    }

    @SafeVarargs
    public final AsyncLoadTask<Params, Progress, Result> execute(final Params... params) {
        if (status != LoadStatus.PENDING) {
            throw new IllegalStateException("Task already " + status);
        }
        status = LoadStatus.RUNNING;
        onPreExecute();
        EXECUTOR.execute(() -> {
            Result result = null;
            RuntimeException failure = null;
            // A cancel made before the worker starts skips doInBackground entirely.
            if (!cancelled) {
                try {
                    result = doInBackground(params);
                } catch (RuntimeException ex) {
                    // Only runtime exceptions are caught; each one is rethrown on the main thread.
                    failure = ex;
                }
            }
            final Result r = result;
            final RuntimeException f = failure;
            main.post(() -> {
                try {
                    if (f != null) {
                        // A crash of doInBackground surfaces on the main thread.
                        throw f;
                    }
                    // A cancel that arrives after doInBackground has finished still suppresses
                    // delivery of the result.
                    if (!cancelled) {
                        onPostExecute(r);
                    }
                } finally {
                    // Runs even when the failure is rethrown, so status always ends as FINISHED.
                    status = LoadStatus.FINISHED;
                }
            });
        });
        return this;
    }

    /** Marks the task cancelled: a task not yet in the background skips it, and no result is delivered. */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Returns false if the task has finished or was already cancelled.
        if (status == LoadStatus.FINISHED || cancelled) {
            return false;
        }
        cancelled = true;
        return true;
    }

    public final LoadStatus getStatus() {
        return status;
    }
}

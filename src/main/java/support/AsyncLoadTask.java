package support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs doInBackground on a background thread and delivers progress and the result on the main
 * looper.
 */
public abstract class AsyncLoadTask<Params, Progress, Result> {

    public enum LoadStatus {PENDING, RUNNING, FINISHED}

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AsyncLoadTask");
        t.setDaemon(true);
        return t;
    });

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile LoadStatus status = LoadStatus.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private Thread worker;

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
            if (!cancelled.get()) {
                synchronized (this) {
                    worker = Thread.currentThread();
                }
                try {
                    result = doInBackground(params);
                } catch (RuntimeException ex) {
                    failure = ex;
                } finally {
                    synchronized (this) {
                        worker = null;
                    }
                    Thread.interrupted();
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
                    if (!cancelled.get()) {
                        onPostExecute(r);
                    }
                } finally {
                    status = LoadStatus.FINISHED;
                }
            });
        });
        return this;
    }

    /** Marks the task cancelled; the thread is interrupted only when asked and it is running. */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (status == LoadStatus.FINISHED || !cancelled.compareAndSet(false, true)) {
            return false;
        }
        synchronized (this) {
            if (mayInterruptIfRunning && worker != null) {
                worker.interrupt();
            }
        }
        return true;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final LoadStatus getStatus() {
        return status;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!cancelled.get()) {
            main.post(() -> {
                if (!cancelled.get()) {
                    onProgressUpdate(values);
                }
            });
        }
    }
}

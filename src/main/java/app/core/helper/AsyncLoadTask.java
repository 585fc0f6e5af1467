package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.util.ErrorLogger;

/**
 * Background task in the manner of android.os.AsyncTask: onPreExecute runs on the calling (main)
 * thread, doInBackground on a worker thread, onPostExecute on the main thread. A task cancelled
 * before or during doInBackground never reaches onPostExecute. The status is FINISHED only after
 * onPostExecute has run (or the task was dropped by cancel).
 */
public abstract class AsyncLoadTask<Params, Progress, Result> {

    public enum LoadStatus {PENDING, RUNNING, FINISHED}

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "AsyncLoadTask");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile LoadStatus status = LoadStatus.PENDING;
    private volatile boolean cancelled;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncLoadTask<Params, Progress, Result> execute(final Params... params) {
        if (status != LoadStatus.PENDING)
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        status = LoadStatus.RUNNING;
        onPreExecute();
        if (cancelled) {
            status = LoadStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(() -> {
            Result result = null;
            try {
                if (!cancelled)
                    result = doInBackground(params);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            final Result finalResult = result;
            MAIN.post(() -> {
                if (!cancelled)
                    onPostExecute(finalResult);
                status = LoadStatus.FINISHED;
            });
        });
        return this;
    }

    /** Marks the task cancelled: doInBackground (if not started) and onPostExecute are skipped. */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return true;
    }

    public final LoadStatus getStatus() {
        return status;
    }
}

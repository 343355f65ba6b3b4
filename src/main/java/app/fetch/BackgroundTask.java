/*
 * Wraps the work in a FutureTask run on a shared pool of daemon threads and delivers the outcome
 * through one main-thread Handler. Three atomic flags tie the pieces together: started allows a
 * single execution, and invoked tells done whether the worker has already posted. cancelled
 * decides, at delivery time, between onCancelled and onPostExecute. Between the worker's finally
 * block and done, each task posts its outcome once.
 */
package app.fetch;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One-shot task in the manner of android.os.AsyncTask: onPreExecute runs on the thread that
 * starts the task, the work runs on the given executor, and the result comes back on the main
 * thread, to onPostExecute, or to onCancelled when the task was cancelled.
 *
 * <p>Subclasses override one hook of each pair. The work: doInBackground, which by default calls
 * doWork, which by default calls runTask. The result: onPostExecute, which by default calls
 * handleResult, which by default calls onResult.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    /**
     * At least four threads, more on devices with more cores: eight cores give eight.
     */
    private static final int POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors());
    private static final AtomicInteger threadCount = new AtomicInteger();

    /**
     * The shared pool. EXECUTOR, THREAD_POOL_EXECUTOR and DEFAULT_EXECUTOR are the same pool.
     */
    public static final Executor executor = createExecutor();
    public static final Executor EXECUTOR = executor;
    public static final Executor THREAD_POOL_EXECUTOR = executor;
    public static final Executor DEFAULT_EXECUTOR = executor;

    private static Handler mainHandler;

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean invoked = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    private final FutureTask<Result> future;
    /**
     * Volatile, and set in executeOnExecutor before the future is queued, so the pool thread reads
     * the array that was passed in.
     */
    private volatile Params[] params;

    public BackgroundTask() {
        Callable<Result> worker = () -> {
            // Marked before anything else, so a cancel that arrives while the work runs leaves the
            // posting to the finally block below rather than to done.
            invoked.set(true);
            Result result = null;
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                result = doInBackground(params);
            } catch (Throwable t) {
                // A throw from the work marks the task cancelled, so the main thread gets
                // onCancelled; the throwable then reaches done as an ExecutionException, which
                // done rethrows on the pool thread.
                cancelled.set(true);
                throw t;
            } finally {
                // Runs on success, cancellation and failure alike; result stays null unless
                // doInBackground returned.
                postResult(result);
            }
            return result;
        };
        future = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                try {
                    // done runs on every completion; after a finished worker, invoked is already
                    // true and nothing more is posted.
                    postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing the background work", e.getCause());
                } catch (CancellationException e) {
                    // A task cancelled before the pool started it never ran the worker, so this is
                    // the only path that delivers onCancelled for it.
                    postResultIfNotInvoked(null);
                }
            }
        };
    }

    private static Executor createExecutor() {
        // Core and maximum size are equal and the queue is unbounded, so at most POOL_SIZE threads
        // exist and further tasks wait in line; with allowCoreThreadTimeOut, every thread ends
        // after 30 idle seconds.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "BackgroundTask #" + threadCount.incrementAndGet());
                    // Daemon threads do not keep the JVM from exiting.
                    thread.setDaemon(true);
                    return thread;
                });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private void postResultIfNotInvoked(Result result) {
        if (!invoked.get()) {
            postResult(result);
        }
    }

    private void postResult(Result result) {
        getMainHandler().post(() -> finish(result));
    }

    private void finish(Result result) {
        // Checked on the main thread when the message runs, so a cancel made after the work
        // finished but before delivery still yields onCancelled.
        if (isCancelled()) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
    }

    /**
     * Starts the task once; a second start throws IllegalStateException. With no parameters the
     * work gets an empty Void[], which raw-typed subclasses may cast to Void[].
     */
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        // onPreExecute runs before the parameters are stored and the future is queued, so it can
        // prepare state the work will read.
        onPreExecute();
        this.params = params == null || params.length == 0 ? (Params[]) new Void[0] : params;
        exec.execute(future);
        return this;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> executeOn(Executor exec, Params... params) {
        return executeOnExecutor(exec, params);
    }

    /**
     * Runs the task on the given executor with no parameters.
     */
    @SuppressWarnings("unchecked")
    public final BackgroundTask<Params, Progress, Result> execute(Executor exec) {
        return executeOnExecutor(exec);
    }

    /**
     * Marks the task cancelled, so onCancelled replaces onPostExecute, and stops it if it has not
     * started; mayInterruptIfRunning also interrupts a running worker.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the future is cancelled, so a result already posted but not yet
        // delivered goes to onCancelled.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    protected void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    protected Result doInBackground(Params... params) {
        return doWork(params);
    }

    @SuppressWarnings("unchecked")
    protected Result doWork(Params... params) {
        return runTask(params);
    }

    @SuppressWarnings("unchecked")
    protected Result runTask(Params... params) {
        return null;
    }

    protected void onPostExecute(Result result) {
        handleResult(result);
    }

    protected void handleResult(Result result) {
        onResult(result);
    }

    protected void onResult(Result result) {
    }

    protected void onCancelled() {
    }
}

package com.ixnotec.dragon.toolkit.oem.api.internal;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs posted work on a background thread of its own, one task at a time in posting order. A
 * TaskRunnable's result is handed to its onPostRun on the looper of the thread that created this
 * handler (the main looper if that thread has none).
 */
public class AsyncTaskHandler {

    /**
     * Work split in two: run() on the background thread, onPostRun() with its result on the
     * creator's looper.
     */
    public interface TaskRunnable<T> {
        public T run();

        public void onPostRun(T result);
    }

    private final ExecutorService _executor;
    private final Handler _resultHandler;
    private final LinkedList<Future<?>> _pending = new LinkedList<Future<?>>();
    /**
     * Guarded by _pending. cancelAll bumps it; a result is delivered only if the generation read
     * at posting is still current.
     */
    private int _generation;

    public AsyncTaskHandler() {
        Looper looper = Looper.myLooper();
        // Without a looper on the creating thread, results go to the main thread.
        _resultHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // A single thread gives one task at a time, in posting order.
        _executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "AsyncTaskHandler");
                // Daemon, so a queued or running task does not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * No result to deliver, but cancelAll still drops it if it has not started.
     */
    public void post(final Runnable runnable) {
        submit(runnable);
    }

    public <T> void post(final TaskRunnable<T> task) {
        final int generation;
        synchronized (_pending) {
            // Read at posting: a cancelAll after this but before delivery stops onPostRun.
            generation = _generation;
        }
        submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; if it throws, onPostRun is never called and submit
                // logs the failure.
                final T result = task.run();
                _resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the result thread, so a cancelAll made there before this runs
                        // stops delivery.
                        synchronized (_pending) {
                            // Results of tasks cancelled after they ran are not delivered.
                            if (generation != _generation) {
                                return;
                            }
                        }
                        task.onPostRun(result);
                    }
                });
            }
        });
    }

    /**
     * Drops every task not yet started and every result not yet delivered. A task already
     * running completes, but its result is not delivered.
     */
    public void cancelAll() {
        synchronized (_pending) {
            _generation++;
            for (Future<?> future : _pending) {
                // false: a running task is not interrupted.
                future.cancel(false);
            }
            _pending.clear();
        }
    }

    private void submit(final Runnable runnable) {
        synchronized (_pending) {
            // The Future is known only after submit returns, so the wrapper reads it from this
            // holder. Holding _pending across submit and add blocks the wrapper's remove until the
            // add is done.
            final Future<?>[] self = new Future<?>[1];
            Runnable wrapper = new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        Logger.error(AsyncTaskHandler.this, "Task failed", t);
                    } finally {
                        synchronized (_pending) {
                            // Keeps only unfinished tasks in _pending; removing an absent Future
                            // does nothing.
                            _pending.remove(self[0]);
                        }
                    }
                }
            };
            self[0] = _executor.submit(wrapper);
            _pending.add(self[0]);
        }
    }
}

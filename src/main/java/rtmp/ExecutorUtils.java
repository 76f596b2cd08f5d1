package rtmp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Executor helpers.
 */
public final class ExecutorUtils {

    private ExecutorUtils() {
    }

    /** @return an executor with one daemon thread of the given name */
    public static ExecutorService getExecutor(final String name) {
        // The factory gets the name with a dash added, so "io" becomes "io-".
        return Executors.newSingleThreadExecutor(new ThreadFactories.PriorityThreadFactory(name + "-"));
    }

    /**
     * @return an executor that runs the given tasks on {@code executor} one at a time, in the order
     *         given; shutting it down shuts down {@code executor} after the tasks already given
     */
    public static ExecutorService wrap(final ExecutorService executor) {
        return new SerialExecutor(executor);
    }

    /**
     * Runs the given tasks on target one at a time, in the order given. At most one drain task is
     * queued on target at once, and it runs every queued command before it clears running.
     */
    private static final class SerialExecutor extends AbstractExecutorService {

        private final ExecutorService target;
        private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
        private boolean running = false;
        private volatile boolean shutdown = false;

        SerialExecutor(ExecutorService target) {
            this.target = target;
        }

        @Override
        public synchronized void execute(Runnable command) {
            if (shutdown) {
                throw new RejectedExecutionException("shut down");
            }
            queue.add(command);
            // Only one drain is scheduled at a time. drain clears running under this same lock
            // once the queue is empty, so a task added after that schedules a new drain.
            if (!running) {
                running = true;
                target.execute(new Runnable() {
                    @Override public void run() {
                        drain();
                    }
                });
            }
        }

        private void drain() {
            while (true) {
                final Runnable next;
                // Polling and clearing running share the lock with execute, so a command cannot be
                // queued while no drain is left to take it.
                synchronized (this) {
                    next = queue.poll();
                    if (next == null) {
                        running = false;
                        return;
                    }
                }
                try {
                    // The task runs outside the lock, so it may call execute without blocking.
                    next.run();
                } catch (RuntimeException e) {
                    final Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, e);
                }
            }
        }

        @Override
        public void shutdown() {
            // Only new tasks are rejected. Tasks already queued still run, because a drain already
            // given to target may still finish after target.shutdown.
            shutdown = true;
            target.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            shutdown = true;
            final List<Runnable> left;
            synchronized (this) {
                // The queue is copied and emptied under the lock, so a drain in progress finds it
                // empty after its current task.
                left = new ArrayList<Runnable>(queue);
                queue.clear();
            }
            target.shutdownNow();
            return left;
        }

        @Override
        public boolean isShutdown() {
            return shutdown;
        }

        @Override
        public boolean isTerminated() {
            return target.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return target.awaitTermination(timeout, unit);
        }
    }
}

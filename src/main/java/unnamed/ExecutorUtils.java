/*
 * Supplies a ThreadFactory whose threads share one counter for their names and lower their own
 * priority before running the task.
 */
package unnamed;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExecutorUtils {

    private ExecutorUtils() {
    }

    /** Makes worker threads ("worker-1", "worker-2", ...) that run at background priority. */
    public static class WorkerThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    // Process.setThreadPriority with one argument applies to the calling thread,
                    // so it must run on the new thread itself, before r.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, "worker-" + count.incrementAndGet());
        }
    }
}

// Stand-in for the host thread pools: real executors of daemon threads carrying the caller's context.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOGGER = LogFactory.getLog(ThreadPools.class);

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, Executors.newFixedThreadPool(size, daemonThreads(name)));
    }

    /**
     * Runs the task once, on a new daemon thread named after the caller's name.
     */
    public static void executeOnce(String name, Runnable task) {
        daemonThreads(name).newThread(withCallerContext(name, task)).start();
    }

    /**
     * Captures a copy of the current thread's RequestContext now; the returned task installs it
     * on the thread that runs it, logs a failure instead of losing it, and then restores that
     * thread's own context.
     */
    static Runnable withCallerContext(String name, Runnable task) {
        final RequestContext callerContext = RequestContext.get().copy();
        return () -> {
            RequestContext workerContext = RequestContext.get();
            RequestContext.set(callerContext);
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOGGER.error("Task of thread pool " + name + " failed.", e);
            } finally {
                RequestContext.set(workerContext);
            }
        };
    }

    private static ThreadFactory daemonThreads(String name) {
        final AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}

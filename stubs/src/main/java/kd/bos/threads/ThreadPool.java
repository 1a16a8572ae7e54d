// Stand-in for the host thread pool: a real executor whose tasks run with the caller's context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {

    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    /**
     * The task runs on a pool thread with a copy of the submitting thread's RequestContext.
     */
    public void execute(Runnable task) {
        executor.execute(ThreadPools.withCallerContext(name, task));
    }
}

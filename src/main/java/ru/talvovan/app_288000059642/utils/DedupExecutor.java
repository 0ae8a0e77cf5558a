package ru.talvovan.app_288000059642.utils;

import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ThreadPoolExecutor с дедупликацией задач.
 * Если одна и та же Runnable уже стоит в очереди и ещё не начала выполняться —
 * повторная постановка игнорируется.
 */
public class DedupExecutor extends ThreadPoolExecutor {

    /**
     * Tasks are matched by Runnable equals/hashCode, which is instance identity unless the task
     * class overrides them.
     */
    private HashSet<Runnable> pendingTasks = new HashSet<>();
    private static DedupExecutor instance;

    private DedupExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                          TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public static synchronized DedupExecutor getInstance() {
        if (instance == null) {
            int processors = 4;
            try { processors = Runtime.getRuntime().availableProcessors(); } catch (Exception e) {}
            // Core and max are both the processor count, or 4 if the call throws, and the queue is
            // unbounded. The pool is therefore fixed-size, and the keep-alive has no effect unless
            // core thread timeout is enabled.
            instance = new DedupExecutor(processors, processors, 10, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>());
        }
        return instance;
    }

    /**
     * Выполнить задачу с дедупликацией.
     * Если такая же Runnable уже ждёт в очереди — повторно не ставится.
     *
     * @param command задача
     */
    public void executeUnique(Runnable command) {
        if (command == null) return;
        synchronized (pendingTasks) {
            if (pendingTasks.contains(command)) return;
            pendingTasks.add(command);
        }
        execute(command);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        if (r == null) return;
        synchronized (pendingTasks) {
            // Removal happens just before the run, so the same task can be queued again while it
            // is executing.
            pendingTasks.remove(r);
        }
    }
}

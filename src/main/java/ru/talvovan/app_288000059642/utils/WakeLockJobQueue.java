/*
 * Runs queued Runnable jobs one at a time on a single background thread, each as soon as it is
 * due, and holds a partial wake lock while jobs added through addWakeLockJob are pending. The
 * static add, move and remove methods change the shared queue and due times under the taskQueue
 * lock, start or replace the thread through ensureThread, and notify it. The thread's loop takes
 * the first due job through nextTask or waits until the earliest due time. It runs the job outside
 * the lock, then releases the wake lock once no wake-lock job is queued or running. Each add
 * removes the job first, so a job is queued only once.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

public class WakeLockJobQueue extends Thread {
    public static String TAG = "ONETHREAD";
    /**
     * Pending jobs in list order; this list is also the lock and the wait/notify monitor for all
     * queue state.
     */
    private static ArrayList<Runnable> taskQueue = new ArrayList();
    /**
     * Absolute due time in ms since the epoch for each delayed job; a queued job with no entry is
     * due at once.
     */
    private static HashMap<Runnable, Long> scheduledTimes = new HashMap();
    /**
     * Wake-lock jobs that are queued or running; the lock is released when this set empties after
     * a run. Where both monitors are held, this one is taken after taskQueue.
     */
    private static HashSet<Runnable> activeTasks = new HashSet();
    private static volatile PowerManager.WakeLock wakeLock = null;
    private static WakeLockJobQueue instance = null;
    /**
     * Written by nextTask when nothing is due: the earliest delayed job and the ms left until it,
     * which run uses to time its wait.
     */
    private static Runnable nextDelayedTask;
    private static long nextDelayMs;

    private WakeLockJobQueue() {
    }

    /**
     * Clears any due time and puts the job first, so it runs next, ahead of other due jobs.
     */
    public static void moveToFront(Runnable runnable) {
        synchronized (taskQueue) {
            ensureThread();
            taskQueue.remove(runnable);
            scheduledTimes.remove(runnable);
            taskQueue.add(0, runnable);
            taskQueue.notify();
        }
    }

    /**
     * Records the job as holding the wake lock, acquires a partial wake lock (level 1) if none is
     * held, and schedules the job after at most 200 ms. For example, delayMs 5000 runs it after
     * 200 ms and delayMs 50 after 50 ms. Without a context, or if acquiring fails, the job is
     * still scheduled but no lock is held.
     */
    public static void addWakeLockJob(Runnable runnable, int delayMs, Context context) {
        synchronized (taskQueue) {
            ensureThread();
            int min;
            try {
                synchronized (activeTasks) {
                    activeTasks.add(runnable);
                    if (wakeLock != null) {
                        min = delayMs > 200 ? 200 : delayMs;
                    } else {
                        if (context == null) {
                            context = ApplicationCustom.getAppContext();
                        }
                        if (context == null) {
                            String job = runnable != null ? runnable.toString() : "(null)";
                            AppLogger.logInfo(TAG, new StringBuilder().append("!!!! error no context for addJobToWakeLock job=").append(job).toString());
                            min = delayMs > 200 ? 200 : delayMs;
                        } else {
                            PowerManager powerManager = (PowerManager) context.getSystemService("power");
                            if (powerManager != null) {
                                try {
                                    wakeLock = powerManager.newWakeLock(1, SessionManager.buildWakeLockTag("1thread_wake_lock"));
                                    wakeLock.acquire();
                                } catch (Exception e) {
                                    wakeLock = null;
                                }
                            }
                            min = delayMs > 200 ? 200 : delayMs;
                        }
                    }
                }
            } catch (Throwable th) {
                // If registering throws, the job is still scheduled before the error is passed on.
                addDelayedJob(runnable, delayMs > 200 ? 200 : delayMs);
                throw th;
            }
            addDelayedJob(runnable, min);
        }
    }

    /**
     * Drops any due time and appends the job, so it runs once the due jobs ahead of it have run.
     */
    public static void addJob(Runnable runnable) {
        synchronized (taskQueue) {
            ensureThread();
            taskQueue.remove(runnable);
            scheduledTimes.remove(runnable);
            taskQueue.add(runnable);
            taskQueue.notify();
        }
    }

    /**
     * A job that is already queued moves to the end with the new due time.
     */
    public static void addDelayedJob(Runnable runnable, int delayMs) {
        synchronized (taskQueue) {
            ensureThread();
            taskQueue.remove(runnable);
            scheduledTimes.put(runnable, Long.valueOf(System.currentTimeMillis() + ((long) delayMs)));
            taskQueue.add(runnable);
            taskQueue.notify();
        }
    }

    // Times are in seconds; a currentTime of 0 means the server time is used.
    public static void addJobAtInterval(Runnable runnable, int time, int currentTime) {
        int now = currentTime == 0 ? NClient.getElapsedSeconds() : currentTime;
        int delay = time - now;
        if (delay <= 0) {
            addJob(runnable);
        } else {
            // The delay is in seconds and is converted for addDelayedJob. For example, time 1000 and
            // now 940 give 60000 ms.
            addDelayedJob(runnable, delay * 1000);
        }
    }

    /**
     * Schedules the job once, at the smallest time in the collection; for example, {1200, 900,
     * 1500} gives 900. A null or empty collection schedules nothing.
     */
    public static void addJobAfterTimes(Runnable runnable, Collection<Integer> collection, int currentTime) {
        if (collection != null && !collection.isEmpty()) {
            int earliest = 0;
            for (Integer num : collection) {
                if (earliest == 0 || earliest > num.intValue()) {
                    earliest = num.intValue();
                }
            }
            addJobAtInterval(runnable, earliest, currentTime);
        }
    }

    /**
     * Callers hold the taskQueue lock, so only one thread is started. A thread that has ended,
     * after an interrupt or an uncaught error, is replaced on the next add.
     */
    private static void ensureThread() {
        if (instance == null) {
            instance = new WakeLockJobQueue();
            instance.start();
        } else if (instance.getState() == State.TERMINATED) {
            AppLogger.logInfo(TAG, "Thread TERMINATED. so, run new");
            instance = new WakeLockJobQueue();
            instance.start();
        }
    }

    /**
     * Forgets all wake-lock jobs and releases the lock. It is called when the queue is empty yet
     * the lock is held, and when the thread stops.
     */
    private void clearWakeLocks() {
        AppLogger.logInfo(TAG, "clearWakelocksIfNeeded");
        try {
            if (wakeLock != null) {
                synchronized (activeTasks) {
                    activeTasks.clear();
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        } catch (Exception e) {
        }
    }

    public static boolean isQueued(Runnable runnable) {
        if (taskQueue == null) {
            return false;
        }
        synchronized (taskQueue) {
            return taskQueue.contains(runnable);
        }
    }

    // Returns the first task that is due; otherwise remembers the next delayed task and its delay.
    private static Runnable nextTask() {
        nextDelayedTask = null;
        long currentTimeMillis = System.currentTimeMillis();
        nextDelayMs = 0;
        Long earliestTime = Long.valueOf(0);
        // Jobs are checked in list order, so the first due job wins even if a later one has been
        // overdue longer.
        for (int i = 0; i < taskQueue.size(); i++) {
            Runnable runnable = (Runnable) taskQueue.get(i);
            Long l = (Long) scheduledTimes.get(runnable);
            if (l == null || l.longValue() <= currentTimeMillis) {
                return runnable;
            }
            if (earliestTime.longValue() == 0 || l.longValue() < earliestTime.longValue()) {
                nextDelayedTask = runnable;
                earliestTime = l;
            }
        }
        // For example, at now 1000 with A due at 1500 and B due at 1200, B is remembered with a
        // wait of 200 ms.
        if (nextDelayedTask != null) {
            nextDelayMs = earliestTime.longValue() - currentTimeMillis;
        }
        return null;
    }

    public static WakeLockJobQueue getInstance() {
        return instance;
    }

    /**
     * Removes every copy of the job and its due time; the notify lets the thread recompute its
     * wait.
     */
    public static void removeJob(Runnable runnable) {
        synchronized (taskQueue) {
            while (taskQueue.remove(runnable)) {
                scheduledTimes.remove(runnable);
            }
            taskQueue.notify();
        }
    }

    @Override
    public void run() {
        // Thread.run without a target does nothing.
        super.run();
        while (!isInterrupted()) {
            try {
                Runnable task;
                synchronized (taskQueue) {
                    task = nextTask();
                    if (task == null) {
                        if (nextDelayMs > 0) {
                            AppLogger.logDebug(TAG, "delay for task:" + nextDelayedTask + " ms: " + nextDelayMs);
                            // A notify from any add or remove ends the wait early, and the loop
                            // then picks a job again.
                            taskQueue.wait(nextDelayMs);
                        } else {
                            if (wakeLock != null) {
                                AppLogger.logInfo(TAG, "!!! wakelock error detected - no jobs");
                                clearWakeLocks();
                            }
                            AppLogger.logDebug(TAG, "wait for tasks:");
                            // With no jobs at all, wake-lock jobs still recorded are dropped and
                            // the thread idles for up to 150 s.
                            taskQueue.wait(150000);
                        }
                    } else {
                        taskQueue.remove(task);
                    }
                }
                if (task != null) {
                    AppLogger.logDebug(TAG, "run task: " + task);
                    JobWorker.pushTask(task);
                    try {
                        // The job runs outside the queue lock so that other threads can add jobs
                        // while it runs; its exceptions are logged and do not stop the thread.
                        task.run();
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        AppLogger.logInfo(TAG, "!!! active job except = " + e.getMessage());
                    } finally {
                        JobWorker.removeTask(task);
                    }
                    AppLogger.logDebug(TAG, "done task: " + task);
                    synchronized (taskQueue) {
                        synchronized (activeTasks) {
                            // A job that was queued again, by itself or by another thread, keeps
                            // its wake-lock entry, so the lock stays held for its next run.
                            if (!taskQueue.contains(task)) {
                                activeTasks.remove(task);
                            }
                            if (wakeLock != null && activeTasks.size() == 0) {
                                AppLogger.logInfo(TAG, "take off WakeLock");
                                wakeLock.release();
                                wakeLock = null;
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during a wait ends the thread and releases the wake lock; other
                // exceptions are logged and the loop goes on.
                AppLogger.logErrorWithThrowable(TAG, "STOPPED:", e);
                clearWakeLocks();
                return;
            } catch (Exception e) {
                AppLogger.logErrorWithThrowable(TAG, "run:", e);
            }
        }
    }
}

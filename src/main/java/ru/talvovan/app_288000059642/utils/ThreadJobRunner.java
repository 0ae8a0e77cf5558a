/*
 * Runs each Runnable on its own thread and folds repeated requests for the same job together.
 * runJob starts a thread only when the job is not already in runningJobs. Otherwise it marks the
 * job in restartJobs, and the running JobThread runs it once more after a 100 ms pause.
 * runJobWithWakeLock also adds the job to wakeLockJobs and holds one shared partial wake lock,
 * which releaseJob drops once the last such job ends. Locks are always taken runningJobs before
 * restartJobs.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashSet;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.network.SessionManager;

public class ThreadJobRunner {
    /**
     * Jobs that need the device kept awake; the wake lock lives while this set is non-empty.
     */
    private static HashSet<Runnable> wakeLockJobs = new HashSet<>();

    private static HashSet<Runnable> runningJobs = new HashSet<>();
    /**
     * Jobs asked for again while already running; being a set, several such requests collapse into
     * a single rerun.
     */
    private static HashSet<Runnable> restartJobs = new HashSet<>();

    /**
     * Each JobThread is added before its thread starts and removed in its run's finally block.
     */
    private static HashSet<JobThread> activeThreads = new HashSet<>();

    private static volatile PowerManager.WakeLock wakeLock = null;

    public static class JobThread implements Runnable {
        private Runnable job;
        private Thread thread;

        public JobThread(Runnable job) {
            this.job = job;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    this.job.run();
                    // Both locks are held across the check and the removal, so a runJob call
                    // cannot slip a restart request in between and have it lost.
                    synchronized (ThreadJobRunner.runningJobs) {
                        synchronized (ThreadJobRunner.restartJobs) {
                            if (!ThreadJobRunner.restartJobs.contains(this.job)) {
                                ThreadJobRunner.runningJobs.remove(this.job);
                                ThreadJobRunner.releaseJob(this.job);
                                return;
                            }
                            // the job was requested again while running: run it once more
                            AppLogger.logInfo("IndvThrd:", "restarting job " + this.job);
                            ThreadJobRunner.restartJobs.remove(this.job);
                        }
                    }
                    Thread.sleep(100L);
                }
            } catch (Exception e) {
                // On failure the job is dropped from both sets, so any pending restart request is
                // discarded along with it.
                AppLogger.logErrorWithThrowable("IndvThrd:", "failed job " + this.job, e);
                synchronized (ThreadJobRunner.runningJobs) {
                    ThreadJobRunner.runningJobs.remove(this.job);
                    synchronized (ThreadJobRunner.restartJobs) {
                        ThreadJobRunner.restartJobs.remove(this.job);
                    }
                    ThreadJobRunner.releaseJob(this.job);
                }
            } finally {
                synchronized (ThreadJobRunner.activeThreads) {
                    ThreadJobRunner.activeThreads.remove(this);
                }
            }
        }
    }

    private static void releaseJob(Runnable runnable) {
        synchronized (wakeLockJobs) {
            wakeLockJobs.remove(runnable);
            // The lock is released only when no wake-lock job remains, and the field is cleared so
            // the next runJobWithWakeLock acquires a fresh lock.
            if (wakeLock != null && wakeLockJobs.size() <= 0) {
                AppLogger.logInfo("IndvThrd:", "remove wakeLock!");
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    public static void runJob(Runnable runnable) {
        synchronized (runningJobs) {
            // Membership follows the Runnable's equals and hashCode, so the same instance
            // submitted twice counts as one job.
            if (runningJobs.contains(runnable)) {
                synchronized (restartJobs) {
                    restartJobs.add(runnable);
                }
                return;
            }
            runningJobs.add(runnable);
        }
        JobThread jobThread = new JobThread(runnable);
        synchronized (activeThreads) {
            activeThreads.add(jobThread);
        }
        jobThread.thread = new Thread(jobThread);
        jobThread.thread.start();
    }

    /**
     * With no context from the argument or the application, the job is logged and not run at all;
     * with no PowerManager, it runs without a wake lock.
     */
    public static void runJobWithWakeLock(Runnable runnable, Context context) {
        synchronized (wakeLockJobs) {
            wakeLockJobs.add(runnable);
            if (wakeLock == null) {
                if (context == null) {
                    context = ApplicationCustom.getAppContext();
                    if (context == null) {
                        AppLogger.logError("IndvThrd:", "!!!! error no context for addJobToWakeLock job=" + (runnable != null ? runnable.toString() : "(null)"));
                        wakeLockJobs.remove(runnable);
                        return;
                    }
                }
                PowerManager powerManager = (PowerManager) context.getSystemService("power");
                if (powerManager != null) {
                    // Level 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU on; acquire
                    // is called with no timeout, so only releaseJob ends it.
                    wakeLock = powerManager.newWakeLock(1, SessionManager.buildWakeLockTag("IndThread_wake_lock"));
                    wakeLock.acquire();
                }
            }
        }
        // runJob is called after the wakeLockJobs lock is released; if the job is already running,
        // it is queued for a rerun, and its wake-lock release comes when that rerun ends.
        runJob(runnable);
    }
}

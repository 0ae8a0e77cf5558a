/*
 * Runs one background thread that watches a shared queue of soft references to job objects and
 * publishes through EventBus whether a job is pending and its title. Callers add jobs with
 * enqueue, which starts or replaces the thread under the queue lock, and take them off with
 * removeTask; the thread itself only peeks at the head. Separate static counters track sets of
 * waiting and active keys. A nesting depth with a message and one callback marks long-running
 * work. Each of these posts an event when it changes.
 */
package ru.talvovan.app_288000059642.utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.app_288000059642.network.NetJob;

public class JobWorker extends Thread {

    public static String TAG="HARD";

    private static JobWorker worker;

    public static volatile boolean jobExists = false;
    public static String jobTitle = "";
    public static String jobMessage = "";
    /**
     * Soft references let the collector drop a queued job; the worker purges cleared entries
     * through removeTask(null). This list is also the monitor for every wait and notify.
     */
    private static ArrayList<SoftReference<Object>> tasks = new ArrayList<>();
    private static int jobDepth = 0;
    private static Runnable jobCallback = null;

    private static HashSet<String> waitingKeys = new HashSet<>();
    private static int waitingCount = 0;
    private static HashSet<String> activeKeys = new HashSet<>();
    private static int activeCount = 0;

    /**
     * The count follows the set size, so only a key actually removed decrements it. Whenever the
     * count is zero or below after the call, an event with a null key is posted, even if this key
     * was not present.
     */
    public static void removeActiveKey(String key){
        if(activeKeys.remove(key)){
            activeCount--;
            EventBus.post(21, 0, 1, key);
        }
        if(activeCount <= 0){
            activeCount = 0;
            EventBus.post(21, 0, 1, null);
        }
    }

    public static void addActiveKey(String key){
        if(activeKeys.add(key)){
            activeCount++;
            EventBus.post(21, 0, 0, key);
        }
    }

    public static boolean isJobRunning(){
        return jobDepth > 0;
    }

    /**
     * Called under the queue lock from enqueue, so two enqueues cannot both start a thread. A
     * terminated worker is replaced by a new instance because a Thread can be started only once.
     */
    private static void ensureWorker(){
        if(worker == null){
            worker = new JobWorker();
        }else
        if(worker.getState() == Thread.State.TERMINATED){
            AppLogger.logError(TAG, "Thread TERMINATED. so, run new");
            worker = new JobWorker();
        }
        else{
            return;
        }
        worker.start();
    }

    private JobWorker() {
        super();
    }

    public static void removeWaitingKey(String key){
        if(waitingKeys.remove(key)){
            waitingCount--;
            EventBus.post(20, 0, 1, key);
        }
        if(waitingCount <= 0){
            waitingCount = 0;
            EventBus.post(20, 0, 1, null);
        }
    }

    public static void addWaitingKey(String key){
        if(waitingKeys.add(key)) {
            waitingCount++;
            EventBus.post(20, 0, 0, key);
        }
    }

    private static String describeTask(Object task){
        if(task == null) return "";
        if(task instanceof NetJob) {
            NetJob job = (NetJob) task;
            return job.getDebugName();
        }else{
            return task.toString();
        }
    }

    public static void pushTask(Object netJob){
        enqueue(netJob);
    }

    public static void removeTask(Object netJob){
        synchronized (tasks) {
            for (Iterator<SoftReference<Object>> it = tasks.iterator(); it.hasNext(); ) {
                SoftReference<Object> ref = it.next();
                // Also drops any entry whose referent is gone, so removeTask(null) purges only
                // cleared references and null entries. The notify wakes the worker and cuts its
                // wait short.
                if(ref == null || ref.get() == null || ref.get() == netJob) {
                    it.remove();
                }
            }
            tasks.notify();
        }
    }

    public static void enqueue(Object netJob) {
        synchronized (tasks) {
            ensureWorker();
            SoftReference<Object> ref = new SoftReference<>(netJob);
            tasks.add(ref);
            tasks.notify();
        }
    }

    public static void enqueueAndMarkExists(Object o) {
        setJobExists(o != null);
        enqueue(o);
    }

    /**
     * Runs the stored callback at most once and clears it afterwards. A later startJobWithCallback
     * replaces it, including with null.
     */
    public static void runJobCallback(){
        if(jobCallback != null) {
            jobCallback.run();
            jobCallback = null;
        }
    }

    /**
    * Завершаем работу для тяжёлых jobs
    **/
    public static void endJob(){
        // Pairs with startJob. The depth never goes below zero, and the end event is posted only
        // when the depth reaches zero.
        jobDepth--;
        if(jobDepth <= 0){
            jobDepth = 0;
            jobMessage = "";
            EventBus.post(19, 0, 0, null);
        }
    }

    /**
    * Начинает работу для тяжёлых jobs
    * @param message Текущее сообщение
    **/
    public static void startJob(String message){
        startJobWithCallback(message, null);
    }

    public static void startJobWithCallback(String message, Runnable callback){

        jobDepth++;
        jobMessage = message;
        jobCallback = callback;
        if(jobMessage == null) jobMessage = "";
        EventBus.post(19, jobDepth, 0, null);

    }

    private static void setJobExists(boolean val){
        if(jobExists == val) return;
        jobExists = val;
        if(!jobExists) jobTitle = "";
        AppLogger.logInfo("HARDJOB", String.format("title=%s exist=%s", jobTitle, String.valueOf(jobExists)));
        EventBus.post(18, jobExists ? 1 : 0, 0, null);
    }

    @Override
    public void run() {
        super.run();
        while (!isInterrupted()) {
            SoftReference<Object> next = null;
            try {
                // The head is only peeked here. The 400 ms pause lets removeTask take it off
                // before the second check. That check reports the job as existing only if the same
                // reference is still queued and alive.
                synchronized (tasks) { // только перед этим блоком можно взять новую задачу
                    if(tasks.size() == 0){
                        AppLogger.logVerbose(TAG, "wait for tasks:");
                        setJobExists(false);
                        tasks.wait(150000); // ждём новую задачу не более 150 секунд
                    }else{
                        // пока ещё не извлекаем
                        next = tasks.get(0);
                        if(next != null && next.get() == null) next = null;
                    }
                }
                if(next == null){
                    removeTask(null);
                }else {
                    Thread.sleep(400);  // погоди 400 мс чтобы взять ещё.
                    synchronized (tasks) {
                        boolean success = next != null && tasks.contains(next) && next.get() != null;
                        if(success) {
                            jobTitle = describeTask(next.get());
                        }
                        setJobExists(success);
                        // The 1200 ms wait limits how often the flag is re-evaluated; enqueue and
                        // removeTask notify and end it early.
                        tasks.wait(1200); // не даём часто эвентить ....
                    }
                }
            }catch(InterruptedException ie){
                // Interrupting the thread ends the loop. Any other exception is logged and the
                // loop continues with its next pass.
                AppLogger.logErrorWithThrowable(TAG, "STOPPED:", ie);
                break;  // обычный выход по INTERRUPT
            }catch(Exception e){
                AppLogger.logErrorWithThrowable(TAG, "run:", e);
            }
        }
    }
}

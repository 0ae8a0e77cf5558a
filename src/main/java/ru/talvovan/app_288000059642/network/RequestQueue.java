/*
 * Queues history requests for channels or users in a static set and turns each prepared one into a
 * ProtocolMessage job on NClient once the client is online and the subscription is ready. A
 * PendingRequest moves from PREPARED to SENT when the client accepts its job, and then to 2 on
 * success, to DONE when complete invokes its onJobDone, or to ERROR on failure. EventBus event 93
 * puts ERROR requests back to PREPARED and retries them. cleanupTask runs 400 ms after DONE or
 * ERROR, removes DONE entries, and takes the instance off JobWorker once nothing is in flight.
 * Every access to pendingSet locks on the set.
 */
package ru.talvovan.app_288000059642.network;

import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.appinfo.MsgSubscr;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

/**
 * Очередь исходящих отложенных запросов.
 * Хранит элементы ожидающие отправки, инициирует их отправку при возможности,
 * слушает сообщения EventBus для пробуждения.
 */
public class RequestQueue {

    /**
     * Duplicates are detected with the set's equals and hashCode of the requests.
     */
    private static HashSet<PendingRequest> pendingSet = new HashSet<>();
    /**
     * Incremented for each packet built and used as numId, so complete(19, numId) can find the job
     * again.
     */
    private static int nextId = 8888;
    private static RequestQueue instance;

    static{
        // On event 93, ERROR requests are reset to PREPARED and prepared ones are counted. A send
        // is attempted only when at least one is waiting.
        EventBus.addPending(93,
                new Runnable() {
                    @Override
                    public void run() {
                        int count=0;
                        synchronized (pendingSet) {
                            for (PendingRequest req:pendingSet){
                                if (req.state== PendingRequest.STATE_ERROR)
                                {
                                    req.state= PendingRequest.STATE_PREPARED;
                                }
                                if (req.state== PendingRequest.STATE_PREPARED){
                                    count++;
                                }
                            }
                        }
                        if (count>0) {
                            scheduleSend();
                        }
                    }
                });
    }

    private static Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            // Removes DONE requests and counts those still in flight, meaning SENT or 2. When none
            // remain, the worker task is removed.
            int count=0;
            synchronized (pendingSet) {
                Iterator<PendingRequest> iterator = pendingSet.iterator();
                while (iterator.hasNext()){
                    PendingRequest req= iterator.next();
                    if (req.state==PendingRequest.STATE_DONE){
                        iterator.remove();
                    }
                    else if(req.state==PendingRequest.STATE_SENT || req.state==2){
                        count++;
                    }
                }
            }
            if(count==0){
                JobWorker.removeTask(getInstance());
            }
        }
    };

    private static void enqueue(PendingRequest request) {
        synchronized (pendingSet) {
            // A request already in the set is ignored, and no send is attempted for it.
            if (pendingSet.contains(request)) return;
            pendingSet.add(request);
        }
        scheduleSend();
    }

    private static void scheduleSend() {
            sendPending();
    }

    private static RequestQueue getInstance() {
        // The single lazily created instance serves as the task key for JobWorker.
        if(instance==null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    private static ProtocolMessage buildPacket(PendingRequest request) {
        ProtocolMessage job = null;
        // An id is consumed on every call, even when the kind is unknown and null is returned.
        int id = nextId++;
        if (request.kind == PendingRequest.CHANNEL) {
            // requestChannelHistory stores forumID as x and webSerId as y. For example, forumID 7
            // and webSerId 3 give the description "request forum history 7:3 ".
            job = new ProtocolMessage.LinkedMessage(104, request.y, request.x, request.weight, 40);
            job.description = String.format("request forum history %d:%d ", request.x, request.y);
            job.tag = 1868775;
            job.debugInfo= String.format("История канала>%d:%d",request.x, request.y);
            job.setCallback(ForumModule.instance);
        } else if (request.kind == PendingRequest.USER) {
            job = new ProtocolMessage.IndexedMessage(request.y, request.weight, 40);
            job.setCallback(MsgSubscr.instance);
            job.description = String.format("reqMsgHistory %d date=%d", request.y, request.weight);
            job.tag = request.y;
            job.debugInfo=String.format("История пользователя>%d", job.tag);
        }
        if (job != null) {
            job.serId = 19;
            job.numId = id;
            // The close listener runs when release dispatches message 15. setQueue registers the
            // request in activeJobs, so complete(19, id) calls its onJobDone.
            job.setCloseListener(request.onFinished);
            job.setQueue(request);
        }
        return job;
    }

    /**
     * Добавляет запрос истории канала в очередь отложенных запросов и пытается отправить его.
     */
    public static void requestChannelHistory(int forumID, int webSerId, int datetime) {
        enqueue(new PendingRequest(webSerId, forumID, datetime, PendingRequest.CHANNEL));
    }

    /**
     * Добавляет запрос истории диалога в очередь отложенных запросов и пытается отправить его.
     */
    public static void requestDateHistory(int sessionId, int date) {
        enqueue(new PendingRequest(2, sessionId, date, PendingRequest.USER));
    }


    private static void sendPending() {
        // When offline or not ready, requests stay PREPARED until the next enqueue or event 93.
        if (!NClient.isOnline() || !MainSubscr.isSubscrReady()) return;
        int count = 0;
        synchronized (pendingSet) {
            for (PendingRequest request : pendingSet) {
                if (request.state == PendingRequest.STATE_PREPARED) {
                    ProtocolMessage job = buildPacket(request);
                    // A job the client refuses leaves its request PREPARED for a later attempt.
                    if (NClient.getInstance().addJob(job)){
                        count++;
                        request.job = job;
                        request.state= PendingRequest.STATE_SENT;
                    }
                }
            }
        }
        if (count>0){
            // The worker task is registered only when at least one job was handed to the client.
            JobWorker.enqueueAndMarkExists(getInstance());
        }
    }

    public static class PendingRequest extends SessionManager.IntTriple implements NetJob.JobCallback {

        public static final int CHANNEL = 1;
        public static final int USER = 0;

        public static final int STATE_PREPARED = 0;
        public static final int STATE_SENT = 1;
        public static final int STATE_ERROR = 9;
        public static final int STATE_DONE = 3;
        /**
         * Runs during dispatch of message 15 and acts only while currentJob is this request's job.
         * On error, it forgets the job, marks ERROR and schedules cleanup, and the request then
         * waits for event 93 to retry. On success, it marks state 2 until onJobDone arrives.
         */
        public  Runnable onFinished = new Runnable() {
            @Override
            public void run() {
                if(NetJob.currentJob==job){
                    if(NetJob.currentJob.getErrorCode()==0){
                        if(NetJob.currentJob.isSuccess()) {
                            state = 2;
                        } else {
                            onJobDone(NetJob.currentJob);
                        }
                    } else {
                        job=null;
                        state=STATE_ERROR;
                        WakeLockJobQueue.addDelayedJob(cleanupTask, 400);
                    }
                }
            }
        };
        private int kind;
        private int state=STATE_PREPARED;
        /**
         * Compared by identity with the jobs passed to onFinished and onJobDone.
         */
        public Object job;

        public PendingRequest(int y, int x, int weight, int kind) {
            super(y, x, weight);
            this.kind = kind;
            job = null;
        }

        @Override
        public void onJobDone(NetJob job) {
            // Callbacks for any other job, such as an earlier attempt's, are ignored.
            if(this.job==job){
                state= STATE_DONE;
                this.job=null;
                WakeLockJobQueue.addDelayedJob(cleanupTask, 400);
            }
        }
    }
}

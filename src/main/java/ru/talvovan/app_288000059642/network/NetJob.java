/*
 * Sends a network job over an NClient connection, reads the server's reply type, and reports
 * completion through a chain of listeners. A job given a JobCallback through setQueue sits in the
 * shared activeJobs set until complete(serId, numId) matches it, and then that callback's
 * onJobDone runs. send records the job in the static currentJob and counts sends; subclasses
 * extend it to write and read data. release afterwards marks the job completed, clears its worker
 * and wake-lock state, and dispatches message code 15. JobGroup sends its children one after
 * another on the same connection and releases each right after it is sent.
 */
package ru.talvovan.app_288000059642.network;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.WakeLockManager;

public class NetJob {
    public static String TAG = "nJob";
    /**
     * Job с назначенным JobCallback, ожидающие завершения по serId/numId.
     */
    private static HashSet<NetJob> activeJobs = new HashSet<>();
    //Job по ключу
    static HashMap<String, NetJob> jobsByKey = new HashMap<>();
    /**
     * Set by send. JobGroup points it back at the group after each child, and
     * PendingRequest.onFinished compares it with its own job while message 15 is being dispatched.
     */
    public static NetJob currentJob;
    public static JobGroup currentGroup;
    public int errorCode = 0;
    public int pendingCount = 0;
    /**
     * ID Сессии для отправки запросов
     */
    public int serId = 0;
    /**
     * ID Запроса для отправки запросов
     */
    public int numId = 0;
    byte type = 0;
    protected PacketBuffer buffer = new PacketBuffer();
    public int tag = 0;
    public long timestamp=0;
    private boolean released = false;
    private boolean finalized = false;
    public Object tagObject = null;
    private MessageListener messageListener;
    public String description = "";
    public String debugInfo = null;
    public boolean reserved = false;
    public int useCount=0;
    /** Number of times the job was sent. */
    public int sendCount = 0;
    /** Set once the job was released after its last send. */
    public boolean completed = false;
    private JobCallback queue;
    private Handler handler;
    private Handler.Callback callback;
    private String key;
    private Runnable closeListener;

    /**
     * Удаляет указанную JOB из пула отслеживаемых Job (ожидающих ответа сервера)
     */
    public static void complete(int serId,int numId) {
        NetJob job=null;
        synchronized (activeJobs) {
            // An empty set returns at once, so no callback runs.
            if (activeJobs.size() <= 0) return;
            Iterator<NetJob> iterator = activeJobs.iterator();
            while (iterator.hasNext()) {
                NetJob item=iterator.next();
                if (item==null) {
                    iterator.remove();
                }
                else if(item.serId==serId && item.numId==numId){
                    iterator.remove();
                    job=item;
                }
            }
        }
        if (job != null) {
            if (job.queue != null) {
                job.queue.onJobDone(job);
            }
        }
    }

    public static void clearAll() {
        synchronized (activeJobs) {
            activeJobs.clear();
        }
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setCloseListener(Runnable closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Setting the same callback again does nothing. A non-null callback registers the job for
     * complete, and null unregisters it.
     */
    public void setQueue(JobCallback queue) {
        if (this.queue == queue) return;
        this.queue=queue;
        synchronized (activeJobs) {
            if (queue!=null) {
                activeJobs.add(this);
            } else {
                activeJobs.remove(this);
            }
        }
    }

    /**
     * Writes the class name, the description right after it with no separator, then the type name
     * and the error, each with a trailing comma. For example, a NetJob with description "x", type
     * 0 and errorCode 5 gives "NetJobx,error=5,", which toString wraps as "{NetJobx,error=5,}".
     */
    public void appendTo(StringBuilder sb) {
        sb.append(this.getClass().getSimpleName());
        if (this.description!=null && !this.description.isEmpty()) {
            sb.append(this.description);
            sb.append(',');
        }
        if (this.type != 0) {
            sb.append(NetworkCodes.typeName(this.type));
            sb.append(',');
        }
        if (this.errorCode != 0) {
            sb.append("error=");
            sb.append(this.errorCode);
            sb.append(',');
        }
    }

    /**
     * Разбирает тип ответа сервера
     *
     * @param typeTarget  ожидаемый тип в разобранных данных
     * @param typeCurrent тип в разобранных данных
     * @return false, если ответ не принят
     */
    boolean processReply(NClient client, byte typeCurrent, byte typeTarget) throws IOException, NetworkException {
        // The expected type is accepted. Type 2 reads three ints, logs them, echoes a type-2 byte
        // with the code back, and leaves errorCode set. Type 3 throws. Any unknown type sets
        // errorCode to -1.
        if (typeCurrent == typeTarget) {
            return true;
        } else if (typeCurrent == 2) {
            //S_ERROR
            errorCode = client.getInStream().readIntLogged();
            int p1 = client.getInStream().readIntLogged();
            int p2 = client.getInStream().readIntLogged();
            AppLogger.logError("JOB", this.toString() + " " + String.format("S_ERROR(e=%d,p1=%d,p2=%d,\"%s\")", errorCode, p1, p2, NetworkCodes.errorText(errorCode)));
            client.getOutStream().writeByteLogged((byte) 2);
            client.getOutStream().writeIntLogged(errorCode);
            client.getOutStream().flush();
            return false;
        } else if (typeCurrent == 3) {
            //S_ERROR_STR
            int code = client.getInStream().readIntLogged();
            throw new NetworkException(NetworkCodes.errorText(code), code);
        } else if (typeCurrent == 32) {
            // Type 32 is answered at once, and the reply job is put at the front of the client's
            // jobs. The next type byte is then read and checked again, so a run of several 32
            // bytes is answered one by one before the real reply is processed.
            ReplyHandler reply = new ReplyHandler(false);
            reply.send(client);
            client.addJobFirst(reply);
            byte real=client.getInStream().readSignedByte(0);
            return this.processReply(client,real,typeTarget);
        } else {
            errorCode = -1;
            return false;
        }

    }

    /**
     * Выполняет Job на переданном подключении.
     *
     * @param client объект сокета
     * @throws IOException                  ошибка записи в поток сокета
     * @throws InterruptedException         получен interrupted во время приостановки
     */
    public void send(NClient client) throws IOException, InterruptedException, NetworkException {
        // The base send does no I/O. Subclasses call it first, so currentJob and sendCount are
        // updated before any bytes are written.
        currentJob = this;
        sendCount++;
    }

    public void reset() {
        errorCode = 0;
        type = 0;
        buffer.reset();
    }

    /**
     * Отправляет сообщение обработчикам согласно настройкам.
     * <p>Если есть messageListener он получит сообщение первым.
     * <p> Если при этом messageListener вернет <code>true</code>, то сообщение считается обработанным,
     * иначе оно отправляется обработчику Handler.Callback или Handler.
     * <p> Если Handler.Callback вернет false или обработчиков нет, то сообщение будет отправлено в стандартный канал <code>EventBus</code>.
     */
    public void dispatch(int msgCode, int param1, int param2, Object object) {
        boolean deliver=reserved;
        boolean rv=false;
        // The listener sees every message first. When it returns true, nothing else runs,
        // including the close handling for code 15.
        if (messageListener != null) {
            rv = messageListener.onMessage(msgCode, param1, param2,object);
        }
        if (!rv) {

            // Code 15 is the one release dispatches. It runs the close listener and drops this
            // job's key before the callback or handler sees it.
            if(msgCode==15 ){
                if(closeListener!=null){
                    closeListener.run();
                }
                synchronized (jobsByKey) {
                    if(this.key!=null){
                        jobsByKey.remove(this.key);
                    }
                }
            }
            // A Handler.Callback takes precedence over a Handler. Posting to a Handler always
            // counts as handled, while a callback returning false falls through to the EventBus.
            if (callback!=null){
                Message msg=new Message();
                EventBus.fillMessage(msg, msgCode, param1,param2,object);
                rv=callback.handleMessage(msg);
            } else if(handler!=null){
                Message msg=new Message();
                EventBus.fillMessage(msg, msgCode, param1,param2,object);
                handler.sendMessage(msg);
                rv=true;
            }
            if (!rv){
                EventBus.post(msgCode, param1, param2, object);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Clearing both flags on collection removes the job from JobWorker and releases its wake
        // lock if either was still set.
        this.setFinalized(false);
        this.setReleased(false);
        super.finalize();
    }

    public void release() {
        // A failed job with a callback leaves activeJobs, so a later complete for its ids no
        // longer finds it and its onJobDone is not called.
        if(errorCode!=0 && queue!=null){
            synchronized (activeJobs) {
                activeJobs.remove(this);
            }
        }
        this.useCount++;
        this.completed = true;
        this.setFinalized(false);
        this.setReleased(false);
        // Dispatched last, so listeners already see completed set and useCount incremented. param1
        // carries the error code and the object is the job itself.
        dispatch(15, this.errorCode, 0, this);
    }

    public String getDebugName() {
        return this.debugInfo!=null?this.debugInfo:this.toString();
    }

    public Handler getHandler() {
        return handler;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText(){
        return NetworkCodes.errorText(this.errorCode);
    }

    public PacketBuffer getBuffer() {
        return buffer;
    }

    public String getKey() {
        return key;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isFinalized() {
        return finalized;
    }

    public void readParams(HashMap<String, String> data) {
        // tag is parsed with 0 as the default, and description with an empty string as the
        // default.
        this.tag = StringUtils.parseInt(data.get("tag"), 0);
        this.description = StringUtils.orDefault(data.get("description"),"");
    }

    public boolean isSuccess(){
        return this.errorCode==0;
    }

    public void readHeader(NClient client, MessageHeader header) throws IOException {
        PacketInputStream input = client.getInStream();
        try {
            // depth is raised around the six reads and restored in finally, even when a read
            // throws. The field order is lSerId, lNumId, msgType, errCode, serId, numId.
            input.depth++;
            header.lSerId = input.readIntLogged();
            header.lNumId = input.readIntLogged();
            header.msgType = input.readIntLogged();
            header.errCode = input.readIntLogged();
            header.serId = input.readIntLogged();
            header.numId = input.readIntLogged();
            AppLogger.logVerbose("<i=", header.describe());
        } finally {
            input.depth--;
        }
    }

    public void writeParams(HashMap<String, String> data) {
        // A zero tag, a null tagObject and an empty description are left out. tagObject is stored
        // as its toString, and readParams does not read it back.
        if (this.tag != 0) {
            data.put("tag", String.valueOf(tag));
        }
        if (this.tagObject != null) {
            data.put("tagObject", this.tagObject.toString());
        }
        if (!StringUtils.isEmpty(this.description)) {
            data.put("description", this.description);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        this.appendTo(sb);
        return sb.append('}').toString();
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    public void setErrorCode(int errorCode){
        this.errorCode=errorCode;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setReleased(boolean released) {
        // Only a real change acts. Clearing the flag removes the job from JobWorker.
        if (this.released == released) return;
        this.released = released;
        if (!released) {
            JobWorker.removeTask(this);
        }
    }

    public void setFinalized(boolean finalized) {
        // Only a real change acts. Clearing the flag releases the wake lock held for this job.
        if (this.finalized == finalized) return;
        this.finalized = finalized;
        if (!finalized) {
            WakeLockManager.release(this);
        }
    }

    /**
     * A job that must not be queued while an equal one (sameAs) waits or runs.
     */
    public interface Distinct {
        boolean sameAs(NetJob other);
    }

    /**
     * Called by complete when the server confirms the job's serId and numId.
     */
    public interface JobCallback {
        void onJobDone(NetJob job);
    }

    public interface JobPredicate {
        boolean accept(NetJob nJob);
    }

    public interface MessageListener{
        /**
         * Вызывается при сообщении Job
         * @return true если сообщение обработано
         */
        boolean onMessage(int msgCode, int param1, int param2, Object object);
    }

    /**
     * Заголовок, возвращаемый вместе с ответом на сообщение
     */
    public static class MessageHeader {
        public int lSerId = 0;
        public int lNumId = 0;
        /**
         * Тип ответа или дата ответа
         */
        public int msgType=0;
        /**
         * Код ошибки. При успехе 0
         */
        public int errCode = -1;
        public int serId=0;
        public int numId=0;

        public MessageHeader() {
        }

        public String describe(){
            return "CIPM("
                    +lSerId+","
                    +lNumId+","
                    +msgType+","
                    +errCode+","
                    +serId+","
                    +numId;
        }

        @Override
        public String toString() {
            return "CIPM{" +
                    "lSerID=" + lSerId +
                    ", lNumID=" + lNumId +
                    ", msgTypeOrDate=" + msgType +
                    ", errCode=" + errCode +
                    ", serID=" + serId +
                    ", numID=" + numId +
                    '}';
        }
    }

    /**
     * Контейнер для последовательной отправки нескольких Job.
     */
    public static class JobGroup extends NetJob {

        /**
         * Milliseconds slept before each child is sent, when positive. It is static, so every
         * group shares it.
         */
        private static int sendDelay=0;
        private ArrayList<NetJob> children = new ArrayList<>();
        /**
         * Reset at each send and incremented for each child left with a nonzero errorCode.
         */
        private int failedCount=0;

        public void addChild(NetJob job) {
            children.add(job);
        }

        public int getFailedCount() {
            return failedCount;
        }

        public ArrayList<NetJob> getChildren() {
            return children;
        }

        public int getPendingCount(){
            // Null children are never counted as failed. For example, 5 children with 2 failures
            // give 3.
            return children.size()-failedCount;
        }

        /**
         * Возвращает время пакета последнего обработанного сервером запроса
         */
        public int getServerTimestamp(){
            // Walks the children from last to first and returns the header msgType of the last
            // successful type-31 RequestJob. When there is none, it falls back to
            // NClient.getElapsedSeconds().
            if(children!=null) {
                for (int i = children.size()-1; i>=0; i--) {
                    if(children.get(i).errorCode==0 && children.get(i) instanceof RequestJob){
                        if(((RequestJob)children.get(i)).type==31){
                            return  ((RequestJob)children.get(i)).header.msgType;
                        }
                    }
                }
            }
            return NClient.getElapsedSeconds();
        }

        @Override
        public void send(NClient client) throws IOException, InterruptedException, NetworkException {
            // super.send makes the group the currentJob. An exception from a child propagates and
            // the remaining children are not sent.
            currentGroup = this;
            super.send(client);
            failedCount = 0;
            for (int i = 0; i<children.size(); i++) {
                if (sendDelay>0){
                    Thread.sleep(sendDelay);
                }
                NetJob job = children.get(i);
                if (job != null) {
                    job.send(client);
                    // Each child is released right after its send, while currentJob still points
                    // at that child, which is what PendingRequest.onFinished checks during message
                    // 15.
                    job.release();
                    if(job.errorCode!=0){
                        failedCount++;
                    }
                }
                // The child's send moved currentJob to the child, so it is pointed back at the
                // group.
                currentJob = this;
            }
        }
    }
}

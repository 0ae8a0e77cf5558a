/*
 * Runs one protocol request at a time through NClient and reports progress through an integer
 * state that subclasses observe in onStateChanged. Each start method clears resultCode, sets state
 * 1, and fails with code 43 when offline. Otherwise it queues a ProtocolMessage variant with
 * itself as the listener and moves to state 2, or to state -13 with result -3 if the queue refuses
 * the job. onMessage drops messages that belong to any other job, or that arrive while the state
 * is 0 or below. A "what" of 16 carries a stream of packets, which are split and passed one at a
 * time to processBuffer under state 4; a "what" of 15 records the job's error code and sets state
 * 0.
 */
package ru.talvovan.app_288000059642.network;

import ru.talvovan.app_288000059642.utils.AppLogger;

public class SessionJobHandler implements NetJob.MessageListener {
    /**
     * Compared by identity in onMessage; each start call replaces it, so late messages from an
     * earlier job are ignored.
     */
    private NetJob currentJob;
    /**
     * Starts at -2; any value of 0 or below makes onMessage ignore incoming messages.
     */
    protected volatile int state = -2;
    private int resultCode = 0;

    /**
     * An exception from one packet is logged with the packet's status description and swallowed,
     * so the remaining packets are still processed.
     */
    private void processBufSafely(SessionManager.StatusInfo info, PacketBuffer buf) {
        try {
            processBuffer(info, buf);
        } catch (Exception unused) {
            AppLogger.logError("ShMsgHRU", "processShortBuf():" + info.describe());
        }
    }

    @Override
    public boolean onMessage(int what, int param1, int param2, Object object) {
        ProtocolMessage msg;
        if (currentJob == object) {
            NetJob network = currentJob;
            if (network instanceof ProtocolMessage) {
                if (state <= 0) {
                    return true;
                }
                msg = (ProtocolMessage) currentJob;
                // Only 15 (finish) and 16 (packet buffer) are acted on; any other code is
                // acknowledged and ignored.
                if (what != 15) {
                    if (what != 16) {
                        return true;
                    }
                    Exception e;
                    try {
                        PacketInputStream dis = new PacketInputStream(msg.buffer.toInputStream());
                        try {
                            // setState notifies only on a change, so repeated buffer messages
                            // report state 4 once.
                            setState(4);
                            PacketBuffer buf = new PacketBuffer();
                            SessionManager.StatusInfo info = new SessionManager.StatusInfo();
                            dis.depth = dis.depth + 1;
                            // Each readPacket fills buf, which is rewound so readFrom parses the
                            // status from its start, then processed and reset for reuse until the
                            // stream has no bytes left.
                            while (dis.available() > 0) {
                                dis.readPacket(buf);
                                buf.setPosition(0);
                                info.readFrom(buf);
                                processBufSafely(info, buf);
                                buf.reset();
                            }
                            AppLogger.logVerbose("ShMsgHRU", "CMD_BUFFER:done");
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                try {
                                    dis.close();
                                } catch (Throwable th3) {
                                    th.addSuppressed(th3);
                                }
                                throw th2;
                            }
                        }
                        dis.close();
                        return true;
                    } catch (Exception e2) {
                        e = e2;
                    }
                    AppLogger.logWarningWithThrowable("ShMsgHRU", "handleMessage.RM_NJOB_BUFFER: ", e);
                    return true;
                }
                // Keeps a result that is already set, so only the first nonzero code is kept.
                if (resultCode == 0) {
                    resultCode = msg.errorCode;
                }
                setState(0);
            }
        }
        // Every path reports the message as handled.
        return true;
    }

    // Overridden by subclasses
    protected void processBuffer(SessionManager.StatusInfo info, PacketBuffer buffer) {
        throw null;
    }

    // Overridden by subclasses
    protected void onStateChanged() {
        throw null;
    }

    /**
     * A no-op when the value is unchanged, so onStateChanged fires only on actual transitions.
     */
    protected void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        onStateChanged();
    }

    public int getResultCode() { return resultCode; }
    public String getResultText() { return NetworkCodes.describeResult(resultCode); }
    /**
     * If offline, this returns false with state left at 1 and result 43, without building a
     * message.
     */
    public boolean startRequest(int start, int count, int category, int value, int extra) {
        setState(1);
        this.resultCode = 0;
        if (!NClient.isOnline()) {
            this.resultCode = 43;
            return false;
        }
        ProtocolMessage msg = new ProtocolMessage.LinkedMessage(104, start, count, category, value, extra);
        currentJob = msg;
        msg.setMessageListener(this);
        boolean b = NClient.getInstance().addJob(currentJob);
        if (b) {
            setState(2);
            return b;
        }
        // The job was refused by the queue: result -3, state -13.
        this.resultCode = -3;
        setState(-13);
        return false;
    }

    /**
     * Same flow as startRequest, but it queues a DataBlockMessage and passes its arguments through
     * in the order they are declared.
     */
    public boolean startRequestExtended(int start, int count, int third, int fourth, int sixth, int fifth) {
        setState(1);
        this.resultCode = 0;
        if (!NClient.isOnline()) {
            this.resultCode = 43;
            return false;
        }
        ProtocolMessage msg = new ProtocolMessage.DataBlockMessage(104, start, count, third, fourth, sixth, fifth);
        currentJob = msg;
        msg.setMessageListener(this);
        boolean b = NClient.getInstance().addJob(currentJob);
        if (b) {
            setState(2);
            return b;
        }
        this.resultCode = -3;
        setState(-13);
        return false;
    }

    /**
     * Same flow, but it builds an IndexedMessage from the four given values.
     */
    public boolean startRequestShort(int serverId, int sessionId, int modeCode, int timeoutSec) {
        setState(1);
        this.resultCode = 0;
        if (!NClient.isOnline()) {
            this.resultCode = 43;
            return false;
        }

        ProtocolMessage msg = new ProtocolMessage.IndexedMessage(serverId, sessionId, modeCode, timeoutSec);
        currentJob = msg;
        msg.setMessageListener(this);
        boolean b = NClient.getInstance().addJob(currentJob);
        if (b) {
            setState(2);
            return b;
        }
        this.resultCode = -3;
        setState(-13);
        return false;
    }

}

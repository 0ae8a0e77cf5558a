/*
 * Builds one outgoing request in readBuffer, sends it, and reads the reply header. The write
 * methods lay out a type byte, a length int, six header ints and an optional payload, so data
 * starts at byte 29. send finalizes the length, writes and flushes the buffer, then reads one type
 * byte and hands it to processReply. That method reads a MessageHeader for type 30, treats type 1
 * as success, and leaves other types to NetJob. serialize and the text readers work from the same
 * buffer afterwards.
 */
package ru.talvovan.app_288000059642.network;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AutoAway;

/**
 * Отправляет один запрос
 */
public class RequestJob extends NetJob {

    /**
     * Filled by readHeader on a type-30 reply. JobGroup.getServerTimestamp reads its msgType.
     */
    public MessageHeader header = new MessageHeader();
    /**
     * Stored as "tagWLR" by writeParams. readParams sets it to false when that key is missing or
     * empty.
     */
    public boolean wlrEnabled = true;
    private int mType;
    private PacketBuffer writeBuffer;
    /**
     * Holds the outgoing packet that the write methods build and that send writes.
     */
    protected PacketBuffer readBuffer = new PacketBuffer();
    public int sessionId=0;
    private int objId;
    /**
     * When true, processReply registers the reply's serId and numId with MainSubscr.addIgnoredKey.
     */
    private boolean notifyUpdates=false;

    public RequestJob() {
        this.type = 31;
        this.mType = 0;
        this.objId = 0;
    }

    /**
     * Type 31 is the request packet type that processReply checks before updating stats.
     */
    public RequestJob(int mType, int objId) {
        this.type = 31;
        this.mType = mType;
        this.objId = objId;
    }

    @Override
    public void appendTo(StringBuilder sb) {
        // Nonzero mType, objId, serId and numId are prefixed to NetJob's part. For example, mType
        // 5 and serId 19 give "mType=5,locSerID=19," followed by the class name.
        if (mType != 0) {
            sb.append("mType=");
            sb.append(mType);
            sb.append(',');
        }
        if (objId != 0) {
            sb.append("objID=");
            sb.append(objId);
            sb.append(',');
        }
        if (serId != 0) {
            sb.append("locSerID=");
            sb.append(serId);
            sb.append(',');
        }
        if (numId != 0) {
            sb.append("locNumID=");
            sb.append(numId);
            sb.append(',');
        }
        super.appendTo(sb);
    }

    public String readText() {
        PacketBuffer stream = getReadBuffer();
        // Skips the type byte, reads the length, then skips the six header ints, which the length
        // includes. For example, a length of 30 leaves 6 bytes of text. Malformed packets throw
        // here, whereas getText catches and returns "".
        stream.setPosition(1);
        int length = stream.readInt();
        stream.skip(4 * 6);
        return stream.readStringOfLength(length - 4 * 6);
    }

    public int getCategory(){
        return NetworkCodes.category(this.mType);
    }

    /**
     * @return массив байтов префикса и сообщения
     */
    public byte[] serialize() {
        // The size drops the 5 bytes of type and length. For example, a 40-byte packet gives 35
        // bytes: 24 of header and 11 of payload.
        writeBuffer = new PacketBuffer(readBuffer.size() - 5);
        writeBuffer.setPosition(0);
        // The six ints use the reply header's serId and numId. Category 4 requests carry mType,
        // msgType and objId in the last three slots, and other requests carry msgType twice and
        // then sessionId.
        if (mType == 4 || NetworkCodes.category(mType) == 4) {
            writeBuffer.writeInts(new int[]{
                    header.serId,
                    header.numId,
                    NClient.getRvsId(),
                    mType,
                    header.msgType,
                    objId
            });
        } else {
            writeBuffer.writeInts(new int[]{
                    header.serId,
                    header.numId,
                    NClient.getRvsId(),
                    header.msgType,
                    header.msgType,
                    sessionId
            });
        }
        // Copies everything after the 29-byte source header, and rewinds before getBytes so the
        // whole buffer is returned.
        readBuffer.setPosition(29);
        writeBuffer.writeBytesRange(readBuffer.getData(), readBuffer.position(), readBuffer.remaining());
        writeBuffer.setPosition(0);
        return writeBuffer.getBytes();
    }

    public int getType() {
        return this.mType;
    }

    public int getObjId() {
        return objId;
    }

    /** True when the packet carries data after its 29-byte header. */
    public boolean hasPayload() {
        return readBuffer.size() > 29;
    }

    public PacketBuffer getReadBuffer() {
        return readBuffer;
    }

    /**
     * @return packet content excluding packet header
     */
    public String getText() {
        String messageString;
        try {
            // Same layout as readText, but any failure is logged and yields an empty string.
            readBuffer.setPosition(1);
            int length = readBuffer.readInt();
            readBuffer.skip(4 * 6);
            messageString = readBuffer.readStringOfLength(length - 4 * 6);
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable("NJOS", this.toString() + " getSendText error", e);
            messageString = "";
        }
        return messageString;
    }

    public void fill(int msgType, int pType, int objId, int serId, int numId, byte[] data) {
        // The message type is cast to a byte. The buffer is replaced with data and rewound, so
        // readers treat data as a complete packet, type byte and length included.
        this.type = (byte)msgType;
        this.mType = pType;
        this.objId = objId;
        this.serId = serId;
        this.numId = numId;
        readBuffer.reset();
        readBuffer.writeBytes(data);
        readBuffer.setPosition(0);
    }

    public void writeWithData(int mType, int pType, byte[] data) {
        writeHeader(mType, pType);
        readBuffer.writeBytes(data);
        readBuffer.rollbackLength();
    }

    public void writeHeader(int mType, int pType) {
        // The second argument becomes mType and the first becomes objId. The ints follow in the
        // order serId, numId, first argument, second argument, start time from AutoAway,
        // sessionId. The length is finalized later by send or the caller.
        this.mType = pType;
        this.objId = mType;
        readBuffer.writeType(31);
        readBuffer.mark();
        readBuffer.writeInt(serId);
        readBuffer.writeInt(numId);
        readBuffer.writeInt(mType);
        readBuffer.writeInt(pType);
        readBuffer.writeInt(AutoAway.getStartTime());
        readBuffer.writeInt(sessionId);
    }

    public void writeStringPacket(int mType, int pType, String placeFile) {
        // Same header as writeHeader, followed by the raw string and the length finalized right
        // away.
        this.mType = pType;
        this.objId = mType;
        readBuffer.writeType(31);
        readBuffer.mark();
        readBuffer.writeInt(serId);
        readBuffer.writeInt(numId);
        readBuffer.writeInt(mType);
        readBuffer.writeInt(pType);
        readBuffer.writeInt(AutoAway.getStartTime());
        readBuffer.writeInt(sessionId);
        readBuffer.writeRawString(placeFile);
        readBuffer.rollbackLength();
    }

    public void writeStringPacketSafe(int mType, int pType, String placeFile) {
        this.mType = pType;
        this.objId = mType;
        readBuffer.writeType(31);
        readBuffer.mark();
        readBuffer.writeInt(serId);
        readBuffer.writeInt(numId);
        readBuffer.writeInt(mType);
        readBuffer.writeInt(pType);
        readBuffer.writeInt(AutoAway.getStartTime());
        readBuffer.writeInt(sessionId);
        // An encoding failure is only logged, and the length is still finalized over whatever was
        // written.
        try {
            readBuffer.writeUtf8String(placeFile);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        readBuffer.rollbackLength();
    }

    public void writeRequest(int mType, int datetime) {
        // Writes a type-34 packet of four ints: serId, numId, mType and datetime.
        readBuffer.writeType(34);
        readBuffer.writeInt(serId);
        readBuffer.writeInt(numId);
        readBuffer.writeInt(mType);
        readBuffer.writeInt(datetime);
    }

    @Override
    boolean processReply(NClient client, byte typeReceived, byte typeExpected) throws IOException, NetworkException {
        if (typeReceived == 30) {
            readHeader(client, this.header);
            // Only type-31 jobs update stats with the reply's msgType, and register ignored keys
            // when notifyUpdates is set.
            if (this.type==31) {
                MessageHeader head=this.header;
                int msgType = head.msgType;
                if(this.notifyUpdates){
                    MainSubscr.addIgnoredKey(head.serId,head.numId);
                }
                NClient.updateStatsBase(msgType);
            }
            return true;
        } else if (typeReceived == 1) {
            if (this.header != null) {
                // Without this, the header's default errCode of -1 would turn a type-1 reply into
                // an error in send.
                this.header.errCode = 0;
            }
            return true;
        } else {
            return super.processReply(client, typeReceived, typeExpected);
        }
    }

    /**
     * Отсылает и получает результаты запроса
     */
    @Override
    public void send(NClient client) throws IOException, InterruptedException, NetworkException {
        super.send(client);
        // The length is finalized just before writing, so packets built by writeHeader alone are
        // sent with a correct length.
        readBuffer.rollbackLength();
        client.getOutStream().writeMessage(readBuffer, this.description);
        // Flushed before the blocking read, so the server receives the request before the client
        // waits for the reply type.
        client.getOutStream().flush();
        byte type = client.getInStream().readSignedByte(0);
        boolean success = this.processReply(client, type, (byte) 30);
        if (success) {
            // The header's error is copied only when processReply set no error of its own.
            if (this.header != null && this.errorCode == 0 && this.header.errCode != 0) {
                this.errorCode = this.header.errCode;
            }
            // The notifications run only for an accepted reply; an S_ERROR reply skips them.
            MainSubscr.onReplyReceived();
            MainSubscr.processShortMsg(this);
        }
    }

    @Override
    public void readParams(HashMap<String, String> settings) {
        super.readParams(settings);
        // An empty or missing "tagWLR" turns the flag off, matching writeParams, which writes
        // "true" only when it is on.
        this.wlrEnabled = !StringUtils.isEmpty(settings.get("tagWLR"));
    }

    @Override
    public void writeParams(HashMap<String, String> settings) {
        super.writeParams(settings);
        if (this.wlrEnabled) {
            settings.put("tagWLR", "true");
        }
    }
}

/*
 * A network job whose first send reads one packet into the inherited buffer, parses it into
 * statusInfo, logs it and passes the job to MainSubscr.onRcvData. When keepAlive is set it then
 * answers with the byte 30 and a header built from statusInfo's type, state and count. After the
 * first call type is 32, so each later send only writes that answer.
 */
package ru.talvovan.app_288000059642.network;

import java.io.IOException;

import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.utils.AppLogger;

public class ReplyHandler extends NetJob {
    private SessionManager.StatusInfo statusInfo = new SessionManager.StatusInfo();
    private boolean keepAlive = true;

    public ReplyHandler(boolean keepAlive) {
        super();
        this.keepAlive = keepAlive;
    }

    private void sendBuffer(NClient cli) throws IOException {
        if (errorCode != 0) {
            return;
        }
        cli.getOutStream().writeByteLogged((byte) 30);
        cli.getOutStream().writeCipmHeader(statusInfo.type, 0, statusInfo.state, statusInfo.count);
        cli.getOutStream().flush();
    }

    public SessionManager.StatusInfo getStatusInfo() {
        return statusInfo;
    }

    public int getBufferLength() {
        return statusInfo.count;
    }

    public int getBufferOffset() {
        return statusInfo.state;
    }

    @Override
    public void send(NClient cli) throws IOException {
        if (type == 32) {
            sendBuffer(cli);
        } else {
            // type is switched before reading, so a later call only answers even if this read
            // throws.
            type = 32;
            cli.getInStream().readPacketAll(buffer);
            buffer.setPosition(0);
            statusInfo.readFrom(buffer);
            AppLogger.logInfo("<i=", PacketBuffer.describeWithName(buffer, statusInfo.describe()));
            MainSubscr.onRcvData(this);
            if (keepAlive) {
                sendBuffer(cli);
            }
        }
    }


}

package ru.talvovan.app_288000059642.network;

import java.io.IOException;

import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.utils.AppLogger;

public class ReplyHandler extends NetJob {
    private SessionManager.StatusInfo buffer2 = new SessionManager.StatusInfo();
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
        cli.getOutStream().writeCipmHeader(buffer2.type, 0, buffer2.state, buffer2.count);
        cli.getOutStream().flush();
    }

    public SessionManager.StatusInfo getBuffer3() {
        return buffer2;
    }

    public int getBufferLength() {
        return buffer2.count;
    }

    public int getBufferOffset() {
        return buffer2.state;
    }

    @Override
    public void send(NClient cli) throws IOException {
        if (type == 32) {
            sendBuffer(cli);
        } else {
            type = 32;
            cli.getInStream().readPacketAll(buffer);
            buffer.setPosition(0);
            buffer2.readFrom(buffer);
            AppLogger.logInfo("<i=", PacketBuffer.describeWithName(buffer, buffer2.describe()));
            MainSubscr.onRcvData(this);
            if (keepAlive) {
                sendBuffer(cli);
            }
        }
    }


}

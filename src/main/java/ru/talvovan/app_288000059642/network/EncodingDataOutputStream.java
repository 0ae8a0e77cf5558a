/*
 * Wraps an output stream so that every byte written through either write override can pass through
 * a cipher filter first, and logs what is written under logTag. The integer and message helpers
 * all write through write(byte[],int,int), so the filter also applies to them when it is set. Byte
 * arrays are encoded in chunks through a shared 256-byte scratch buffer. logDepth quiets nested
 * log lines, so a composite write such as writeCipmHeader logs one summary line instead of one
 * line for each field.
 */
package ru.talvovan.app_288000059642.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.Rc4Cipher;

public class EncodingDataOutputStream extends DataOutputStream {

    /**
     * When non-null, bytes given to either write override are transformed before reaching the
     * wrapped stream; null passes them through unchanged.
     */
    public Rc4Cipher filter;
    /**
     * Scratch space shared by writeInt32, write(int) and the chunked write, so its contents only
     * last until the next write call.
     */
    private byte[] buffer;
    public String logTag = "=o>";
    /**
     * Log lines are emitted only while this is zero or below; composite writes raise it so that
     * their inner writes stay silent.
     */
    public int logDepth = 0;

    public EncodingDataOutputStream(OutputStream out) {
        super(out);
        this.buffer = new byte[256];
    }

    /**
     * Low byte first: 0x01020304 goes out as 04 03 02 01, and it goes through the filter when one
     * is set.
     */
    private void writeInt32(int value) throws IOException {
        byte[] b = buffer;
        // Little-endian int
        b[0] = (byte) ((value >>> 0) & 0xFF);
        b[1] = (byte) ((value >>> 8) & 0xFF);
        b[2] = (byte) ((value >>> 16) & 0xFF);
        b[3] = (byte) ((value >>> 24) & 0xFF);
        write(b, 0, 4);
        if (logDepth <= 0) {
            AppLogger.logInfo(logTag, "sz" + String.valueOf(value));
        }
    }

    public void writeByteLogged(byte b) throws IOException {
        logByte(b);
        write(b);
    }

    /**
     * Logs "d<value>" before raising the depth, so writeInt32 skips its own "sz" line; the finally
     * block restores the depth even if the write throws.
     */
    public void writeIntLogged(int value) throws IOException {
        if (logDepth <= 0) {
            AppLogger.logInfo(logTag, "d" + String.valueOf(value));
        }
        logDepth++;
        try {
            writeInt32(value);
        } finally {
            logDepth--;
        }
    }

    public void logByte(byte c) {
        logBytes(c, 0, 0, null);
    }

    /**
     * A positive code adds the command's description, and the data bytes are appended only when
     * length > 0, so logByte logs just the command name.
     */
    public void logBytes(byte code, int offset, int length, byte[] data) {
        if (logDepth > 0) return;
        StringBuilder sb = new StringBuilder();
        if (code > 0) {
            sb.append(NetworkCodes.describeCommand(code));
        }
        if (length > 0) {
            StringUtils.Hashing.appendBytes(sb, data, offset, length, 40);
        }
        AppLogger.logInfo(logTag, sb.toString());
    }

    /**
     * Rewinds the message before logging and sends the first size() bytes of its backing array.
     */
    public void writeMessage(PacketBuffer message, String label) throws IOException {
        message.setPosition(0);
        if (logDepth <= 0) {
            AppLogger.logInfo(logTag, PacketBuffer.describeWithName(message, label));
        }
        write(message.getData(), 0, message.size());
    }

    @Override
    public void write(int b) throws IOException {
        if (filter != null) {
            byte[] buf = buffer;
            buf[0] = (byte) b;
            filter.processInPlace(buf, 0, 1);
            b = buf[0];
        }
        super.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (filter == null) {
            super.write(b, off, len);
            return;
        }
        // Encode in chunks of the internal buffer size
        int position = 0;
        // For example, len 600 gives chunks of 256, 256 and 88, each encoded into the scratch
        // buffer and then written.
        while (position < len) {
            int chunk = Math.min(256, len - position);
            filter.processInto(b, buffer, off + position, chunk);
            super.write(buffer, 0, chunk);
            position += chunk;
        }
    }

    /**
     * Writes six ints (24 bytes) in the order protoVer, flags, cmd, sub, protoVer, flags; raising
     * logDepth first keeps each writeIntLogged quiet under this one summary line.
     */
    public void writeCipmHeader(int cmd, int sub, int protoVer, int flags) throws IOException {
        if (logDepth <= 0) {
            AppLogger.logInfo(logTag,
                    String.format("CIPM(%d,%d,%d,%d,%d,%d)",
                            protoVer, flags, cmd, sub, protoVer, flags));
        }
        logDepth = logDepth + 1;
        writeIntLogged(protoVer);
        writeIntLogged(flags);
        writeIntLogged(cmd);
        writeIntLogged(sub);
        writeIntLogged(protoVer);
        writeIntLogged(flags);
        logDepth--;
    }
}

/*
 * Reads from the wrapped stream with blocking full reads, passes each byte through decryptor when
 * one is set, and fills PacketBuffer objects from length-prefixed frames. A frame starts with a
 * 4-byte little-endian length; readDecompressed asks NetworkCodes whether that length marks
 * compressed data and, if so, inflates it into the buffer. The multi-byte read keeps going until
 * the whole range arrives or throws EOFException, so readFullyRange and readIntoBuffer can build
 * on it. Received bytes are logged as hex dumps through AppLogger.
 */
package ru.talvovan.app_288000059642.network;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.Rc4Cipher;

@SuppressWarnings("WeakerAccess")
public class PacketInputStream extends FilterInputStream {
    /**
     * When non-null, it is applied in place to the bytes returned by both read methods, in the
     * order they arrive.
     */
    public Rc4Cipher decryptor;

    /**
     * Scratch space for the 4-byte length and for single decrypted bytes.
     */
    public byte header[] = new byte[8];

    // пока больше нуля, чтение не логируется
    public int depth = 0;

    public PacketInputStream(InputStream src) {
        super(src);
    }

    /**
     * Little-endian: bytes 05 00 00 00 give 5, and a set top bit gives a negative value.
     */
    public int readHeaderInt() throws IOException {
        readFullyRange(header, 0, 4);
        return (header[3] << 24) | ((header[2] & 255) << 16) | ((header[1] & 255) << 8) | (header[0] & 255);
    }

    /**
     * A zero or negative length reads nothing after the 4-byte header.
     */
    public void readPacket(PacketBuffer buf) throws IOException {
        int length = readHeaderInt();
        if (length <= 0) {
            return;
        }
        readIntoBuffer(buf, length);
    }

    public void readPacketAll(PacketBuffer buf) throws IOException {
        readDecompressed(buf, -1);
    }

    /**
     * A negative length is read from the stream first, and zero reads nothing. Inflated data is
     * appended at the buffer's position; an inflate error is logged and not thrown, so the buffer
     * may hold only part of the data.
     */
    public void readDecompressed(PacketBuffer buf, int length) throws IOException {
        if (length < 0) {
            length = readHeaderInt();
        }
        if (length == 0) {
            return;
        }
        if (!NetworkCodes.isCompressed(length)) {
            readIntoBuffer(buf, length);
            return;
        }
        int decompressedLength = NetworkCodes.decompressedLength(length);
        Log.d("<i=", "START Decompress: " + decompressedLength + "b");
        // The whole frame is read off the stream before inflating, so the next frame still starts
        // at the right byte.
        byte[] compressed = new byte[decompressedLength];
        readFully(compressed);
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(compressed);
             InflaterInputStream temp = new InflaterInputStream(byteStream)) {
            buf.readFrom(temp);
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable("<i=", "readDecompressedBuf:", e);
        }
    }

    public void logByte(byte b) {
        logBytes(
                b,
                0, 0, null);
    }

    /**
     * A positive code byte adds its description, and a positive length adds a hex dump of that
     * range.
     */
    public void logBytes(
            byte b,
            int offset, int length, byte[] dat) {
        if (depth > 0) {
            return;
        }
        StringBuilder s = new StringBuilder();
        if (b > 0) {
            s.append(NetworkCodes.describeCode(b));
        }
        if (length > 0) {
            StringUtils.Hashing.appendHexDump(s, dat, offset, length, 40);
        }
        AppLogger.logInfo("<i=", s.toString());
    }


    public void readFully(byte[] bytes) throws IOException {
        readFullyRange(bytes, 0, bytes.length);
    }

    /**
     * read already loops until the range is full or throws, so this loop normally runs once.
     */
    public void readFullyRange(byte[] bytes, int offset, int length) throws IOException {
        int dataOffset = 0;
        while (dataOffset < length) {
            int readLength = read(bytes, offset + dataOffset, length - dataOffset);
            dataOffset += readLength;
        }
    }

    public int readIntLogged() throws IOException {
        int result = readHeaderInt();
        if (depth <= 0) {
            AppLogger.logInfo("<i=", "d" + String.valueOf(result));
        }
        return result;
    }

    /**
     * Grows the buffer first so the bytes go straight into its backing array at its position, with
     * skip advancing it. The dump covers the whole frame from the starting position.
     */
    public void readIntoBuffer(PacketBuffer buffer, int length) throws IOException {
        if (length <= 0) {
            return;
        }
        int offset = buffer.position();
        buffer.ensureCapacity(length);
        int dataOffset = 0;
        while (dataOffset < length) {
            int readLength = read(buffer.getData(), buffer.position(), length - dataOffset);
            if (readLength < 0) {
                break;
            }
            buffer.skip(readLength);
            dataOffset += readLength;
        }
        logBytes((byte) 0, offset, length, buffer.getData());
    }

    /**
     * Returns only after length bytes have arrived, and end of stream partway throws EOFException.
     * Decryption runs once over the completed range.
     */
    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int dataOffset = 0;
        while (dataOffset < length) {
            int readLength = super.read(bytes, offset + dataOffset, length - dataOffset);
            if (readLength < 0) {
                throw new EOFException();
            }
            dataOffset += readLength;
        }
        if (decryptor != null) {
            decryptor.processInPlace(bytes, offset, length);
        }
        return dataOffset;
    }


    /**
     * End of stream returns -1 without using decryptor; other bytes are decrypted one at a time
     * through header[0].
     */
    @Override
    public int read() throws IOException {
        if (decryptor != null) {
            int value = super.read();
            if (value < 0) {
                return value;
            }
            header[0] = (byte) value;
            decryptor.processInPlace(header, 0, 1);
            return header[0] & 255;
        } else {
            return super.read();
        }
    }

    /**
     * Returns the byte as signed, so 0xFF and end of stream both give -1, and logs it.
     */
    public byte readSignedByte(int maxAge) throws IOException {
        byte result = (byte) read();
        logByte(result);
        return result;
    }


}

/*
 * A growable little-endian byte buffer that builds outgoing packets and parses received ones, with
 * one position cursor shared by reads and writes. size marks the logical end; writes past it
 * extend size and double the backing array, while reads stop at size or at a limit from
 * setLimitAhead and throw EOFException when short. Length fields are written as placeholders and
 * patched later: by mark with rollbackLength, by writeLengthPrefixedString in one step, or by
 * finishLength for a frame that starts with a type byte. Strings are written as UTF-8 behind the
 * bytes EF BB BF and decoded as UTF-8 or Windows-1251 depending on their first bytes.
 */
package ru.talvovan.app_288000059642.network;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import lombok.SneakyThrows;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;

@SuppressWarnings("WeakerAccess")
public class PacketBuffer {

    /**
     * With allowWindows1251, data starting with '{' decodes as UTF-8, data starting with EF BB BF
     * loses those three bytes and decodes as UTF-8, and anything else decodes as Windows-1251.
     * Without the flag everything decodes as UTF-8 and a prefix is not stripped. Example: EF BB BF
     * 41 with the flag gives "A".
     */
    @SneakyThrows
    public static String decodeString(byte[] dat, int offset, int length, boolean allowWindows1251) {
        if (length <= 0) {
            return "";
        }
        boolean isUtf8 = false;
        if (allowWindows1251 && length > 1 && dat[offset] == 123) {
            isUtf8 = true;  // starts with '{'
        } else if (allowWindows1251 && length > 2
                && dat[offset] == -17
                && dat[offset + 1] == -69
                && dat[offset + 2] == -65) {
            offset += 3;
            length += -3;
            isUtf8 = true;
        }
        if (!isUtf8 && allowWindows1251) {
            return new String(dat, offset, length, "WINDOWS-1251");
        }
        return new String(dat, offset, length, Charset.forName("UTF-8"));
    }

    /**
     * Builds a log line from detail, then ": " when detail is non-empty, the code description when
     * type is positive, and a hex dump of the range when length is positive.
     */
    public static String describe(String detail, int type, byte[] dat, int offset, int length) {
        StringBuilder b = new StringBuilder(detail);
        if (b.length() > 0) {
            b.append(": ");
        }
        if (type > 0) {
            b.append(NetworkCodes.describeCode(type));
        }
        if (length > 0) {
            StringUtils.Hashing.appendHexDump(b, dat, offset, length, 40);
        }
        return b.toString();
    }

    public static String describeWithName(PacketBuffer buf, String detail) {
        int offset = buf.position;
        // A nonzero flags means byte 0 is the type from writeType, so the dump starts after it;
        // the caller's position is restored afterwards.
        buf.setPosition((buf.flags == 0) ? 0 : 1);
        String dump = describe(detail, buf.flags, buf.data, buf.position, buf.remaining());
        buf.setPosition(offset);
        return dump;
    }


    /**
     * Staging bytes for ints and fixed byte groups; each write fills them and copies them out at
     * once.
     */
    private byte[] scratch = new byte[8];
    private byte[] data;
    /**
     * The single cursor used by every read and write.
     */
    private int position = 0;
    /**
     * Absolute read limit from setLimitAhead; zero or negative means reads stop at size.
     */
    private int markLimit = -1;
    /**
     * Logical end of the contents, which can be below data.length.
     */
    private int size = 0;

    /**
     * Offset of the placeholder written by mark, or -1 when none is pending.
     */
    private int lengthMark = -1;
    /**
     * The type byte when writeType wrote it first; describeWithName uses it.
     */
    private byte flags = 0;


    public PacketBuffer() {
        super();
        data = new byte[1024];
    }

    public PacketBuffer(int len) {
        super();
        data = new byte[len];
    }

    /**
     * Stores src itself, so reads and writes use the caller's array until the buffer grows.
     */
    public PacketBuffer(byte[] src) {
        super();
        data = src;
        size = src.length;
    }

    // производные записи
    public void writeWithLength(int offset, String s) {
        // перечитываем длину
        setPosition(offset);
        // Reads the 4-byte length at offset, saves everything after that string, rewrites the
        // string and puts the saved tail back. Example: size 20, offset 0 and old length 6 give
        // remLen 10; writing "ab" stores length 5 and 5 bytes, then the 10-byte tail, ending at
        // 19.
        int curLen = readInt();
        int remLen = size - 4 - offset - curLen;  // только всё что после 4b длины
        byte[] b = null;
        if (remLen > 0) {
            setPosition(offset + 4 + curLen);
            b = readBytes(remLen);
        }
        setPosition(offset);
        writeLengthPrefixedString(s);
        if (remLen > 0 && b != null) {
            writeBytes(b);
        }
        // ensureCapacity only grows size, so it is cut to the new end here when the replacement is
        // shorter.
        size = position;
    }
    public void writeBytesRange(byte[] b, int offset, int length) {
        ensureCapacity(length);
        System.arraycopy(b, offset, data, position, length);
        position += length;
    }
    public void writeBytes4(int b0, int b1, int b2, int b3) {
        scratch[0] = (byte) b0;
        scratch[1] = (byte) b1;
        scratch[2] = (byte) b2;
        scratch[3] = (byte) b3;
        writeBytesRange(scratch, 0, 4);
    }
    public void writeBytes(byte[] b) {
        writeBytesRange(b, 0, b.length);
    }

    public void writeByte(int b) {
        ensureCapacity(1);
        data[position] = (byte) b;
        position += 1;
    }

    /**
     * Writes 16 bytes: the id, two zero ints, then three zero bytes and the type, which readInt
     * would return as type << 24.
     */
    public void writeHeader(int id, int type) {
        writeInt(id);
        writeInt(0);
        writeInt(0);
        scratch[0] = 0;
        scratch[1] = 0;
        scratch[2] = 0;
        scratch[3] = (byte) type;
        writeBytesRange(scratch, 0, 4);
    }

    public void writeType(int type) {
        // Only a type written as the very first byte becomes flags.
        if (position == 0) {
            flags = (byte) type;
        }
        writeByte(type);
    }

    /**
     * Little-endian: 0x01020304 is stored as 04 03 02 01, the order readInt expects.
     */
    public void writeInt(int value) {
        scratch[0] = (byte) ((value >>> 0) & 0xFF);
        scratch[1] = (byte) ((value >>> 8) & 0xFF);
        scratch[2] = (byte) ((value >>> 16) & 0xFF);
        scratch[3] = (byte) ((value >>> 24) & 0xFF);
        writeBytesRange(scratch, 0, 4);
    }

    public void writeInts(int... args) {
        for (int arg : args) {
            writeInt(arg);
        }
    }

    public void writeUtf8String(String text) {
        // Null or empty text writes nothing, not even the prefix, so a length-prefixed empty
        // string gets length 0.
        if (text == null || text.length() == 0) {
            return;
        }
        scratch[0] = (byte) 0xEF;
        scratch[1] = (byte) 0xBB;
        scratch[2] = (byte) 0xBF;
        writeBytesRange(scratch, 0, 3);
        writeBytes(text.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Reserves a zero int, writes the text, then goes back and stores the byte count that
     * followed. Example: "hi" stores 5, the 3 prefix bytes plus 2 text bytes, and position ends 9
     * bytes past offset.
     */
    public void writeLengthPrefixedString(String text) {
        int offset = position;
        writeInt(0);
        writeUtf8String(text);
        int length = position() - offset - 4;
        int offset2 = position();
        int size2 = size;
        setPosition(offset);
        writeInt(length);
        setPosition(offset2);
        size = size2;
    }

    public void writeMessage(Element header) {
        if (header == null) {
            writeHeader(0, 0);
        } else {
            writeHeader(header.getId(), header.getType());
        }
    }

    /**
     * Appends everything the stream yields at the current position, 512 bytes at a time, until
     * read returns -1.
     */
    public void readFrom(InputStream in) throws IOException {
        final int bufSize = 512;
        byte tmp[] = new byte[bufSize];
        int read;
        while ((read = in.read(tmp)) > -1) {
            writeBytesRange(tmp, 0, read);
        }
    }

    public void writeRawString(String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        ensureCapacity(value.length());
        writeBytes(value.getBytes());
    }

    /**
     * Replaces everything from offset on with the text, as the tail of the packet; finishLength
     * then updates the packet length.
     */
    public void writeTagged(int offset, String text) {
        position = offset;
        size = offset;
        writeUtf8String(text);
    }

    /**
     * Assumes a type byte at 0 and a 4-byte length at 1, and stores the count of bytes after those
     * 5. Example: size 25 stores 20. Position is left at 5.
     */
    public void finishLength() {
        int size2 = size;
        setPosition(1);
        writeInt(size2 - 5);
        size = size2;
    }


    public int size() {
        return size;
    }

    /**
     * Called before each write of len bytes at position. size grows to position + len, and the
     * array doubles until it fits. Example: capacity 1024, position 1000 and len 100 give 2048.
     */
    public void ensureCapacity(int len) {
        if (position + len <= size) {
            return;
        }
        size = position + len;
        int capacity = data.length;
        if (position + len <= capacity) {
            return;
        }
        // recalculate
        while (position + len > capacity) {
            capacity = capacity * 2;
        }
        byte data2[] = new byte[capacity];
        // Only bytes before position are copied: this path runs only when the write reaches past
        // size, and everything from position to the old size is about to be overwritten.
        System.arraycopy(data, 0, data2, 0, position);
        data = data2;
    }


    /**
     * The limit is counted from the current position, and zero or negative clears it; returns the
     * absolute limit or -1.
     */
    public int setLimitAhead(int extraRead) {
        if (extraRead > 0) {
            markLimit = position + extraRead;
        } else {
            markLimit = -1;
        }
        return markLimit;
    }

    /**
     * Counts to the limit or, without one, to size; it is negative if position was moved past that
     * end.
     */
    public int remaining() {
        int rlimit = markLimit;
        if (rlimit <= 0) {
            rlimit = size;
        }
        return rlimit - position;
    }

    /**
     * Only one mark can be pending, since a second call replaces lengthMark.
     */
    public void mark() {
        lengthMark = position;
        writeInt(0); // length counter:
    }

    /**
     * SneakyThrows lets the checked EOFException escape from read methods that declare no
     * exception.
     */
    @SneakyThrows
    protected void ensureReadable(int len) {
        if (remaining() < len) {
            throw new EOFException();
        }
    }


    public final int readShort() {
        ensureReadable(2);
        int result = (int) ((data[position + 0] & 255) << 0) |
                ((data[position + 1] & 255) << 8);
        position += 2;
        return result;
    }
    public void reset() {
        position = 0;
        markLimit = -1;
        size = 0;
        lengthMark = -1;
        flags = 0;
    }

    /**
     * Rewinds and reads the leading int; when its top bit is set, the rest is returned
     * zlib-inflated, otherwise raw. Both streams read the backing array from offset 4 up to size.
     */
    public InputStream toInputStream() {
        position = 0;
        int flag = readInt();
        if ((flag & 0x80000000) == 0x80000000) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 4, size - 4);
            return new InflaterInputStream(byteStream);
        } else {
            return new ByteArrayInputStream(data, 4, size - 4);
        }
    }

    /**
     * Stores into the placeholder from mark the number of bytes written after it. Example: a mark
     * at 10 followed by six bytes leaves position at 20 and stores 6 at offset 10.
     */
    public void rollbackLength() {
        if (lengthMark < 0) {
            return;
        }
        int size2 = size;
        int position2 = position;
        position = lengthMark;
        writeInt(position2 - 4 - position);
        position = position2;
        size = size2;
        lengthMark = -1;
    }
    /**
     * Decodes everything remaining without moving position.
     */
    public String readString(boolean allowPlain) {
        return decodeString(data, position, remaining(), allowPlain);
    }

    /**
     * Returns the backing array itself, whose length can exceed size.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Copies the remaining bytes and leaves position where it is.
     */
    public byte[] getBytes() {
        return Arrays.copyOfRange(data, position, position + remaining());
    }

    public byte readByte() {
        ensureReadable(1);
        byte value = data[position];
        position++;
        return value;
    }

    public byte[] readBytes(int len) {
        ensureReadable(len);
        byte[] result = new byte[len];
        System.arraycopy(data, position, result, 0, len);
        position += len;
        return result;
    }

    public byte[] read4Bytes() {
        ensureReadable(4);
        byte[] result = new byte[4];
        System.arraycopy(data, position, result, 0, 4);
        position += 4;
        return result;
    }
    public int readInt() {
        ensureReadable(4);
        int ch1 = data[position + 0] & 255;
        int ch2 = data[position + 1] & 255;
        int ch3 = data[position + 2] & 255;
        int ch4 = data[position + 3] & 255;
        int result = (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0);
        position += 4;
        return result;
    }

    /**
     * Passing -1 makes the length come from a 4-byte prefix, the layout writeLengthPrefixedString
     * writes.
     */
    public String readStringToEnd() {
        return readStringOfLength(-1);
    }

    /**
     * Consumes exactly 16 bytes and returns them as hex text.
     */
    public String readHex16() {
        ensureReadable(16);
        String result = StringUtils.Hashing.toHex(data, position, 16);
        position += 16;
        return result;
    }

    /**
     * A negative pp reads the length from the data first; decoding allows Windows-1251, so both
     * prefixed UTF-8 and unprefixed text decode.
     */
    public String readStringOfLength(int pp) {
        if (pp < 0) {
            pp = readInt();
        }
        ensureReadable(pp);
        String result = decodeString(data, position, pp, true);
        position += pp;
        return result;
    }

    public int position() {
        return position;
    }

    /**
     * Unchecked: later reads check bounds, and later writes grow size.
     */
    public void setPosition(int pos) {
        position = pos;
    }

    public void skip(int count) {
        position += count;
    }



}

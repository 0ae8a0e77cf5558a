/*
 * Checks the framing of the encrypted connection and how it ends. The first test writes a header
 * int in the clear, then sets an Rc4Cipher filter and writes a byte, an int and a packet. It
 * checks that the bytes on the wire equal the plain bytes run through one fresh cipher, then reads
 * them back with PacketInputStream. The other two tests show that an empty stream reads as -1 and
 * that a packet cut short throws EOFException instead of looping.
 */
package ru.talvovan.app_288000059642.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.app_288000059642.utils.Rc4Cipher;

@RunWith(RobolectricTestRunner.class)
public class EncryptedStreamTest {

    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /** Both sides switch to RC4 with the session key after the hello, as HelloJob wires them. */
    @Test
    public void rc4RunsAsOneStreamOverBytesIntsAndPackets() throws Exception {
        // the cipher is RC4 as published: "Plaintext" under "Key"
        byte[] text = "Plaintext".getBytes(StandardCharsets.US_ASCII);
        // Checked against the published test vector before the cipher is used on the stream.
        new Rc4Cipher("Key".getBytes(StandardCharsets.US_ASCII)).processInPlace(text, 0, text.length);
        assertArrayEquals(new byte[]{(byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3}, text);

        // 150 ints at four bytes each give a 600-byte body, which the read-back checks.
        PacketBuffer packet = new PacketBuffer();
        packet.writeType(50);
        packet.mark();
        for (int i = 0; i < 150; i++) packet.writeInt(i * 1000);
        packet.rollbackLength();

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        EncodingDataOutputStream out = new EncodingDataOutputStream(wire);
        // Written before any filter is set, so the header goes out in the clear, as the first four
        // bytes on the wire show.
        out.writeIntLogged(1026);
        // From here on every write passes through the same cipher, so its keystream runs across
        // the byte, the int and the packet.
        out.filter = new Rc4Cipher(KEY);
        out.writeByteLogged((byte) 1);
        out.writeIntLogged(-5);
        out.writeMessage(packet, "test");
        out.flush();

        byte[] plain = new byte[4 + 1 + 4 + packet.size()];
        plain[0] = 2; plain[1] = 4;   // 1026 little-endian
        plain[4] = 1;
        // -5 in little-endian two's complement: the low byte holds -5 and the other three hold -1.
        plain[5] = -5; plain[6] = -1; plain[7] = -1; plain[8] = -1;
        System.arraycopy(packet.getData(), 0, plain, 9, packet.size());
        byte[] sent = wire.toByteArray();
        assertArrayEquals(Arrays.copyOf(plain, 4), Arrays.copyOf(sent, 4));
        assertFalse(Arrays.equals(plain, sent));
        byte[] expected = Arrays.copyOfRange(plain, 4, plain.length);
        // One fresh cipher over all bytes after the header must give the wire bytes exactly, which
        // holds only if the writer never restarted its keystream.
        new Rc4Cipher(KEY).processInPlace(expected, 0, expected.length);
        assertArrayEquals(expected, Arrays.copyOfRange(sent, 4, sent.length));

        PacketInputStream in = new PacketInputStream(new ByteArrayInputStream(sent));
        assertEquals(1026, in.readHeaderInt());
        // Set after the clear header, mirroring the writer.
        in.decryptor = new Rc4Cipher(KEY);
        assertEquals(1, in.readSignedByte(0));
        assertEquals(-5, in.readIntLogged());
        // The type byte is read on its own before readPacket takes the rest.
        assertEquals(50, in.readSignedByte(0));
        PacketBuffer got = new PacketBuffer();
        in.readPacket(got);
        got.setPosition(0);
        // 600 bytes, which is 150 ints of four bytes each.
        assertEquals(600, got.size());
        for (int i = 0; i < 150; i++) assertEquals(i * 1000, got.readInt());
    }

    /** An encrypted connection closed before the next byte reads as closed, not as a byte. */
    @Test
    public void closedEncryptedStreamReadsAsEnd() throws Exception {
        PacketInputStream in = new PacketInputStream(new ByteArrayInputStream(new byte[0]));
        in.decryptor = new Rc4Cipher(KEY);
        // An empty encrypted stream returns -1 rather than a decrypted byte.
        assertEquals(-1, in.read());
    }

    /** A connection closed in the middle of a packet ends the read instead of spinning. */
    @Test(timeout = 10000)
    public void closedStreamEndsTheRead() throws Exception {
        // A four-byte little-endian length promises 8 bytes, but only 2 follow before the stream
        // ends.
        PacketInputStream in = new PacketInputStream(new ByteArrayInputStream(new byte[]{8, 0, 0, 0, 1, 2}));
        try {
            in.readPacket(new PacketBuffer());
        } catch (EOFException expected) {
            return;
        }
        // Reached only if readPacket returned normally on the cut-short input.
        throw new AssertionError("no EOFException");
    }
}

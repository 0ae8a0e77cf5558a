/*
 * Checks the network wire format from both ends. A RequestJob writes a request into its
 * PacketBuffer, and the fields are read back in order. PacketBuffer round-trips length-prefixed
 * strings and stops reads at its end or at a limit set ahead. PacketInputStream splits a byte
 * stream into packets and inflates those whose length word has the top bit set. Each test builds
 * its own buffers, but every read sequence first needs setPosition(0) or a helper that
 * repositions.
 */
package ru.talvovan.app_288000059642.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.app_288000059642.utils.AutoAway;

@RunWith(RobolectricTestRunner.class)
public class PacketFormatTest {

    @Test
    public void requestPacketCarriesItsLengthMarkAndReadsBack() {
        RequestJob job = new RequestJob();
        job.numId = 7;
        job.writeStringPacketSafe(42, 4, "Привет");
        PacketBuffer b = job.getReadBuffer();
        byte[] text = "Привет".getBytes(StandardCharsets.UTF_8);
        // "Привет" is six Cyrillic letters of two UTF-8 bytes each, so the size is 1 + 4 + 24 + 3
        // + 12 = 44: a leading byte, the length int, six header ints, the three-byte mark and the
        // text.
        assertEquals(1 + 4 + 24 + 3 + text.length, b.size());

        b.setPosition(0);
        assertEquals(31, b.readByte());
        // The length int leaves out the leading byte and itself, so here it is 44 - 5 = 39.
        assertEquals("length mark counts all after itself", b.size() - 5, b.readInt());
        assertEquals(0, b.readInt());
        assertEquals(7, b.readInt());
        assertEquals(42, b.readInt());
        assertEquals(4, b.readInt());
        assertEquals(AutoAway.getStartTime(), b.readInt());
        assertEquals(0, b.readInt());
        // The text is preceded by the UTF-8 byte order mark, which getText needs in order to
        // decode the Cyrillic correctly.
        assertArrayEquals(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, b.readBytes(3));
        assertEquals("Привет", job.getText());
        assertEquals(42, job.getObjId());
        assertEquals(4, job.getType());

        // Without the UTF-8 mark the text is read as the plain (cp1251) encoding.
        RequestJob plain = new RequestJob();
        // Unlike the Safe variant, writeStringPacket writes no mark, and numId keeps its default
        // here.
        plain.writeStringPacket(42, 1, "online;mobile;");
        assertEquals(plain.getReadBuffer().size() - 5, readIntAt(plain.getReadBuffer(), 1));
        assertEquals("online;mobile;", plain.getText());
    }

    @Test
    public void lengthPrefixedStringsAndLimits() {
        PacketBuffer b = new PacketBuffer(4);
        b.writeInt(5);
        b.writeLengthPrefixedString("Сообщение");
        // An empty string still gets its length prefix, so it reads back as "" and is not skipped.
        b.writeLengthPrefixedString("");
        b.writeInt(-9);
        b.setPosition(0);
        assertEquals(5, b.readInt());
        // Passing -1 is expected to take the length from the prefix written above.
        assertEquals("Сообщение", b.readStringOfLength(-1));
        assertEquals("", b.readStringOfLength(-1));
        assertEquals(-9, b.readInt());
        assertEquals(0, b.remaining());
        try {
            b.readInt();
            fail("read past the end");
        } catch (Exception e) {
            assertTrue(e instanceof EOFException);
        }

        // a limit ahead ends reading at the next packet
        b.setPosition(0);
        // A limit of 4 from position 0 allows exactly the first int, so the byte read after it
        // fails even though more data follows.
        b.setLimitAhead(4);
        assertEquals(4, b.remaining());
        b.readInt();
        try {
            b.readByte();
            fail("read past the limit");
        } catch (Exception e) {
            assertTrue(e instanceof EOFException);
        }
        // A limit of 0 is expected to lift the restriction, so the rest of the buffer becomes
        // readable again.
        b.setLimitAhead(0);
        assertTrue(b.remaining() > 0);
    }

    @Test
    public void compressedPacketsAreInflated() throws Exception {
        byte[] payload = new byte[300];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i % 7);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(deflated)) {
            d.write(payload);
        }
        byte[] z = deflated.toByteArray();
        // The top bit marks the packet as compressed, and the low bits still carry the deflated
        // byte count, which decompressedLength must return as z.length.
        int length = z.length | 0x80000000;
        assertTrue(NetworkCodes.isCompressed(length));
        assertEquals(z.length, NetworkCodes.decompressedLength(length));

        PacketBuffer wire = new PacketBuffer();
        wire.writeInt(length);
        wire.writeBytes(z);
        wire.writeInt(3);
        wire.writeBytes(new byte[]{1, 2, 3});
        PacketInputStream in = new PacketInputStream(new ByteArrayInputStream(wire.getData(), 0, wire.size()));
        PacketBuffer inflated = new PacketBuffer();
        // The first packet is inflated, so the buffer receives the 300 original bytes rather than
        // the deflated ones.
        in.readPacketAll(inflated);
        inflated.setPosition(0);
        assertArrayEquals(payload, inflated.getBytes());
        PacketBuffer plain = new PacketBuffer();
        // This read starts right after the compressed packet, which shows the reader consumed
        // exactly z.length bytes for it.
        in.readPacketAll(plain);
        plain.setPosition(0);
        assertArrayEquals(new byte[]{1, 2, 3}, plain.getBytes());

        // a stored batch: its flag word, then [length][packet] pairs, compressed as a whole
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(batch)) {
            d.write(new byte[]{2, 0, 0, 0, 9, 8});
        }
        PacketBuffer stored = new PacketBuffer();
        stored.writeInt(0x80000000);
        stored.writeBytes(batch.toByteArray());
        PacketInputStream reader = new PacketInputStream(stored.toInputStream());
        PacketBuffer packet = new PacketBuffer();
        // readPacket is expected to unpack the batch and deliver only the packet inside its pair,
        // {9, 8}, without the pair's length word.
        reader.readPacket(packet);
        packet.setPosition(0);
        assertArrayEquals(new byte[]{9, 8}, packet.getBytes());
    }

    private static int readIntAt(PacketBuffer b, int pos) {
        b.setPosition(pos);
        return b.readInt();
    }
}

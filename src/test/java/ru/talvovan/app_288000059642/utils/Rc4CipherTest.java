package ru.talvovan.app_288000059642.utils;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Rc4CipherTest {

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    @Test
    public void encryptsThePublishedVectorsAndDecryptsBack() {
        byte[] text = "Plaintext".getBytes(StandardCharsets.US_ASCII);
        new Rc4Cipher("Key".getBytes(StandardCharsets.US_ASCII)).processInPlace(text, 0, text.length);
        assertArrayEquals(hex("BBF316E8D940AF0AD3"), text);

        new Rc4Cipher("Key".getBytes(StandardCharsets.US_ASCII)).processInPlace(text, 0, text.length);
        assertArrayEquals("Plaintext".getBytes(StandardCharsets.US_ASCII), text);
    }

    @Test
    public void processIntoWritesFromTheOffsetAndKeepsTheKeyStream() {
        byte[] message = "xxpedia".getBytes(StandardCharsets.US_ASCII);
        byte[] dest = new byte[5];
        new Rc4Cipher("Wiki".getBytes(StandardCharsets.US_ASCII)).processInto(message, dest, 2, 5);
        assertArrayEquals(hex("1021BF0420"), dest);
    }
}

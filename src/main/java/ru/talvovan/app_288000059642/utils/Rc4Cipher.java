/*
 * Implements the RC4 stream cipher: the constructor runs the key schedule over a 256-byte
 * permutation, and both process methods draw keystream bytes from it and XOR them into data. index
 * and jIndex persist between calls, so consecutive calls continue one keystream. Decrypting needs
 * a new instance with the same key and the same sequence of calls.
 */
package ru.talvovan.app_288000059642.utils;

import java.security.SecureRandom;
import java.util.Random;

public class Rc4Cipher {
    private final int keyLength;
    private final byte[] sbox = new byte[256];
    private final byte[] key = new byte[256];
    private int index = 0;
    private int jIndex = 0;

    /**
     * Keys of 1 to 256 bytes are accepted, and a shorter key is repeated to fill 256 bytes, e.g.
     * with a 3-byte key, key[5] = secret[2].
     */
    public Rc4Cipher(byte[] secret) {
        if (secret.length < 1 || secret.length > 256)
            throw new IllegalArgumentException("key must be between 1 and 256 bytes");

        keyLength = secret.length;

        for (int i=0; i<256; i++) {
            sbox[i] = (byte) i;
            key[i] = secret[i % keyLength];
        }

        int j = 0;
        for (int i=0; i<256; i++) {
            // Java bytes are signed, but adding -1 instead of 255 gives the same result modulo
            // 256, so the & 0xFF mask yields the correct index.
            j = (j + sbox[i] + key[i]) & 0xFF;
            byte temp = sbox[j];
            sbox[j] = sbox[i];
            sbox[i] = temp;
        }
    }

    public static byte[] randomBytes()
    {	byte[] bytes = new byte[16];
        Random rnd = new SecureRandom();
        rnd.nextBytes(bytes);
        return bytes;
    }

    public void processInPlace(byte[] message, int offset, int length)
    {
        int k;
        // Stops at the array's end even if offset + length goes past it, and uses one keystream
        // byte per processed byte.
        for (int i = offset; i < offset + length && i < message.length; i++) {
            index = (index+1) & 0xFF;
            jIndex = (jIndex + sbox[index]) & 0xFF;
            byte temp = sbox[jIndex];
            sbox[jIndex] = sbox[index];
            sbox[index] = temp;

            k = sbox[(sbox[index] + sbox[jIndex]) & 0xFF];

            message[i] ^= k;
        }
    }

    public void processInto(byte[] message, byte[] dest, int offset, int length)
    {
        int k;
        for (int i = offset; i < offset + length && i < message.length; i++) {
            index = (index+1) & 0xFF;
            jIndex = (jIndex + sbox[index]) & 0xFF;
            byte temp = sbox[jIndex];
            sbox[jIndex] = sbox[index];
            sbox[index] = temp;

            k = sbox[(sbox[index] + sbox[jIndex]) & 0xFF];

            // Output starts at dest[0], not dest[offset].
            dest[i-offset] = (byte) (message[i] ^ k);
        }
    }
}

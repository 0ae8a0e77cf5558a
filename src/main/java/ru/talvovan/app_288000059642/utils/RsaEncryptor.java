/*
 * Encrypts the contents of a PacketBuffer with an RSA public key built from a raw modulus and a
 * fixed exponent, using PKCS#1 v1.5 padding, and returns ciphertext as long as the modulus.
 */
package ru.talvovan.app_288000059642.utils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ru.talvovan.app_288000059642.network.PacketBuffer;

public class RsaEncryptor {

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    //////////////////////////////////////////////////////////////////////////
    public static byte[] encryptRsa(byte[] moduleBytes, PacketBuffer packet) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Resets the packet position; the encrypted bytes are still read from index 0 up to
        // size().
        packet.setPosition(0);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        // Signum 1 reads the bytes as an unsigned big-endian number, so a leading byte of 0x80 or
        // more does not make the modulus negative.
        BigInteger modulus = new BigInteger(1, moduleBytes);
        // The public exponent is fixed at 65535 and has to match the key holder's.
        BigInteger pubExponent = new BigInteger("65535");

        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, pubExponent);
        PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);

        // PKCS#1 v1.5 padding limits input to the modulus length minus 11 bytes; with a 256-byte
        // modulus at most 245 bytes of packet data fit, and larger packets make doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedBytes = cipher.doFinal(packet.getData(), 0, packet.size());

        return encryptedBytes;
    }
    //////////////////////////////////////////////////////////////////////////
}

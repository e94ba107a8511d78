/*
 * Encrypts and decrypts short strings with AES in CBC mode. The key is derived from a seed string,
 * and a fresh random IV is used on each encryption. The output is Base64 without line breaks of
 * the 16-byte IV followed by the cipher text. For example, a 5-byte cleartext pads to 16 bytes,
 * giving 32 bytes in all and 44 Base64 characters. Because the IV is random, the same text and
 * seed give a different string on each call. Decryption splits the IV back off.
 */
package io.dispel.android.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short strings with a key derived from a seed. The output is Base64 text of a
 * random IV followed by the cipher text.
 */
public class SimpleCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));

        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // A Base64 input that decodes to fewer than 16 bytes makes IvParameterSpec throw
        // IllegalArgumentException. A wrong seed normally fails the padding check in doFinal and
        // throws.
        cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
    }

    private static SecretKeySpec key(String seed) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        // The key is the first 16 bytes of the SHA-256 of the seed's UTF-8 bytes, which gives
        // AES-128.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}

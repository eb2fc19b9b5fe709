/*
 * Turns hex text into bytes two digits at a time, then decrypts them with AES in CBC mode under
 * the key and IV fixed at construction. A new Cipher is created on every call, so no cipher state
 * carries over between calls.
 */
package info.lansato.chat;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the server's hex text (AES/CBC/PKCS5Padding); the plain bytes are base64 that the
 * callers decode.
 */
final class CipherUtil {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    CipherUtil(byte[] key, byte[] iv) {
        this.key = new SecretKeySpec(key, "AES");
        this.iv = new IvParameterSpec(iv);
    }

    byte[] decrypt(String hex) throws GeneralSecurityException {
        // An odd length can't pair into bytes; "abc" is refused here instead of silently losing
        // its last digit.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd-length hex");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair parses as 0 to 255 and is cast to a signed byte, so "ff" becomes 255 and
            // is stored as -1; a non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // doFinal removes the PKCS5 padding and throws when the key, IV or data don't fit
        // together.
        return cipher.doFinal(bytes);
    }
}

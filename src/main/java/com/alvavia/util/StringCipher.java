package com.alvavia.util;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the secrets the configuration page puts into the config "info" properties: AES/ECB/PKCS5Padding, the
 * AES-128 key is the MD5 digest of the (fixed) key text, the cipher text is Base64, the plain text UTF-8.
 */
public final class StringCipher {

    private StringCipher() {
    }

    public static String decrypt(String key, String cipherText) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.trim())), "UTF-8");
    }

}

/*
 * Builds an MD5-crypt string from a password and a device challenge. The challenge is cut down to
 * a salt, and a first MD5 digest mixes the password, "$1$" and the salt with a second digest. A
 * thousand further MD5 rounds stretch the result, and the final 16 bytes are written as 22
 * characters of a 64-symbol alphabet after "$1$" + salt + "$".
 */
package com.app.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes a password the way the device stores it: MD5-crypt ("$1$" + salt + "$" + hash, as crypt(3)), with the
 * challenge of the device as the salt.
 */
public final class ChallengeHasher {

    private static final String MAGIC = "$1$";
    private static final String ITOA64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private ChallengeHasher() {
    }

    public static String hash(String password, String challenge) {
        // The salt is the challenge without a leading "$1$", cut at the next '$' and kept to at
        // most 8 characters, so "$1$abcdefghij$xyz" gives "abcdefgh".
        String salt = challenge.startsWith(MAGIC) ? challenge.substring(MAGIC.length()) : challenge;
        if (salt.indexOf('$') >= 0) {
            salt = salt.substring(0, salt.indexOf('$'));
        }
        if (salt.length() > 8) {
            salt = salt.substring(0, 8);
        }
        byte[] pw = password.getBytes(UTF8);
        byte[] saltBytes = salt.getBytes(UTF8);

        MessageDigest ctx = md5();
        ctx.update(pw);
        ctx.update(MAGIC.getBytes(UTF8));
        ctx.update(saltBytes);

        MessageDigest alt = md5();
        alt.update(pw);
        alt.update(saltBytes);
        alt.update(pw);
        byte[] altResult = alt.digest();
        // Adds the second digest once for each 16 bytes of password, shortening the last piece, so
        // a 20-byte password adds 16 bytes and then 4.
        for (int i = pw.length; i > 0; i -= 16) {
            ctx.update(altResult, 0, Math.min(16, i));
        }
        // Walks the bits of the password length from low to high: a set bit adds a zero byte and a
        // clear bit adds the first password byte, so length 5 (binary 101) adds 0, pw[0], 0. An
        // empty password skips the loop, so pw[0] is never read.
        for (int i = pw.length; i != 0; i >>>= 1) {
            if ((i & 1) != 0) {
                ctx.update((byte) 0);
            } else {
                ctx.update(pw[0]);
            }
        }
        byte[] fin = ctx.digest();

        // Each round mixes the password and the previous digest, swapping their order on odd
        // rounds; it adds the salt unless i is a multiple of 3 and the password again unless i is
        // a multiple of 7.
        for (int i = 0; i < 1000; i++) {
            MessageDigest round = md5();
            round.update((i & 1) != 0 ? pw : fin);
            if (i % 3 != 0) {
                round.update(saltBytes);
            }
            if (i % 7 != 0) {
                round.update(pw);
            }
            round.update((i & 1) != 0 ? fin : pw);
            fin = round.digest();
        }

        StringBuilder result = new StringBuilder(MAGIC).append(salt).append('$');
        // Each group of three digest bytes gives four characters, low 6 bits first, and byte 11
        // alone gives the last two, 22 characters in all.
        to64(result, (b(fin[0]) << 16) | (b(fin[6]) << 8) | b(fin[12]), 4);
        to64(result, (b(fin[1]) << 16) | (b(fin[7]) << 8) | b(fin[13]), 4);
        to64(result, (b(fin[2]) << 16) | (b(fin[8]) << 8) | b(fin[14]), 4);
        to64(result, (b(fin[3]) << 16) | (b(fin[9]) << 8) | b(fin[15]), 4);
        to64(result, (b(fin[4]) << 16) | (b(fin[10]) << 8) | b(fin[5]), 4);
        to64(result, b(fin[11]), 2);
        return result.toString();
    }

    private static int b(byte value) {
        return value & 0xff;
    }

    private static void to64(StringBuilder out, int value, int count) {
        while (count-- > 0) {
            out.append(ITOA64.charAt(value & 0x3f));
            value >>= 6;
        }
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

}

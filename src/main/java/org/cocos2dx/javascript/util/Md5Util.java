/*
 * Hashes text with MD5 and prints the 16-byte digest as 32 lowercase hex digits. Signum 1 makes
 * BigInteger read the digest as positive, and %032x restores leading zeros. MD5 must exist on
 * every Java platform, so the catch only rethrows.
 */
package org.cocos2dx.javascript.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    /** The lowercase hex MD5 of the string's UTF-8 bytes. */
    public static String strToMd5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

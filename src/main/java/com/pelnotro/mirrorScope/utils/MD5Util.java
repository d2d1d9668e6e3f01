/*
 * Computes MD5 digests of a string's UTF-8 bytes or of a file's contents and formats the 16-byte
 * digest as 32 lowercase hex characters through toHex. Each call takes its own MessageDigest from
 * getDigest, so callers share no digest state.
 */
package com.pelnotro.mirrorScope.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，结果为32位小写十六进制
 */
public class MD5Util {

    public static String MD5(String s) {
        MessageDigest md = getDigest();
        // The encoding is fixed to UTF-8 so the same text gives the same hash whatever the
        // device's default charset is.
        return toHex(md.digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /**
     * 文件的MD5；读取失败时为空字符串
     */
    public static String getMD5ByFile(File file) {
        MessageDigest md = getDigest();
        byte[] buffer = new byte[8192];
        int len;
        try (InputStream in = new FileInputStream(file)) {
            // The file is fed in 8 KB chunks, and only the len bytes actually read count, so a
            // short final chunk adds no stale buffer bytes.
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An empty string marks a read failure, and it never equals a real 32-character hash.
            return "";
        }
        return toHex(md.digest());
    }

    private static MessageDigest getDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so the checked exception is rethrown
            // unchecked rather than passed on to callers.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0–255, so -1 prints as "ff". %02x pads single
            // digits, so 0x0a prints as "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

/*
 * Computes a file's MD5 as a lowercase hex string by reading it through a DigestInputStream. A
 * single static MessageDigest, created once in the static initializer, is shared by every call. A
 * directory yields a fixed text instead of a hash.
 */
package com.zenverex.dfu.util;

import com.zenverex.dfu.sdk.DfuLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    protected static MessageDigest digest = null;
    protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };


    private static String toHex(byte[] bytes, int offset, int length) {
        StringBuffer stringbuffer = new StringBuffer(2 * length);
        int len = offset + length;
        for (int i = offset; i < len; i++) {
            appendHexByte(bytes[i], stringbuffer);
        }
        return stringbuffer.toString();
    }

    private static void appendHexByte(byte b, StringBuffer stringbuffer) {
        // Splits one byte into two hex digits: 0xA7 gives (0xA7 & 0xF0) >> 4 = 10, 'a', then 0xA7
        // & 0xF = 7, '7'. The masks give indexes 0 to 15 even for negative bytes.
        stringbuffer.append(hexDigits[(b & 0xf0) >> 4]);
        stringbuffer.append(hexDigits[b & 0xf]);
    }

    private static String toHex(byte[] bytes) {
        return toHex(bytes, 0, bytes.length);
    }

    public static String fileMd5(String path) throws IOException {
        String md5String = "";
        File file = new File(path);
        if (file.isDirectory()) {
            return "is a document folder";
        }
        DigestInputStream digestInputStream = null;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(path);
            digestInputStream = new DigestInputStream(fileInputStream, digest);
            byte[] buff = new byte[256 * 1024];

            while (digestInputStream.read(buff) > 0) ;
            digest = digestInputStream.getMessageDigest();
            // digest() returns the 16-byte hash and resets the digest, so the next call starts
            // from a clean state.
            md5String = toHex(digest.digest());
        } finally {
            try {
                // If opening the file failed, both streams are still null; the resulting
                // exceptions are caught here, so the original IOException is the one thrown.
                digestInputStream.close();
            } catch (Exception e) {

            }
            try {
                fileInputStream.close();
            } catch (Exception e) {

            }
        }
        return md5String;
    }

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            DfuLog.logError("Md5initialize","初始化失败");
            e.printStackTrace();
        }
    }
}

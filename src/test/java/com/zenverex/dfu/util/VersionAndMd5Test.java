/*
 * Pins VersionUtil's rule that a version is newer only when a numeric part is greater, with spaces
 * ignored. Also pins Md5Util.fileMd5, which gives the lower-case hex MD5 of a file and a fixed
 * message for a folder.
 */
package com.zenverex.dfu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The rules the firmware check and download rest on. */
public class VersionAndMd5Test {

    @Test
    public void aVersionIsNewerOnlyWhenAPartIsGreater() {
        // Leading and trailing spaces are ignored, so " 1.26 " equals "1.26" and is not newer.
        assertTrue(VersionUtil.isNewerVersion(" 1.25", "1.26"));
        assertFalse(VersionUtil.isNewerVersion("1.26", " 1.26 "));
        assertFalse(VersionUtil.isNewerVersion("1.27", "1.26"));
        assertTrue(VersionUtil.isNewerVersion("1.10", "2.0"));
        // Parts compare as numbers, so 10 beats 9 and "1.9" is not newer than "1.10".
        assertFalse(VersionUtil.isNewerVersion("1.10", "1.9"));
    }

    @Test
    public void fileMd5IsTheLowerCaseHexDigestOfTheFile() throws Exception {
        File file = File.createTempFile("firmware", ".zip");
        Files.write(file.toPath(), "hello\n".getBytes());
        assertEquals("b1946ac92492d2347c6235b4d2611184", Md5Util.fileMd5(file.getPath()));
        // 300 KiB of zero bytes give a second, larger input.
        Files.write(file.toPath(), new byte[300 * 1024]);
        assertEquals("90aeded9922cf8946ea7858635493724", Md5Util.fileMd5(file.getPath()));
        // A folder's path gets this message instead of a digest.
        assertEquals("is a document folder", Md5Util.fileMd5(file.getParent()));
    }
}

/*
 * Compares two dotted version strings and reports whether the second is newer.
 */
package com.zenverex.dfu.util;

public class VersionUtil {
    public static boolean isNewerVersion(String currentVersion, String newVersion) {
        boolean newer = false;
        currentVersion = currentVersion.trim();
        newVersion = newVersion.trim();
        // Compared part by part as numbers, so 2.0 is newer than 1.10 and 1.10 newer than 1.9.
        String[] currentParts = currentVersion.split("\\.");
        String[] newParts = newVersion.split("\\.");
        for (int i = 0; i < Math.max(currentParts.length, newParts.length); i++) {
            // A missing part counts as 0, so 1.2 equals 1.2.0 and 1.2.1 is newer than 1.2; a part
            // that is not a number throws NumberFormatException.
            int currentVersionValue = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int newVersionValue = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
            // The first differing part decides; equal versions leave newer false.
            if (newVersionValue != currentVersionValue) {
                newer = newVersionValue > currentVersionValue;
                break;
            }
        }
        return newer;
    }

}

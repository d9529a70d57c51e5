package com.zenverex.dfu.util;

public class VersionUtil {
    public static boolean isNewerVersion(String currentVersion, String newVersion) {
        boolean newer = false;
        currentVersion = currentVersion.trim();
        newVersion = newVersion.trim();
        while (currentVersion.contains(".")) {
            currentVersion = currentVersion.replace(".", "");
        }
        int currentVersionValue = Integer.parseInt(currentVersion);
        while (newVersion.contains(".")) {
            newVersion = newVersion.replace(".", "");
        }
        int newVersionValue = Integer.parseInt(newVersion);
        if (newVersionValue > currentVersionValue) {
            newer = true;
        } else {
            newer = false;
        }
        return newer;
    }

}

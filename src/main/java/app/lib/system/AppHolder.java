/*
 * A static holder set by init; getApplication returns null before that. getProcessName reads the
 * process's /proc cmdline first and falls back to the activity manager, which needs the held
 * application. fingerprint formats an MD5 digest as hex pairs.
 */
package app.lib.system;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds the application for code that has no context at hand.
 */
public final class AppHolder {
    private static Application application;

    private AppHolder() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * The name of the process with that pid (its /proc cmdline, else the activity manager's),
     * null when unknown.
     */
    public static String getProcessName(int pid) {
        // cmdline holds the name ending in a NUL byte; only the first 256 bytes are read.
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buffer = new byte[256];
            int n = in.read(buffer);
            // Scans up to the first NUL or the count read. If read returns -1 on an empty file,
            // end stays 0 and the fallback runs.
            int end = 0;
            while (end < n && buffer[end] != 0) {
                end++;
            }
            if (end > 0) {
                return new String(buffer, 0, end).trim();
            }
        } catch (IOException e) {
            // no /proc here
        }
        // Without init there is no context to reach the activity manager, so the name is unknown.
        if (application == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * The MD5 of the bytes as upper-case hex pairs joined by ':' (e.g. a certificate's
     * fingerprint).
     */
    public static String fingerprint(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            // Each of the 16 digest bytes becomes two hex digits, e.g. 0x0A gives "0A", so the
            // result is 47 characters with the colons.
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns an empty result when no MD5 provider is available.
            return "";
        }
    }
}

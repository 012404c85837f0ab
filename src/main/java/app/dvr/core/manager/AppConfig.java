/*
 * Static helpers for app-level state: a hook for commands sent through execute, the stored path of
 * a ready APK, two build checks read from the package manifest, and an installer launch. Nothing
 * is cached, so each check queries the package manager again.
 */
package app.dvr.core.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import app.screen.FileUtils;
import dvrkit.core.app.util.SettingsStore;

import java.io.File;

/**
 * The app's own settings and commands.
 */
public final class AppConfig {
    private AppConfig() {
    }

    /**
     * Answers a named command that a client sends through IDvrService.execute and that belongs to
     * the app rather than to the service. The app has none yet, so every name goes on to the
     * service's own commands (null).
     */
    public static Bundle handleCommand(Context context, String cmd, int pid) {
        return null;
    }

    /**
     * Remembers the last APK that UpgradeService made ready to install.
     */
    public static void saveApkPath(Context context, String apkPath) {
        SettingsStore.get(context).edit().putString("apk_path", apkPath).apply();
    }

    /**
     * The e-dog build is the one that runs a service in the ":edog" process; it reads the e-dog
     * version files of the update server.
     */
    public static boolean isEdogBuild(Context context) {
        try {
            // GET_SERVICES is needed; without it info.services is null and the loop never runs.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    // Any service whose process name ends in ":edog" counts, whatever comes before
                    // the colon.
                    if (service.processName != null && service.processName.endsWith(":edog")) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not finding the app's own package is printed and read as a build that is not e-dog.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Other apps' versions (the AR button's AMap) are kept on the update server under this build's
     * USER, so a build without USER checks none.
     */
    public static boolean isOtherEnabled(Context context) {
        // Only the presence of the value matters, not what it is.
        return FileUtils.getMetaData(context, "USER") != null;
    }

    /**
     * Hands a downloaded APK to the system installer.
     */
    public static void installApk(Context context, String apkPath) {
        // A file URI with the package-archive type. The new-task flag lets a context that is not
        // an activity start the installer.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure to start, not only a missing installer, is printed and dropped.
            e.printStackTrace();
        }
    }
}

/*
 * Callback contract for the main screen. The first group covers device connection, status,
 * settings, format progress, frame rate, messages and ADAS state. The second covers an app
 * upgrade: the check, then downloading either a full APK or a patch and applying it. Each step is
 * a separate call with no return value, so all reaction happens inside the implementation.
 */
package app.dvr.main.ui.listener;

import app.dvr.adas.AdasState;
import dvr.core.device.DvrDevice;

import com.zallalor.cardvr.service.UpgradeService;
import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;

/**
 * What the main screen hears: device events that ActivityStack.dispatch turns into calls, and the
 * upgrade steps that UpgradeService reports.
 */
public interface MainEventListener {
    // ===== device =============================================================
    void onDvrConnecting();

    void onDvrReady(DvrDevice device);

    void onDvrRefresh(DvrDevice device);

    void onDvrDisconnected();

    void onDvrStatus(DvrDevice device, DvrStatus status);

    void onSettingsChanged(DvrDevice device, DvrSettings settings);

    void onDeviceEvent(DvrDevice device);

    void onFormatStart(DvrDevice device);

    void onFormatFinished(DvrDevice device);

    /**
     * The debug preview in ViewFactory reports its measured rate once a second, and that report
     * arrives here.
     */
    void onFrameRate(DvrDevice device, int size, int fps);

    void onMessage(String message);

    void onAdasStateChanged(AdasState state);

    // ===== upgrade ============================================================
    void onUpgradeChecking();

    void onUpgradeNewest();

    void onUpgradeUnknown();

    void onUpgradeAvailable(UpgradeService.VersionInfo versionInfo);

    /**
     * The version and the extra upgrade details arrive together in one call.
     */
    void onUpgradeCheckResult(UpgradeService.VersionInfo versionInfo,
                              UpgradeService.OtherUpgradeInfo extraInfo);

    void onUpgradeReady(String apkPath);

    void onUpgradeFailed();

    void onUpgradeError(String message);

    void onApkDownloadStart();

    /**
     * Progress is given as offset out of total, reported repeatedly while the APK downloads.
     */
    void onApkDownloadProgress(int offset, int total);

    void onApkDownloadFailed();

    void onPatchDownloadStart();

    /**
     * The same offset and total form as onApkDownloadProgress, for the patch.
     */
    void onPatchDownloading(int offset, int total);

    void onPatchDownloadFailed();

    void onPatchApkStart();

    void onPatchApkFailed();
}

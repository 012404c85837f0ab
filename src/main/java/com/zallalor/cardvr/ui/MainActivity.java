/*
 * Runs the main screen for a connected recording device. It shows the live preview and its
 * secondary surfaces, a two-level tap menu of controls, status icons, and the dialogs and progress
 * panel driven by upgrade, format and device callbacks. Device callbacks from MainEventListener
 * feed refreshPreview, refreshAdas and refreshEDogView. These rebuild overlays and call
 * updateStatusViews, which enables or disables controls from the latest DvrStatus. Most view work
 * is gated by started, and the preview view is only built while previewEnabled is true, between
 * onResume and onPause. Taps move menuState between 0, 1 and 2, hideMenuTask is rescheduled 8
 * seconds ahead on each interaction, and a single dialog slot, currentDialog, is kept in step by
 * onShow and onDismiss.
 */
package com.zallalor.cardvr.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.dvr.adas.AdasState;
import dvr.core.device.DvrDevice;
import dvrkit.core.app.util.ActivityStack;
import app.dvr.core.manager.AppConfig;
import dvrkit.core.app.util.SettingsStore;
import app.dvr.ui.manager.ToastManager;
import app.dvr.main.ui.AdjustCallback;
import app.dvr.main.ui.AppEvent;
import app.dvr.main.ui.ClickListener;
import app.dvr.main.ui.DelayedCheckTask;
import app.dvr.main.ui.ExitTask;
import app.dvr.main.ui.FormatConfirmListener;
import app.dvr.main.ui.HideMenuTask;
import app.dvr.main.ui.StatusPollTask;
import app.dvr.main.ui.TouchListener;
import app.dvr.ui.settings.AboutDialog;
import app.dvr.ui.settings.ConfirmDialog;
import app.dvr.ui.settings.DelayDialog;
import app.dvr.ui.settings.DvrSettingsDialog;
import app.dvr.ui.settings.UpgradeDialog;
import app.dvr.ui.settings.WifiDialog;
import app.dvr.main.ui.listener.MainEventListener;
import app.screen.DebugConfig;
import app.screen.FileUtils;
import app.screen.ScreenInfo;
import app.dvr.preview.view.ViewFactory;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.service.MainService;
import com.zallalor.cardvr.service.UpgradeService;
import com.zallalor.cardvr.ui.view.DrawRectangle;
import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.dvr.service.ProxyService;
import com.ellaza.hamster.AdasCore;
import com.ellaza.hamster.bean.AdasConfig;

import java.io.File;

/**
 * The activity registers itself as the click listener for every control and menu item, as the show
 * and dismiss listener of every dialog it opens, and as the device event listener, so all those
 * callbacks land in the methods below.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        DialogInterface.OnShowListener, DialogInterface.OnDismissListener,
        MainEventListener {
    /**
     * checkPermissions walks this array in order and asks for the first missing entry, so the
     * order here is the order in which the user is prompted.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Static, so it is shared by every instance and set once when the class loads; onFrameRate
     * overwrites it on each reported frame to measure the gap between reports.
     */
    public static long startTime = System.currentTimeMillis();

    /**
     * Tapping the preview moves 0 to 1 and shows the control strips, the menu icon moves 1 to 2
     * and opens the menu, hideMenu steps 2 back to 1, and hideControls or hideMenus return to 0.
     */
    public int menuState = 0; // 0: no, 1: ctrl, 2: menu
    /**
     * Set to false by onDvrDisconnected and exitApp. While it is false, refreshPreview and
     * updateStatusViews return at once and onPause and onResume skip the poll task and overlay
     * work.
     */
    public boolean started;
    public boolean previewEnabled; // resumed: the live preview may show
    public Toast toast;
    /**
     * Holds at most one dialog. Every opener dismisses the previous one before replacing it, and
     * onDismiss clears the slot only when the dismissed dialog is still the one held here.
     */
    public Dialog currentDialog;
    /**
     * Assigned by startPreview from ViewFactory and dropped by clearOverlays. A non-null tag on it
     * makes preview taps in onClick return early until clearPreviewTag resets it.
     */
    public View previewView;
    public FrameLayout overlayLayout;
    /**
     * The ADAS drawing overlay; created only by addDrawRectangle when its gates pass and removed
     * by removeDrawRectangle, so a non-null value means it is attached to rootLayout.
     */
    public DrawRectangle drawRectangle;
    public View touchView;
    public SurfaceView surfaceView;
    /**
     * These three flags are recomputed from MainService and ProxyService by each refreshAdas call,
     * and they decide the visibility and image of adasIv.
     */
    public boolean connected;
    public boolean dvrAvailable;
    public boolean adasEnabled;

    public FrameLayout rootLayout; // 预览+按键层
    public FrameLayout contentLayout; // 预览
    public ImageView arView;

    public ImageView homeIv, windowIv, recordIv, sosRecordIv, snapshotIv,
     menuIv, adasIv, changePositionIv;
    public LinearLayout hotCtrlLayout, subCtrlLayout; // 控件
    public LinearLayout menuLayout; // 二级菜单

    public View playbackItem, formatItem, settingsItem, aboutItem, exitItem;

    /**
     * Non-null only while the upgrade progress panel is shown; hideMsgLayout nulls it so the next
     * progress call inflates and animates the panel again.
     */
    public FrameLayout msgLayout;
    public View msgView;

    //e-dog
    public View eDogView;
    public TextView eDogDistanceTv;
    public ImageView eDogTypeIv;
    public TextView  eDogInfoTv;
    public TextView  eDogSuffixTv;
    public ImageView angleIv;
    public TextView  speedTv;

    public TextView wifiInfoTv;
    public ImageView wifiIv;
    public ImageView lockStateIv;
    public ImageView sosStateIv;
    public ImageView statusLightIv;

    /**
     * Results for other request codes, and an empty result array, are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Each granted result for request 100 checks again, so the remaining permissions are asked
        // for one per round. A denial ends the round; it is not asked for again at once.
        if (requestCode == 100 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermissions();
        }
    }

    // 逐个申请尚未授予的权限
    public final void checkPermissions() {
        // Runtime permission checks exist only from Android M, so on older systems nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < REQUIRED_PERMISSIONS.length; i++) {
                if (checkSelfPermission(REQUIRED_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                    // Only one permission is requested per call, with request code 100, and the
                    // method returns at once; onRequestPermissionsResult calls back in here to
                    // move on to the next missing entry.
                    requestPermissions(new String[]{REQUIRED_PERMISSIONS[i]}, 100);
                    return;
                }
            }
        }
    }

    @Override
    public void initViews() {
        // The main service is started before the layout is inflated.
        MainService.startMainService(getApplicationContext());
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onPause() {
        // Teardown runs only while started, since the poll task, overlay and preview only exist in
        // that state.
        if (started) {
            removeTask(statusPollTask);
            removeDrawRectangle();
            clearOverlays();
        }
        // Cleared after teardown, so any startPreview call while paused still restarts the device
        // stream but builds no preview view.
        previewEnabled = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        previewEnabled = true;
        // 恢复设备连接
        DvrStatus status = ProxyService.getInstance().getStatus();
        // The proxy is resumed when the device reports playback, or when either playback activity
        // is still in the activity stack beneath this one.
        if ((status != null && status.isPlayback)
                || ActivityStack.getInstance().contains(PlayingActivity.class)
                || ActivityStack.getInstance().contains(PlaybackActivity.class)) {
            ProxyService.getInstance().resume();
        }

        // The RESUME event is posted to the activity stack on every resume, whether or not the
        // device is started.
        ActivityStack.getInstance().post(AppEvent.RESUME);

        // Status polling restarts after 500 ms, and only when a device session is started; onPause
        // removed the same task.
        if (started) {
            // 预览相关的
            postTask(statusPollTask, 500L);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // After returning from the stopped state without a started session, the reconnect check
        // runs at once instead of waiting for a connecting callback.
        if (!started) {
            reconnectTask.run();
        }
    }

    @Override
    public void onApkDownloadStart() {
        // Every toast handler below cancels the previous toast before showing its own, so a new
        // message replaces the old one at once instead of queuing behind it.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MainActivity.this, R.string.download_apk_start,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onApkDownloadProgress(int offset, int total) {
        // Progress handlers drop the toast and null the field, so later cancels skip it, and
        // report through the progress panel instead.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        showMsgProgress(R.string.download_apk_ing, offset, total);
    }

    @Override
    public void onApkDownloadFailed() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MainActivity.this, R.string.download_apk_fail,
                Toast.LENGTH_SHORT);
        toast.show();
        hideMsgLayout();
    }

    @Override
    public void onPatchDownloadStart() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MainActivity.this, R.string.download_patch_start,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onPatchDownloading(int offset, int total) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        showMsgProgress(R.string.download_patch_ing, offset, total);
    }

    @Override
    public void onPatchDownloadFailed() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MainActivity.this, R.string.download_patch_fail,
                Toast.LENGTH_SHORT);
        toast.show();
        hideMsgLayout();
    }

    @Override
    public void onPatchApkStart() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MainActivity.this, R.string.patch_apk_start,
                Toast.LENGTH_SHORT);
        toast.show();
        hideMsgLayout();
    }

    @Override
    public void onPatchApkFailed() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MainActivity.this, R.string.patch_apk_fail,
                Toast.LENGTH_SHORT);
        toast.show();
        hideMsgLayout();
    }

    @Override
    public void onUpgradeChecking() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MainActivity.this, R.string.checking_upgrade,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onUpgradeNewest() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MainActivity.this,
                R.string.check_upgrade_newest, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onUpgradeUnknown() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MainActivity.this, R.string.check_upgrade_unknown,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onUpgradeCheckResult(UpgradeService.VersionInfo versionInfo,
                                     UpgradeService.OtherUpgradeInfo extraInfo) {
        // Any pending toast is cleared first because every branch below either launches, installs,
        // restarts the service or shows its own toast.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        // The installed version code of the package named in extraInfo. extraInfo is dereferenced
        // here and again below, so it must not be null.
        int version = FileUtils.getVersionCodeOf(MainActivity.this,
                extraInfo.packageName);
        if (versionInfo != null) {
            // A server version newer than the installed one takes this branch; equal or older
            // versions just launch the installed app.
            if (version < versionInfo.versionCode) {
                // 先判断是否下载完成
                File dir = FileUtils.getApkDir();
                File file = new File(dir, versionInfo.fileName);
                boolean hasDownload = false;
                // An earlier download counts only when the file in the APK directory exists and
                // its MD5 equals the server's value, so a partial or changed file is ignored.
                if (file.exists()
                        && TextUtils.equals(FileUtils.getFileMd5(file),
                        versionInfo.md5)) {
                    hasDownload = true;
                    AppConfig.installApk(MainActivity.this,
                            file.getAbsolutePath());
                }
                // With a valid file the install is started and the service is restarted with KEY 0
                // and a 60 s DELAY extra; otherwise the version is parked in pendingVersion and
                // the service is started with KEY 6.
                if (hasDownload) {
                    String[] serverUrls = UpgradeService.serverUrls;
                    Intent intent = new Intent(this, UpgradeService.class);
                    intent.putExtra("KEY", 0);
                    intent.putExtra("DELAY", 60000L);
                    startService(intent);
                } else {
                    // The static field is set before startService, so the service can read it when
                    // it handles the intent.
                    UpgradeService.pendingVersion = versionInfo;
                    Intent pending = new Intent(this, UpgradeService.class);
                    pending.putExtra("KEY", 6);
                    startService(pending);
                }
            } else {
                FileUtils.launchApp(MainActivity.this, extraInfo.packageName);
            }
        } else {
            // With no server version info, the app is launched only when the installed version
            // reaches extraInfo.versionCode; otherwise a network anomaly toast is shown.
            if (version >= extraInfo.versionCode) {
                FileUtils.launchApp(MainActivity.this, extraInfo.packageName);
            } else {
                toast = Toast.makeText(MainActivity.this,
                        R.string.app_network_anomaly, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    @Override
    public void onUpgradeAvailable(UpgradeService.VersionInfo versionInfo) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        // The previous dialog is dismissed before the upgrade dialog takes the slot, so onDismiss
        // will not clear the new one.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        currentDialog = new UpgradeDialog(MainActivity.this, 0.5f, 0,
                versionInfo);
        currentDialog.setOnShowListener(MainActivity.this);
        currentDialog.setOnDismissListener(MainActivity.this);
        currentDialog.show();

        // After the dialog is shown, the upgrade service is restarted with the same KEY 0 and 60 s
        // DELAY extras used in onUpgradeCheckResult.
        String[] serverUrls = UpgradeService.serverUrls;
        Intent intent = new Intent(this, UpgradeService.class);
        intent.putExtra("KEY", 0);
        intent.putExtra("DELAY", 60000L);
        startService(intent);
    }

    @Override
    public void onUpgradeReady(String apkPath) {
        // The downloaded package path goes straight to the installer.
        AppConfig.installApk(MainActivity.this, apkPath);
    }

    @Override
    public void onUpgradeFailed() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MainActivity.this, R.string.upgrade_fail,
                Toast.LENGTH_SHORT);
        toast.show();
        hideMsgLayout();
    }

    @Override
    public void onUpgradeError(String message) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        hideMsgLayout();
    }

    @Override
    public void onFormatStart(DvrDevice device) {
        // Only a dialog that is still showing is dismissed before the loading indicator is stored
        // as the current dialog.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        // The loading dialog from ToastManager takes the current dialog slot, so a dialog opened
        // from the menu during formatting replaces it.
        currentDialog = ToastManager.getInstance().showLoading(MainActivity.this, R.string.formatting_tf_card);
    }

    @Override
    public void onFormatFinished(DvrDevice device) {
        // The loading dialog is closed through ToastManager, then a completion toast shows for
        // 2000 ms.
        ToastManager.getInstance().dismiss(MainActivity.this);
        ToastManager.getInstance().showToast(MainActivity.this, R.string.formatting_tf_card_complete, 2000);
    }

    @Override
    public void onDvrConnecting() {
        // Permissions are checked on every connecting event, and the reconnect check is scheduled
        // 1.5 s later.
        checkPermissions();
        postTask(reconnectTask, 1500L);
    }

    @Override
    public void onDvrReady(DvrDevice device) {
        // The preview is rebuilt first, so refreshAdas finds previewView when it tries to add the
        // drawing overlay.
        refreshPreview();
        refreshAdas();
        refreshEDogView();
    }

    @Override
    public void onDvrRefresh(DvrDevice device) {
        // A device refresh rebuilds the preview and, below, closes dialogs whose contents depend
        // on the old device state.
        refreshPreview();

        // close settings dialog
        if (currentDialog != null && currentDialog.isShowing()) {
            // Matching is by exact class name, so subclasses of these dialogs are not closed; the
            // about, delay and upgrade dialogs stay open.
            String name = currentDialog.getClass().getName();
            if (DvrSettingsDialog.class.getName().equals(name)
                    || ConfirmDialog.class.getName().equals(name)
                    || WifiDialog.class.getName().equals(name)) {
                currentDialog.dismiss();
            }
        }

        refreshAdas();
        refreshEDogView();
    }

    @Override
    public void onDvrDisconnected() {
        // Both timers are cancelled and started is cleared before the views are torn down, so a
        // pending poll cannot rebuild them.
        removeTask(statusPollTask);
        removeTask(reconnectTask);

        started = false;

        removeDrawRectangle();
        clearOverlays();
    }

    @Override
    public void onDvrStatus(DvrDevice device, DvrStatus status) {
        // The status is dereferenced right after this call, so this callback expects a non-null
        // status.
        updateStatusViews(status);

        // Without a TF card, confirm and Wi-Fi dialogs are closed, matched by exact class name as
        // in onDvrRefresh.
        if (!status.isTfExist) {
            if (currentDialog != null && currentDialog.isShowing()) {
                String name = currentDialog.getClass().getName();
                if (ConfirmDialog.class.getName().equals(name)
                        || WifiDialog.class.getName().equals(name)) {
                    currentDialog.dismiss();
                }
            }
        }

        // 刷新 DvrSettingsDialog
        if (currentDialog instanceof DvrSettingsDialog
                && currentDialog.isShowing()) {
            DvrSettingsDialog dialog = (DvrSettingsDialog) currentDialog;
            View dvrView = dialog.dvrView;
            if (dvrView != null) {
                // The resolution row is shown only when the device allows changing it. Value 0
                // checks the 1080 button and 2 checks the 720 button; any other value leaves both
                // unchecked.
                if (status.isResolutionVal) { // 允许修改分辨率
                    int resolution = status.resolutionVal;
                    View resolutionLayout = dvrView
                            .findViewById(R.id.settings_dvr_resolution_layout);
                    resolutionLayout.setVisibility(View.VISIBLE);
                    ((RadioButton) dvrView.findViewById(R.id.resolution_1080_rb))
                            .setChecked(resolution == 0);
                    ((RadioButton) dvrView.findViewById(R.id.resolution_720_rb))
                            .setChecked(resolution == 2);
                }
            }
        }
    }

    @Override
    public void onDeviceEvent(DvrDevice device) {
    }

    @Override
    public void onSettingsChanged(DvrDevice device, DvrSettings settings) {
        if (currentDialog instanceof DvrSettingsDialog
                && currentDialog.isShowing()) {
            DvrSettingsDialog dialog = (DvrSettingsDialog) currentDialog;
            View ispLayout = dialog.ispLayout;
            // ISP values are copied only once the device reports its defaults as loaded; until
            // then adjustEnabled stays as it was.
            if (ispLayout != null && settings != null && settings.isLoadedDefault) {
                int brightness = settings.bright;
                dialog.brightness = brightness;
                dialog.contrast = settings.contrast;
                dialog.saturation = settings.saturation;
                dialog.chroma = settings.chroma;
                if (dialog.brightnessBar != null) {
                    // Each bar is zero-based, so progress is the value minus the dialog's minimum;
                    // for example a brightness of 5 with a minimum of -10 sets the bar to 15.
                    dialog.brightnessBar.setProgress(brightness
                            - dialog.brightnessMin);
                }
                if (dialog.contrastBar != null) {
                    dialog.contrastBar.setProgress(dialog.contrast
                            - dialog.contrastMin);
                }
                if (dialog.saturationBar != null) {
                    dialog.saturationBar.setProgress(dialog.saturation
                            - dialog.saturationMin);
                }
                if (dialog.chromaBar != null) {
                    dialog.chromaBar
                            .setProgress(dialog.chroma - dialog.chromaMin);
                }
                dialog.adjustEnabled = true;
            }

            // The flag is raised for the duration of the programmatic radio and toggle changes
            // below and lowered at the end of this block.
            dialog.suppressListeners = true;

            View dvrView = dialog.dvrView;
            if (dvrView != null && settings != null) {
                // These lookups are dereferenced without null checks, so the DVR settings view
                // must contain every id used here.
                View timeLayout = dvrView
                        .findViewById(R.id.settings_dvr_time_layout);
                timeLayout.setVisibility(View.VISIBLE);
                // Recording time maps onto the 1, 2, 3 and 5 minute buttons; any other value
                // leaves all four unchecked.
                int time = settings.recordTime;
                ((RadioButton) dvrView.findViewById(R.id.time_1_min_rb))
                        .setChecked(time == 1);
                ((RadioButton) dvrView.findViewById(R.id.time_2_min_rb))
                        .setChecked(time == 2);
                ((RadioButton) dvrView.findViewById(R.id.time_3_min_rb))
                        .setChecked(time == 3);
                ((RadioButton) dvrView.findViewById(R.id.time_5_min_rb))
                        .setChecked(time == 5);

                View reverseLayout = dvrView
                        .findViewById(R.id.settings_dvr_reverse_layout);
                reverseLayout.setVisibility(View.VISIBLE);
                boolean reverse = settings.isReverse;
                ((ToggleButton) dvrView.findViewById(R.id.settings_dvr_reverse_tb))
                        .setChecked(reverse);

                int voiceStatus = settings.voiceStatus;
                int voiceBeep = settings.voiceBeep;
                if (voiceStatus != -1 && voiceBeep != -1) {
                    // The voice rows appear only when both values are known, since -1 in either
                    // hides them. Status 3 means off and 0, 1, 2 mean low, middle, high.
                    View voiceStatusLayout = dvrView
                            .findViewById(R.id.settings_dvr_voice_status_layout);
                    voiceStatusLayout.setVisibility(View.VISIBLE);
                    ((RadioButton) dvrView.findViewById(R.id.voice_status_off_rb))
                            .setChecked(3 == voiceStatus);
                    ((RadioButton) dvrView.findViewById(R.id.voice_status_low_rb))
                            .setChecked(voiceStatus == 0);
                    ((RadioButton) dvrView.findViewById(R.id.voice_status_middle_rb))
                            .setChecked(1 == voiceStatus);
                    ((RadioButton) dvrView.findViewById(R.id.voice_status_high_rb))
                            .setChecked(2 == voiceStatus);
                    final RadioGroup voiceStatusRg = (RadioGroup) dvrView
                            .findViewById(R.id.settings_dvr_voice_status_rg);

                    // The beep row checks off for 0 and on for any other value.
                    View voiceBeepLayout = dvrView
                            .findViewById(R.id.settings_dvr_voice_beep_layout);
                    voiceBeepLayout.setVisibility(View.VISIBLE);
                    ((RadioButton) dvrView.findViewById(R.id.voice_beep_off_rb))
                            .setChecked(voiceBeep == 0);
                    ((RadioButton) dvrView.findViewById(R.id.voice_beep_on_rb))
                            .setChecked(voiceBeep != 0);
                    final RadioGroup voiceBeepRg = (RadioGroup) dvrView
                            .findViewById(R.id.settings_dvr_voice_beep_rg);
                }
            }

            // Lowered even when dvrView or settings is null, so the dialog is not left with its
            // flag raised.
            dialog.suppressListeners = false;
        }
    }

    @Override
    public void onFrameRate(DvrDevice device, int size, int fps) {
        // Only reports with size 0 are shown. They overwrite the Wi-Fi info text with the frame
        // rate and the milliseconds since the previous report.
        if (wifiInfoTv != null && size == 0) {
            wifiInfoTv.setVisibility(View.VISIBLE);
            long now = System.currentTimeMillis();
            // For example, 25 fps arriving 40 ms after the last report gives "[25, 40 ms]", and
            // startTime moves to now for the next gap.
            String text = "[" + fps + ", " + (now - startTime) + " ms]";
            startTime = now;
            wifiInfoTv.setText(text);
        }
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onClick(View v) {
        // All controls and menu items are created with this activity as their click listener, so
        // the view id alone selects the action.
        switch (v.getId()) {
            case R.id.adas_iv: {
                // Each control tap restarts the 8 s auto-hide timer and passes a short window to
                // disableTemporarily, which is longer for record and SOS.
                resetMenuTimer();
                disableTemporarily(v, 500L);
                AdasConfig adasConfig = AdasCore.getInstance().getAdasConfig();
                if (adasConfig != null) {
                    // Toggles MainService.locationReady. For example, when it is false, enable
                    // becomes 1, the flag becomes true, setAdasEnable receives 1 ^ 1 = 0, and the
                    // adas_on toast shows.
                    int enable = !MainService.locationReady ? 1 : 0;
                    MainService.locationReady = enable != 0;
                    adasConfig.setAdasEnable(enable ^ 1);
                    AdasCore.getInstance().setAdasConfig(adasConfig);
                    ToastManager.getInstance().showToast(this, enable != 0 ? R.string.adas_on : R.string.adas_off, 2000);
                    refreshAdas();
                }
                break;
            }
            case R.id.change_position_iv: {
                resetMenuTimer();
                disableTemporarily(v, 500L);
                // Without a device status the tap does nothing beyond the timer reset.
                DvrStatus status = ProxyService.getInstance().getStatus();
                if (status != null) {
                    int position = status.position;
                    int positionCount = 0;
                    if (status.isMultiExt) {
                        // Position count is 3 on device type 2, 4 on other types with
                        // picture-in-picture, and 2 without picture-in-picture. The next
                        // position wraps, e.g. position 2 with a count of 3 becomes 0.
                        positionCount = status.deviceType == 2 ? 3 : 4;
                    } else {
                        positionCount = 2;
                    }
                    int next = (position + 1) % positionCount;
                    ProxyService.getInstance().setPosition(next);
                    // The toast names the new layout: 0 front, 1 rear, 2 front plus rear, and 3
                    // rear plus front.
                    if (next == 0) {
                        ToastManager.getInstance().showToast(this, R.string.position_front, 2000);

                    } else if (next == 1) {
                        ToastManager.getInstance().showToast(this, R.string.position_rear, 2000);
                    } else if (next == 2) {
                        String text = getString(R.string.position_front) + " + " + getString(R.string.position_rear);
                        ToastManager.getInstance().showText(this, text, 2000);
                    } else if (next == 3) {
                        String text = getString(R.string.position_rear) + " + " + getString(R.string.position_front);
                        ToastManager.getInstance().showText(this, text, 2000);
                    }
                    // Resets any tagged preview layout, so the next status update lays out the new
                    // position from the default.
                    clearPreviewTag();
                }

                break;
            }
            case R.id.ar_iv:
                disableTemporarily(v, 500L);

                // The service is started only in its INIT state, so repeated taps during an
                // upgrade run do not queue more requests.
                if (UpgradeService.state == UpgradeService.UpgradeState.INIT) {
                    Intent intent = new Intent(this, UpgradeService.class);
                    intent.putExtra("KEY", 5);
                    intent.putExtra("PACKAGE_NAME", "com.autonavi.amapauto");
                    intent.putExtra("VERSION_CODE", 2005237);
                    startService(intent);
                }
                break;
            case R.id.home_iv:
                resetMenuTimer();
                disableTemporarily(v, 250L);
                // Sends command 0 through the activity stack with no delay; the window button
                // below sends command 4 the same way.
                ActivityStack.getInstance().sendCommand(0, 0L);
                break;
            case R.id.window_iv:
                resetMenuTimer();
                disableTemporarily(v, 250L);
                ActivityStack.getInstance().sendCommand(4, 0L);
                break;
            case R.id.record_iv: {
                resetMenuTimer();
                // Recording only toggles when a TF card is present, with a 1000 ms window against
                // double taps.
                disableTemporarily(v, 1000L);
                DvrStatus status = ProxyService.getInstance().getStatus();
                if (status != null && status.isTfExist) {
                    if (status.isRecording) { // stop record
                        ProxyService.getInstance().stopRecord();
                        ToastManager.getInstance().showToast(this, R.string.stop_record, 2000);
                    } else {
                        ProxyService.getInstance().startRecord();
                        ToastManager.getInstance().showToast(this, R.string.start_record, 2000);
                    }
                }
            }
            break;
            case R.id.sos_record_iv: {
                resetMenuTimer();
                disableTemporarily(v, 1000L);
                // With no card nothing happens; with an SOS recording already running the user is
                // told and the method returns before sosRecord.
                DvrStatus status = ProxyService.getInstance().getStatus();
                if (status != null && status.isTfExist) {
                    if (status.isSosRecording) {
                        ToastManager.getInstance().showToast(this, R.string.sos_record_already, 2000);
                        return;
                    }
                    ProxyService.getInstance().sosRecord();
                    ToastManager.getInstance().showToast(this, R.string.sos_record, 2000);
                }
            }
            break;
            case R.id.snapshot_iv: {
                resetMenuTimer();
                disableTemporarily(v, 500L);
                // The snapshot is taken only with a card present, and command 12 is also sent
                // through the activity stack.
                DvrStatus dvrStatus = ProxyService.getInstance().getStatus();
                if (dvrStatus != null && dvrStatus.isTfExist) {
                    ProxyService.getInstance().takeSnapshot();
                    ActivityStack.getInstance().sendCommand(12, 0L);
                    ToastManager.getInstance().showToast(this, R.string.snapshot, 2000);
                }
                break;
            }
            case R.id.menu_iv:
                // On screens below 790 wide and 470 high no menu is offered; both limits must be
                // under, so 800 x 480 still gets the menu.
                if (ScreenInfo.getInstance().screenWidth < 790
                        && ScreenInfo.getInstance().screenHeight < 470) {
                    return;
                }
                // 二级菜单未打开
                if (menuState == 1) {
                    // Opening the menu restarts the auto-hide timer at 8 s.
                    menuState = 2;
                    removeTask(hideMenuTask);
                    postTask(hideMenuTask, 8000L);

                    // The menu is built only once; later openings reuse menuLayout and only run
                    // the show animation.
                    if (menuLayout == null) {
                        menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
                        int width = ScreenInfo.getInstance().menuWidth;
                        int height = ScreenInfo.getInstance().menuHeight;
                        // Five items share the menu height, so a menuHeight of 400 gives each item
                        // 80 px.
                        int itemHeight = height / 5;

                        ViewGroup.LayoutParams layoutParams = menuLayout
                                .getLayoutParams();
                        layoutParams.width = width;
                        layoutParams.height = height;
                        menuLayout.setLayoutParams(layoutParams);

                        // item
                        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                                width, itemHeight);
                        View playbackView = LayoutInflater.from(this).inflate(
                                R.layout.menu_item, null);
                        // Each item gets the id that onClick switches on; the item fields let
                        // updateStatusViews enable or disable them.
                        playbackView.setId(R.id.playback_view);
                        this.playbackItem = playbackView;
                        addMenuItem(menuLayout, playbackView, parentParams,
                                R.drawable.playback, R.string.playback);
                        View formatView = LayoutInflater.from(this).inflate(
                                R.layout.menu_item, null);
                        formatView.setId(R.id.format_view);
                        this.formatItem = formatView;
                        addMenuItem(menuLayout, formatView, parentParams,
                                R.drawable.format, R.string.format);
                        View settingsView = LayoutInflater.from(this).inflate(
                                R.layout.menu_item, null);
                        settingsView.setId(R.id.settings_view);
                        this.settingsItem = settingsView;
                        addMenuItem(menuLayout, settingsView, parentParams,
                                R.drawable.settings, R.string.settings);
                        View aboutView = LayoutInflater.from(this).inflate(
                                R.layout.menu_item, null);
                        aboutView.setId(R.id.about_view);
                        this.aboutItem = aboutView;
                        addMenuItem(menuLayout, aboutView, parentParams,
                                R.drawable.about, R.string.about);
                        View exitView = LayoutInflater.from(this).inflate(
                                R.layout.menu_item, null);
                        exitView.setId(R.id.exit_view);
                        this.exitItem = exitView;
                        addMenuItem(menuLayout, exitView, parentParams,
                                R.drawable.exit, R.string.exit);

                        // Runs once after building, so the new items start with the enabled state
                        // of the current device status.
                        updateStatusViews(ProxyService.getInstance().getStatus());
                    }
                    Animation animation = AnimationUtils.loadAnimation(this,
                            R.anim.menu_show);
                    menuLayout.setVisibility(View.VISIBLE);
                    menuLayout.startAnimation(animation);
                } else if (menuState == 2) {
                    hideMenu();
                }
                break;
            case R.id.preview_layout:
                if (ScreenInfo.getInstance().screenWidth < 790
                        && ScreenInfo.getInstance().screenHeight < 470) {
                    return;
                }
                // A tagged preview swallows taps until clearPreviewTag removes the tag.
                if (previewView != null && previewView.getTag() != null) {
                    return;
                }
                // A tap from state 0 shows the control strips, from 1 hides them, and from 2
                // closes only the menu.
                if (menuState == 0) {
                    menuState = 1;
                    removeTask(hideMenuTask);
                    postTask(hideMenuTask, 8000L);
                    // The strips are built on the first tap only; later taps just show them again.
                    if (hotCtrlLayout != null && subCtrlLayout != null) {
                        // do nothing
                    } else {
                        hotCtrlLayout = (LinearLayout) findViewById(R.id.hot_ctrl_layout);
                        subCtrlLayout = (LinearLayout) findViewById(R.id.sub_ctrl_layout);
                        int size = ScreenInfo.getInstance().ctrlSize;
                        int margin = ScreenInfo.getInstance().ctrlMargin;
                        LinearLayout.LayoutParams hotParams = new LinearLayout.LayoutParams(
                                size, size);
                        hotParams.setMargins(margin, margin, margin, margin);
                        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                                size, size);
                        // Secondary controls get half the margin, so a ctrlMargin of 16 gives 8 px
                        // on each side.
                        int margin2 = margin / 2;
                        subParams.setMargins(margin2, margin2, margin2,
                                margin2);

                        this.homeIv = new ImageView(this);
                        homeIv.setId(R.id.home_iv);
                        homeIv.setImageResource(R.drawable.home);
                        addControl(hotCtrlLayout, homeIv, hotParams);

                        this.windowIv = new ImageView(this);
                        windowIv.setId(R.id.window_iv);
                        windowIv.setImageResource(R.drawable.window);
                        addControl(hotCtrlLayout, windowIv, hotParams);

                        this.recordIv = new ImageView(this);
                        recordIv.setId(R.id.record_iv);
                        addControl(hotCtrlLayout, recordIv, hotParams);
                        this.sosRecordIv = new ImageView(this);
                        sosRecordIv.setId(R.id.sos_record_iv);
                        addControl(hotCtrlLayout, sosRecordIv, hotParams);

                        this.snapshotIv = new ImageView(this);
                        snapshotIv.setId(R.id.snapshot_iv);
                        snapshotIv.setImageResource(R.drawable.snapshot);
                        addControl(hotCtrlLayout, snapshotIv, hotParams);

                        this.arView = new ImageView(this);
                        arView.setId(R.id.ar_iv);
                        addControl(subCtrlLayout, arView, subParams);
                        // The stored value picks the AR icon: 0 the round button style, and 1 or 2
                        // a launcher image on a transparent background. Other values keep the
                        // round background from addControl and set no image.
                        int arWhat = getSharedPreferences("dvr_app_shared",
                                Context.MODE_PRIVATE).getInt("ar_what", 0);
                        if (arView != null && arWhat == 0) {
                            arView.setImageResource(R.drawable.ar);
                            arView.setBackgroundResource(R.drawable.circle_btn_selector);
                        } else if (arView != null && arWhat == 1) {
                            arView.setImageResource(R.drawable.ar_gd_launcher_selector);
                            arView.setBackgroundResource(android.R.color.transparent);
                        } else if (arView != null && arWhat == 2) {
                            arView.setImageResource(R.drawable.ar_sw_launcher_selector);
                            arView.setBackgroundResource(android.R.color.transparent);
                        }

                        this.changePositionIv = new ImageView(this);
                        changePositionIv.setId(R.id.change_position_iv);
                        changePositionIv.setImageResource(R.drawable.change_position);
                        addControl(subCtrlLayout, changePositionIv, subParams);
                        // Hidden at first; updateStatusViews shows it only when the status reports
                        // multiple positions.
                        changePositionIv.setVisibility(View.GONE);

                        this.adasIv = new ImageView(this);
                        adasIv.setId(R.id.adas_iv);
                        adasIv.setImageResource(R.drawable.adas_light_0);
                        addControl(subCtrlLayout, adasIv, subParams);
                        boolean running = ProxyService.running;
                        AdasState adasState = ProxyService.adasState;
                        // The flags are reset before refreshAdas recomputes them from MainService
                        // and ProxyService.
                        dvrAvailable = false;
                        adasEnabled = false;
                        refreshAdas();

                        this.menuIv = new ImageView(this);
                        menuIv.setId(R.id.menu_iv);
                        menuIv.setImageResource(R.drawable.settings);
                        addControl(subCtrlLayout, menuIv, subParams);

                        updateStatusViews(ProxyService.getInstance().getStatus());
                    }
                    Animation hotAnimation = AnimationUtils.loadAnimation(this,
                            R.anim.ctrl_show);
                    // Both strips use the same loaded animation.
                    hotCtrlLayout.setVisibility(View.VISIBLE);
                    hotCtrlLayout.startAnimation(hotAnimation);
                    subCtrlLayout.setVisibility(View.VISIBLE);
                    subCtrlLayout.startAnimation(hotAnimation);
                } else if (menuState == 1) {
                    hideControls();
                } else if (menuState == 2) {
                    hideMenu();
                }
                break;
            case R.id.playback_view: {
                // Without a device status the tap is ignored and the menus stay open.
                DvrStatus status = ProxyService.getInstance().getStatus();
                if (status != null) {
                    hideMenus();
                    if (status.isMulti) {
                        Intent intent = new Intent(this,
                                PlaybackActivity.class);
                        // With several positions, only front or rear is passed, so position 3
                        // becomes 1 and position 2 becomes 0.
                        int p = status.position % 2;
                        intent.putExtra("position", p);
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(this, PlaybackActivity.class));
                    }
                }
            }
            break;
            case R.id.format_view:
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                // The confirm dialog uses the shared FormatConfirmListener instance for its
                // confirm action.
                currentDialog = new ConfirmDialog(MainActivity.this, 0.5f, 0,
                        R.string.format_title, R.string.format_msg,
                        R.string.i_know);
                ((ConfirmDialog) currentDialog).listener = FormatConfirmListener.INSTANCE;
                currentDialog.setOnShowListener(MainActivity.this);
                currentDialog.setOnDismissListener(MainActivity.this);
                currentDialog.show();
                break;
            case R.id.settings_view:
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                // Each menu dialog replaces whatever dialog was open and registers this activity
                // for show and dismiss events.
                currentDialog = new DvrSettingsDialog(MainActivity.this, 0.5f, 0);
                currentDialog.setOnShowListener(MainActivity.this);
                currentDialog.setOnDismissListener(MainActivity.this);
                currentDialog.show();
                break;
            case R.id.about_view:
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                currentDialog = new AboutDialog(MainActivity.this, 0.5f, 0);
                currentDialog.setOnShowListener(MainActivity.this);
                currentDialog.setOnDismissListener(MainActivity.this);
                currentDialog.show();
                break;
            case R.id.exit_view:
                // The menu exit uses the same 400 ms delayed exit as the back key.
                exitApp(400L);
                break;
        }
    }

    /**
     * Removing before posting keeps a single pending hide, 8 s after the latest interaction.
     */
    public final void resetMenuTimer() {
        removeTask(hideMenuTask);
        postTask(hideMenuTask, 8000L);
    }

    public void tryResetAdas() {
        Log.d("MainActivity","tryResetAdas: ");
    }

    /**
     * Recomputes the ADAS flags, then attaches or detaches the drawing overlay and updates the
     * ADAS button when started.
     */
    public final void refreshAdas() {
        connected = MainService.adasVerified && ProxyService.getInstance().isConnected();
        dvrAvailable = MainService.adasVerified;
        adasEnabled = MainService.locationReady;
        // addDrawRectangle checks previewView and both MainService flags again, so this call does
        // nothing without a preview.
        if (adasEnabled){
            addDrawRectangle();
        }else {
            removeDrawRectangle();
        }

        if (started) {
            if (adasIv != null) {
                // The button is visible only when verification passed and the device is connected;
                // otherwise it is hidden and reset to its idle image.
                if (connected && dvrAvailable) {
                    adasIv.setVisibility(View.VISIBLE);
                    if (adasEnabled) {
                        adasIv.setImageResource(R.drawable.adas_light);
                        // The cast expects the adas_light drawable to be an AnimationDrawable,
                        // which is started so the icon animates while ADAS is on.
                        AnimationDrawable drawable = (AnimationDrawable) adasIv.getDrawable();
                        drawable.start();
                    } else {
                        adasIv.setImageResource(R.drawable.adas_light_0);
                    }
                } else {
                    adasIv.setVisibility(View.GONE);
                    adasIv.setImageResource(R.drawable.adas_light_0);
                }
            }
            boolean running = ProxyService.running;
            AdasState adasState = ProxyService.adasState;
        }
    }


    // 更新预览状态
    public final void refreshPreview() {
        // Nothing is rebuilt before a session starts; onRestart and the connecting callback drive
        // the reconnect.
        if (!started) {
            return;
        }

        if (ProxyService.getInstance().isConnected()) {
            DvrStatus dvrStatus = ProxyService.getInstance().getStatus();
            updateStatusViews(dvrStatus);
            startPreview();
            // A black background sits behind a live preview; when disconnected, the overlays are
            // cleared and the background made transparent.
            rootLayout.setBackgroundResource(android.R.color.black);
        } else {
            updateStatusViews(null);
            clearOverlays();
            rootLayout.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Maps a device status onto status icons, control enabled states and menu items: null means
     * disconnected, unsynced means connected but unusable, and a synced status is split by
     * recording and TF card state.
     */
    public final void updateStatusViews(DvrStatus status) {
        if (!started) {
            return;
        }
        // Overlay surfaces are refreshed first from the proxy's own status, not from the status
        // passed in.
        updateOverlay();

        // 设备未连接
        if (status == null) {
            // The status icons and Wi-Fi views are used without null checks, so they must be bound
            // before started becomes true.
            sosStateIv.setVisibility(View.GONE);
            lockStateIv.setVisibility(View.GONE);
            statusLightIv.setVisibility(View.VISIBLE);
            statusLightIv
                    .setBackgroundResource(R.drawable.status_disconnect);
            if (changePositionIv != null) {
                changePositionIv.setVisibility(View.GONE);
            }
            setControlEnabled(changePositionIv, false);
            setControlEnabled(windowIv, false);
            setControlEnabled(recordIv, false);
            setControlEnabled(sosRecordIv, false);
            setControlEnabled(snapshotIv, false);
            if (recordIv != null) {
                recordIv.setImageResource(R.drawable.record_off);
            }
            if (sosRecordIv != null) {
                sosRecordIv.setImageResource(R.drawable.unlock);
            }
            setMenuItemEnabled(playbackItem, false);
            setMenuItemEnabled(formatItem, false);
            setMenuItemEnabled(settingsItem, false);

            wifiIv.setVisibility(View.GONE);
            wifiInfoTv.setVisibility(View.GONE);
        } else {
            // The window control works whenever a status exists, even before the device has
            // synced.
            setControlEnabled(windowIv, true);
            // 设备已连接，但不可用
            if (!status.isSync) {
                sosStateIv.setVisibility(View.GONE);
                lockStateIv.setVisibility(View.GONE);
                statusLightIv.setVisibility(View.GONE);
                setControlEnabled(recordIv, false);
                setControlEnabled(sosRecordIv, false);
                setControlEnabled(snapshotIv, false);

                if (recordIv != null) {
                    recordIv.setImageResource(R.drawable.record_off);
                }
                if (sosRecordIv != null) {
                    sosRecordIv.setImageResource(R.drawable.unlock);
                }
                setMenuItemEnabled(playbackItem, false);
                setMenuItemEnabled(formatItem, false);
                setMenuItemEnabled(settingsItem, false);

                wifiIv.setVisibility(View.GONE);
                wifiInfoTv.setVisibility(View.GONE);
            } else {
                // The position switch is shown and enabled only when the device reports several
                // positions.
                if (changePositionIv != null) {
                    changePositionIv
                            .setVisibility(status.isMulti ? View.VISIBLE
                                    : View.GONE);
                }
                setControlEnabled(changePositionIv, status.isMulti);

                if (status.isRecording) { // 正在录像
                    // While recording, the SOS and lock icons both appear only during an SOS
                    // recording.
                    sosStateIv
                            .setVisibility(status.isSosRecording ? View.VISIBLE
                                    : View.GONE);
                    lockStateIv.setVisibility(status.isSosRecording ? View.VISIBLE
                            : View.GONE);
                    statusLightIv.setVisibility(View.VISIBLE);
                    statusLightIv.setBackgroundResource(R.drawable.light);
                    // Assumes the light drawable is an AnimationDrawable and starts it as the
                    // recording indicator.
                    AnimationDrawable drawable = (AnimationDrawable) statusLightIv
                            .getBackground();
                    drawable.start();
                    setControlEnabled(recordIv, true);
                    setControlEnabled(sosRecordIv, true);
                    setControlEnabled(snapshotIv, true);

                    if (recordIv != null) {
                        recordIv.setImageResource(R.drawable.record_on);
                    }
                    if (sosRecordIv != null) {
                        sosRecordIv.setImageResource(status.isSosRecording ? R.drawable.lock
                                : R.drawable.unlock);
                    }
                    setMenuItemEnabled(playbackItem, true);
                    setMenuItemEnabled(formatItem, true);
                    setMenuItemEnabled(settingsItem, true);
                } else { // 未录像
                    if (status.isTfExist) { // 存在SD卡
                        sosStateIv.setVisibility(View.GONE);
                        lockStateIv.setVisibility(View.GONE);
                        statusLightIv.setVisibility(View.VISIBLE);

                        // A full or faulty card shows the error light and blocks recording, SOS
                        // and snapshots.
                        if (status.isTfFull || status.isTfError) {
                            statusLightIv.setBackgroundResource(R.drawable.status_tf_error);
                            setControlEnabled(recordIv, false);
                            setControlEnabled(sosRecordIv, false);
                            setControlEnabled(snapshotIv, false);
                        } else {
                            statusLightIv.setBackgroundResource(R.drawable.light_00);
                            setControlEnabled(recordIv, true);
                            setControlEnabled(sosRecordIv, true);
                            setControlEnabled(snapshotIv, true);
                        }
                        if (recordIv != null) {
                            recordIv.setImageResource(R.drawable.record_off);
                        }
                        if (sosRecordIv != null) {
                            sosRecordIv.setImageResource(R.drawable.unlock);
                        }
                        // Playback stays available on a full card and is blocked only on a card
                        // error.
                        setMenuItemEnabled(playbackItem,
                                status.isTfError ? false
                                        : true);
                        setMenuItemEnabled(formatItem, true);
                        setMenuItemEnabled(settingsItem, true);
                    } else { // 不存在SD卡
                        // Without a card only settings remain usable; playback and format are
                        // disabled.
                        sosStateIv.setVisibility(View.GONE);
                        lockStateIv.setVisibility(View.GONE);
                        statusLightIv.setVisibility(View.VISIBLE);

                        statusLightIv.setBackgroundResource(R.drawable.status_tf_gone);
                        setControlEnabled(recordIv, false);
                        setControlEnabled(sosRecordIv, false);
                        setControlEnabled(snapshotIv, false);
                        if (recordIv != null) {
                            recordIv.setImageResource(R.drawable.record_off);
                        }
                        if (sosRecordIv != null) {
                            sosRecordIv.setImageResource(R.drawable.unlock);
                        }
                        setMenuItemEnabled(playbackItem, false);

                        setMenuItemEnabled(formatItem, false);
                        setMenuItemEnabled(settingsItem, true);
                    }
                }
                if (status.isWifiConnected) {
                    wifiIv.setVisibility(View.VISIBLE);
                } else {
                    wifiIv.setVisibility(View.GONE);
                }
                // Settings are dereferenced without a check, so the proxy must have settings
                // whenever it reports a synced status.
                DvrSettings settings = ProxyService.getInstance().getSettings();
                String ssid = settings.wifiSsid;
                String pwd = settings.wifiPasswd;
                // The SSID and password line shows only when both are non-empty.
                if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(pwd)) {
                    String info = String.format("SSID: %s  PW: %s", ssid, pwd);
                    wifiInfoTv.setVisibility(View.VISIBLE);
                    wifiInfoTv.setText(info);
                    // While the device's Wi-Fi is connected the preview overlays are cleared;
                    // otherwise the preview is started again.
                    if (status.isWifiConnected) {
                        clearOverlays();
                    } else {
                        startPreview();
                    }
                } else {
                    wifiInfoTv.setVisibility(View.GONE);
                    wifiInfoTv.setText("");
                }
            }
        }
    }

    /**
     * Same replace-and-register pattern as the menu dialogs, with a 0.7 size factor instead of
     * 0.5.
     */
    public void showDelayDialog(int what) {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        currentDialog = new DelayDialog(MainActivity.this, 0.7f, 0, what);
        currentDialog.setOnShowListener(MainActivity.this);
        currentDialog.setOnDismissListener(MainActivity.this);
        currentDialog.show();
    }

    /**
     * Gives every control the same centred scale and round background and routes its clicks to
     * onClick.
     */
    public final void addControl(ViewGroup parent, ImageView iv,
                            ViewGroup.LayoutParams params) {
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setBackgroundResource(R.drawable.circle_btn_selector);
        iv.setLayoutParams(params);
        parent.addView(iv);
        iv.setOnClickListener(this);
    }

    /**
     * Enables or disables the item and its icon and title children together, so their state-based
     * drawables and colours follow.
     */
    public void setMenuItemEnabled(View view, boolean hasDvr) {
        if (view != null) {
            view.setEnabled(hasDvr);

            ImageView ivIcon = (ImageView) view
                    .findViewById(R.id.menu_item_iv);
            if (ivIcon != null) {
                ivIcon.setEnabled(hasDvr);
            }
            TextView textView = (TextView) view
                    .findViewById(R.id.menu_item_tv);
            if (textView != null) {
                textView.setEnabled(hasDvr);
            }
        }
    }

    /**
     * The item layout must contain the icon and title ids; both are used without null checks.
     */
    public final void addMenuItem(final ViewGroup parent, View item,
                             final ViewGroup.LayoutParams params, final int iconId, final int titleId) {
        ImageView iv = (ImageView) item.findViewById(R.id.menu_item_iv);
        iv.setImageResource(iconId);
        TextView tv = (TextView) item.findViewById(R.id.menu_item_tv);
        tv.setText(titleId);
        item.setLayoutParams(params);
        parent.addView(item);
        item.setOnClickListener(this);
    }

    /**
     * Does nothing without a preview. Otherwise it stores and applies the mode only when it
     * differs from the stored value, so repeated calls with the same mode skip the re-layout.
     */
    public void setFullScreen(boolean fullScreen) {
        if (previewView == null) {
            return;
        }
        // Full screen is the default on landscape screens, where width exceeds height.
        boolean defaultValue = ScreenInfo.getInstance().screenWidth > ScreenInfo.getInstance().screenHeight;
        if (getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE)
                .getBoolean("is_full_screen", defaultValue) != fullScreen) {
            SettingsStore.putBoolean(this, "is_full_screen", fullScreen);
            layoutPreview(fullScreen);
        }
    }

    /**
     * Starts from match-parent and shrinks to a 16:9 box only when not full screen, both screen
     * sizes are known, and the box fits inside the screen height.
     */
    public final void layoutPreview(boolean fullScreen) {
        if (previewView == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (!fullScreen && ScreenInfo.getInstance().screenWidth != 0
                && ScreenInfo.getInstance().screenHeight != 0) {
            int previewWidth = ScreenInfo.getInstance().screenWidth;
            // On a 1280 x 720 screen the height is 720, which does not fit under 720, so the
            // preview stays match-parent. On a portrait 720 x 1280 screen it is 405 plus 256,
            // which gives 720 x 661.
            int previewHeight = previewWidth * 9 / 16;
            if (ScreenInfo.getInstance().screenHeight > ScreenInfo.getInstance().screenWidth) {
                previewHeight += ScreenInfo.getInstance().screenHeight / 5;
            }
            if (previewHeight < ScreenInfo.getInstance().screenHeight) {
                layoutParams.width = previewWidth;
                layoutParams.height = previewHeight;
            }
        }
        previewView.setLayoutParams(layoutParams);
    }

    /**
     * Returns unless the preview carries a tag. Otherwise it closes the menus, lays the preview
     * back out full size and centred, clears the tag and removes any overlay layout.
     */
    public final void clearPreviewTag() {
        if (previewView == null || previewView.getTag() == null) {
            return;
        }
        hideMenus();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        rootLayout.updateViewLayout(previewView, layoutParams);
        previewView.setTag(null);

        if (overlayLayout != null) {
            rootLayout.removeView(overlayLayout);
            overlayLayout = null;
        }
    }

    /**
     * Adds or removes the secondary surface and the touch area to match the current position. With
     * no status the surface is removed, and single-position devices are left unchanged.
     */
    public final void updateOverlay() {
        if (previewView == null) {
            return;
        }

        DvrStatus status = ProxyService.getInstance().getStatus();
        // With no status, only the secondary surface is removed; the touch area stays.
        if (status == null) {
            removePreviewSurface();
            return;
        }

        if (status.isMulti) {
            if (status.deviceType == 2) { // 支持画中画
                // On device type 2 the position cycles through three layouts. 0
                // shows neither a secondary surface nor a touch area, 1 adds a centred touch area,
                // and 2 adds the secondary surface. A negative position gives a negative remainder
                // in Java and falls to the last branch.
                int viewIndex = status.position % 3;
                if (viewIndex == 0) {
                    removePreviewSurface();
                    removeTouchView();
                } else if (viewIndex == 1) {
                    removePreviewSurface();

                    if (touchView == null) {
                        // The touch area is a centred square a quarter of the shorter screen side,
                        // for example 180 px on a 720 px high screen.
                        int length = Math.min(ScreenInfo.getInstance().screenWidth,
                                ScreenInfo.getInstance().screenHeight) / 4;
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                length, length, Gravity.CENTER);
                        touchView = new View(MainActivity.this);
                        rootLayout.addView(touchView, layoutParams);
                        touchView.setOnTouchListener(new TouchListener(MainActivity.this));
                        touchView.setOnClickListener(new ClickListener(MainActivity.this));
                    }
                } else if (viewIndex == 2) {
                    addSurfaceView();
                    removeTouchView();
                } else {
                    removeTouchView();
                }
            } else { // 普通画中画
                // Other device types cycle through four positions. 0 and 1 drop the
                // secondary surface, and 2 and 3 add it.
                int viewIndex = status.position % 4;
                if (viewIndex == 0 || viewIndex == 1) { // 全屏或者主屏
                    removePreviewSurface();
                } else { // 附属屏
                    addSurfaceView();
                }
            }
        }
    }

    /**
     * The device preview is restarted on every call, while the preview view is only built when the
     * activity is resumed.
     */
    public final void startPreview() {
        ProxyService.getInstance().startPreview();
        // Queues message 0 for one second later on the handler; clearOverlays removes it.
        handler.sendEmptyMessageDelayed(0, 1000L);

        if (previewEnabled) {
            View view;
            if (DebugConfig.debug) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                view = ViewFactory.createDebugPreview(MainActivity.this,
                        rootLayout, layoutParams, null);
            } else {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                view = ViewFactory.createPreview(MainActivity.this,
                        rootLayout, layoutParams, null);
            }
            // A null result from the factory keeps the previous previewView; a new view is laid
            // out using the stored full-screen choice.
            if (view != null) {
                previewView = view;
                boolean defaultValue = ScreenInfo.getInstance().screenWidth > ScreenInfo.getInstance().screenHeight;
                boolean fullScreen = getSharedPreferences("dvr_app_shared",
                        Context.MODE_PRIVATE).getBoolean("is_full_screen", defaultValue);
                layoutPreview(fullScreen);
            }
            if (previewView != null) {
                // The overlay update is posted 100 ms later on contentLayout rather than run
                // immediately.
                contentLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateOverlay();
                    }
                }, 100L);
            }

            // Adds the ADAS drawing overlay once a preview exists, subject to the gates in
            // addDrawRectangle.
            if (previewView != null) {
                addDrawRectangle();
            }
        }
    }

    /**
     * Creates the secondary surface only once and places it above the preview; its surface is
     * registered with the proxy while it exists.
     */
    public final void addSurfaceView() {
        if (previewView == null) {
            return;
        }
        if (surfaceView == null) {
            surfaceView = new SurfaceView(MainActivity.this);
            // Both z-order flags are set before the view is attached.
            surfaceView.setZOrderOnTop(true);
            surfaceView.setZOrderMediaOverlay(true);
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The proxy receives the surface once it is created and loses it when it is
                    // destroyed.
                    ProxyService.getInstance().addSurface(holder.getSurface());
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format,
                                           int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    ProxyService.getInstance().removeSurface(holder.getSurface());
                }
            });
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            contentLayout.addView(surfaceView, layoutParams);
        }
    }

    /**
     * Removing the view lets its surface be destroyed when it is detached, and the callback from
     * addSurfaceView then removes that surface from the proxy.
     */
    public final void removePreviewSurface() {
        if (surfaceView != null) {
            contentLayout.removeView(surfaceView);
            surfaceView = null;
        }
    }

    public final void removeTouchView() {
        if (touchView != null) {
            rootLayout.removeView(touchView);
            touchView = null;
        }
    }

    /**
     * Removes the drawing overlay, cancels the pending handler message, releases the factory
     * preview, drops the secondary surface and removes the overlay layout; it is safe to call
     * repeatedly because each step checks or nulls its reference.
     */
    public final void clearOverlays() {
        removeDrawRectangle();
        handler.removeMessages(0);
        // The reference is dropped before the factory releases its preview, so later calls such as
        // updateOverlay return early.
        previewView = null;
        ViewFactory.releasePreview(MainActivity.this);
        removePreviewSurface();
        if (overlayLayout != null) {
            rootLayout.removeView(overlayLayout);
            overlayLayout = null;
        }
    }

    /**
     * Closes all three panels at once without animation and stops the auto-hide timer.
     */
    public final void hideMenus() {
        menuState = 0;
        removeTask(hideMenuTask);

        if (menuLayout != null) {
            menuLayout.setVisibility(View.GONE);
        }
        if (subCtrlLayout != null) {
            subCtrlLayout.setVisibility(View.GONE);
        }
        if (hotCtrlLayout != null) {
            hotCtrlLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A positive delay with a started session tears down the preview, covers the content with the
     * logo image and finishes through ExitTask after the delay; every other case finishes at once.
     */
    public final void exitApp(final long delay) {
        if (delay > 0) { // 收起退出
            if (started) {
                started = false;
                removeDrawRectangle();
                clearOverlays();

                // The logo view is added over the content so the torn-down preview is not visible
                // during the delay.
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.content_view_layout);
                ImageView iv = new ImageView(this);
                iv.setBackgroundResource(R.drawable.logo_bg);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layout.addView(iv, params);

                postTask(new ExitTask(MainActivity.this), delay);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * The strips must already exist; this is reached only in state 1, which requires them to be
     * built.
     */
    public final void hideControls() {
        menuState = 0;
        removeTask(hideMenuTask);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.ctrl_hide);
        hotCtrlLayout.setVisibility(View.GONE);
        hotCtrlLayout.startAnimation(animation);
        subCtrlLayout.setVisibility(View.GONE);
        subCtrlLayout.startAnimation(animation);
    }

    /**
     * Only the menu closes; the controls stay, so the state returns to 1 and the 8 s timer
     * restarts.
     */
    public final void hideMenu() {
        menuState = 1;
        removeTask(hideMenuTask);
        postTask(hideMenuTask, 8000L);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_hide);
        menuLayout.setVisibility(View.GONE);
        menuLayout.startAnimation(animation);
    }

    /**
     * The drawing overlay needs a preview, ADAS verification and locationReady; it is created once
     * and reused.
     */
    public final void addDrawRectangle() {
        Log.d("MainActivity","addDraw");
        if (previewView == null) {
            return;
        }
        if (!MainService.adasVerified){
            return;
        }
        if (!MainService.locationReady){
            return;
        }
        if (drawRectangle == null) {
            // The debug flag is passed to the overlay, and its adjust callback reports back to
            // this activity.
            drawRectangle = new DrawRectangle(MainActivity.this, DebugConfig.debug);
            drawRectangle.setAdjustCallback(new AdjustCallback(MainActivity.this));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            rootLayout.addView(drawRectangle, layoutParams);
        }
    }

    /**
     * Detaches and forgets the drawing overlay; calling it again does nothing.
     */
    public final void removeDrawRectangle() {
        Log.d("MainActivity","removeDraw");
        if (drawRectangle != null) {
            rootLayout.removeView(drawRectangle);
            drawRectangle = null;
        }
    }

    /**
     * Removes the e-dog view from the content layout and drops the reference so refreshEDogView
     * can inflate a fresh one.
     */
    public final void removeEDogView(){
        if(eDogView != null) {
            Log.i("zzz","removeEDogView");
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.content_view_layout);
            layout.removeView(eDogView);
            eDogView = null;
        }
    }

    /**
     * Shows the e-dog panel only when either MainService flag allows it and the device is
     * connected; in any other case the view is removed.
     */
    public void refreshEDogView(){
        if(!(MainService.backgroundDogEnabled || MainService.dogEnabled)){
            removeEDogView();
            return;
        }
        if(ProxyService.getInstance().isConnected()) {
            if (eDogView == null) {
                Log.i("zzz","addEDogView");
                // Inflated once; its child views are cached in fields so other code can update
                // them without lookups.
                eDogView = LayoutInflater.from(this).inflate(R.layout.auto_layout, null);
                eDogDistanceTv = (TextView) eDogView.findViewById(R.id.eeye_distance_tv);
                eDogTypeIv = (ImageView) eDogView.findViewById(R.id.eeye_type_iv);
                eDogInfoTv = (TextView) eDogView.findViewById(R.id.eeye_info_tv);
                eDogSuffixTv = (TextView) eDogView.findViewById(R.id.eeye_info_suffix);
                angleIv = (ImageView) eDogView.findViewById(R.id.angle_iv);
                speedTv = (TextView) eDogView.findViewById(R.id.speed_tv);

                RelativeLayout layout = (RelativeLayout) findViewById(R.id.content_view_layout);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);// 居中
                // Placed centred horizontally, 2 px below the top of the content layout.
                lp.topMargin = 2;
                eDogView.setLayoutParams(lp);
                layout.addView(eDogView);
            }
        }else{
            removeEDogView();
        }
    }

    /**
     * Resets the distance to "000" and hides the type, info and suffix views without removing the
     * panel; it does nothing when no panel exists.
     */
    public Runnable hideEDogTask = new Runnable() {
        @Override
        public void run() {
            if(eDogView != null) {
                eDogDistanceTv.setText("000");
                eDogTypeIv.setVisibility(View.INVISIBLE);
                eDogInfoTv.setVisibility(View.INVISIBLE);
                eDogSuffixTv.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * The first call binds the panel, inflates the message view and plays the show animation;
     * later calls only update the bar and the text.
     */
    public final void showMsgProgress(int msgRes, int offset, int total){
        if (msgLayout == null) {
            msgLayout = (FrameLayout) findViewById(R.id.msg_layout);
            if (msgView == null) {
                msgView = LayoutInflater.from(MainActivity.this)
                        .inflate(R.layout.msg_upgrade, null);
                // The message view is 60% of the screen width, for example 768 px on a 1280 px
                // screen.
                int width = (int) (ScreenInfo.getInstance().screenWidth * 0.6f);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
                msgLayout.addView(msgView, params);
            }
            msgLayout.setVisibility(View.VISIBLE);
            msgLayout.startAnimation(AnimationUtils.loadAnimation(
                    MainActivity.this, R.anim.msg_show));
        }
        if (msgView != null) {
            ProgressBar progressBar = (ProgressBar) msgView
                    .findViewById(R.id.progress_bar);
            progressBar.setMax(total);
            progressBar.setProgress(offset);
            TextView tv = (TextView) msgView.findViewById(R.id.msg_tv);

            // The text reads as the message followed by formatted offset and total sizes in
            // brackets.
            tv.setText(getString(msgRes)
                    + " ("
                    + FileUtils.formatSize(offset)
                    + " / "
                    + FileUtils.formatSize(total)
                    + ") ");
        }
    }

    /**
     * Removes the message view, hides the panel with an animation and forgets the panel, so the
     * next progress call starts over.
     */
    public final void hideMsgLayout() {
        if (msgLayout != null) {
            if (msgView != null) {
                msgLayout.removeView(msgView);
                msgView = null;
            }
            msgLayout.setVisibility(View.GONE);
            msgLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.msg_hide));
            msgLayout = null;
        }
    }

    /**
     * Back always uses the 400 ms delayed exit instead of finishing the activity at once.
     */
    @Override
    public void onBackPressed() {
        exitApp(400L);
    }

    /**
     * Opening any dialog closes both panels. From state 2, hideMenu drops to 1, then the next
     * check sees 1 and hideControls drops to 0, which also cancels the timer hideMenu just posted.
     */
    @Override
    public void onShow(final DialogInterface dialog) {
        if (menuState == 2) {
            hideMenu();
        }
        if (menuState == 1) {
            hideControls();
        }
        if (menuState != 0) {
            removeTask(hideMenuTask);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the slot only when it still holds this dialog; if the listener runs after
        // currentDialog has been reassigned, the newer dialog is kept.
        if (currentDialog == dialog) {
            currentDialog = null;
        }
        // Any panels still open get their 8 s auto-hide timer back.
        if (menuState != 0) {
            postTask(hideMenuTask, 8000L);
        }
        // Closing the settings dialog ends with a recording start on device type 2 only.
        if (dialog instanceof DvrSettingsDialog) {
            DvrStatus status = ProxyService.getInstance().getStatus();
            // Closing the settings dialog on device type 2 starts recording.
            if (status != null && status.deviceType == 2) {
                ProxyService.getInstance().startRecord();
            }
        }
    }

    /**
     * Carries the delayed message 0 posted by startPreview.
     */
    public Handler handler = new Handler() {
    };

    /**
     * Scheduled 1.5 s after a connecting event, removed on disconnect and run directly from
     * onRestart when no session is started.
     */
    public Runnable reconnectTask = new DelayedCheckTask(this);

    /**
     * Posted 500 ms after resume while started, and removed on pause and on disconnect.
     */
    public Runnable statusPollTask = new StatusPollTask(this);

    /**
     * The auto-hide task, always reposted 8 s ahead through resetMenuTimer and the menu handlers.
     */
    public Runnable hideMenuTask = new HideMenuTask(this);

    /**
     * ADAS state changes only recompute the flags, the drawing overlay and the button.
     */
    @Override
    public void onAdasStateChanged(AdasState state) {
        refreshAdas();
    }
}

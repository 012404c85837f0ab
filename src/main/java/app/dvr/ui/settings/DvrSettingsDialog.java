/*
 * Builds and runs a tabbed settings dialog for a video recorder. initSettingsViews always inflates
 * a DVR panel. It adds an ADAS panel when AdasCore returns a config, and one more panel when the
 * locale country is CN. All panels sit stacked in one FrameLayout, and tab clicks only switch
 * their visibility. Controls start from ProxyService's config, settings and status, from
 * AdasConfig and from SettingsStore. This instance listens to the toggles, radio groups, seek bars
 * and clicks, and routes each change by view id to ProxyService, AdasCore or SettingsStore. ISP
 * writes share bound fields set during setup and pause for 500 ms through adjustEnabled and
 * throttleAdjust.
 */
package app.dvr.ui.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.screen.ScreenInfo;
import app.dvr.main.ui.RebootConfirmListener;
import dvrkit.core.app.util.ActivityStack;
import dvrkit.core.app.util.SettingsStore;
import dvr.core.device.DvrCommand;
import app.dvr.ui.manager.ToastManager;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.service.MainService;
import com.zallalor.cardvr.ui.MainActivity;
import com.zallalor.cardvr.ui.view.DrawRectangle;
import com.zallalor.coredvr.DvrConfig;
import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.dvr.service.ProxyService;
import com.ellaza.hamster.AdasCore;
import com.ellaza.hamster.bean.AdasConfig;

/**
 * One object listens to every control it wires, so each callback switches on the view or group id.
 * Ids that no case matches are ignored.
 */
public class DvrSettingsDialog extends BaseDialog
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Tab headers. adasTab and othersTab stay null unless their panel is built, and
     * initSettingsViews checks that to decide whether the tab strip appears at all.
     */
    public TextView dvrTab;
    public TextView adasTab;
    public TextView othersTab;
    /**
     * Strip holding the tab headers. It becomes visible only when a second tab exists.
     */
    public LinearLayout tabView;
    /**
     * Receives every inflated panel. Each panel fills it, so only the visibility that onClick sets
     * decides which one is seen.
     */
    public FrameLayout contentView;
    /**
     * Panel roots that onClick toggles. The null checks there cover panels that were never
     * inflated.
     */
    public View dvrView;
    public View adasView;
    /**
     * Config read at setup to fill the ADAS controls. The change handlers fetch a fresh config
     * from AdasCore and do not read this field.
     */
    public AdasConfig adasConfig;
    /**
     * Label rewritten on every progress change of the lane speed bar, and once at setup.
     */
    public TextView ldwSpeedText;
    public View autoView;

    /**
     * Passes a transparent light style and the w and h values straight to BaseDialog.
     */
    public DvrSettingsDialog(Context context, float w, float h) {
        super(context, R.style.dialog_transparent_light, w, h);
    }

    /**
     * Builds every panel once, and the order matters. The preview is started first. The DVR panel
     * is added and left visible. Later panels are added as GONE. The tab strip is wired last,
     * because it depends on whether adasTab or othersTab were assigned along the way.
     */
    @Override
    public void initSettingsViews() {
        setContentView(R.layout.dialog_settings);

        // These lookups depend on setContentView having run just above. Without it they return
        // null.
        tabView = findViewById(R.id.tab_view);
        contentView = findViewById(R.id.content_view);
        // One LayoutParams object is shared by every panel: fill the container both ways, centred.
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // dvr
        if (ProxyService.getInstance().getStatus().deviceType == 2) {
            // On device type 2, stopPreview is called before startPreview, so in that state the
            // preview is always started after a stop.
            ProxyService.getInstance().stopPreview();
        }
        // Runs for every device type. The extra stop above applies only to type 2.
        ProxyService.getInstance().startPreview();
        // This local named dvrView is the content container, not the field. The field is set to
        // the inflated layout a few lines down.
        ViewGroup dvrView = contentView;
        // Inflated with a null parent, so the explicit params set next take effect when addView
        // attaches it.
        View dvrLayout =
                LayoutInflater.from(getContext()).inflate(R.layout.settings_dvr, null);
        dvrLayout.setLayoutParams(params);
        dvrView.addView(dvrLayout);
        this.dvrView = dvrLayout;
        // The DVR panel is the one shown first, which matches dvrTab getting the active colour at
        // the end of setup.
        dvrLayout.setVisibility(View.VISIBLE);

        // Fetched once. The rows below show these values as they were when the dialog opened and
        // are not refreshed while it stays up.
        final DvrConfig dvrConfig = ProxyService.getInstance().getConfig();
        final DvrSettings dvrSettings = ProxyService.getInstance().getSettings();
        final DvrStatus dvrStatus = ProxyService.getInstance().getStatus();
        final String storagePath = ProxyService.getInstance().getStoragePath();
        // Rows are shown and wired only when both config and settings report isSync. Otherwise the
        // DVR panel keeps its layout defaults and none of its listeners are attached. dvrStatus
        // can still be null inside this block, so each use checks it.
        if (dvrConfig != null && dvrConfig.isSync && dvrSettings != null && dvrSettings.isSync) {
            // 麦克风
            ToggleButton audioTb = dvrLayout.findViewById(R.id.settings_dvr_audio_tb);
            // The state is set before the listener is attached, so this setChecked does not call
            // onCheckedChanged and send the current value back to the device.
            audioTb.setChecked(dvrConfig.isAudioEnable);
            audioTb.setOnCheckedChangeListener(this);

            // GPS
            dvrLayout.findViewById(R.id.settings_dvr_gps_layout).setVisibility(View.VISIBLE);
            // Unlike most rows, GPS has no device type or status condition; it shows whenever
            // config and settings are synced.
            ToggleButton gpsTb = dvrLayout.findViewById(R.id.settings_dvr_gps_tb);
            gpsTb.setChecked(dvrConfig.isGpsEnable);
            gpsTb.setOnCheckedChangeListener(this);

            // 摄像头位置
            if (dvrStatus != null && dvrStatus.isMulti) {
                // Needs isMulti status, and a position of -1 keeps the row hidden. A value of 0
                // checks front, 1 checks rear, and any other value leaves both unchecked.
                int position = dvrConfig.position;
                if (position != -1) {
                    dvrLayout.findViewById(R.id.settings_dvr_position_layout).setVisibility(View.VISIBLE);
                    RadioButton front = dvrLayout.findViewById(R.id.position_front_rb);
                    front.setChecked(position == 0);
                    RadioButton rear = dvrLayout.findViewById(R.id.position_rear_rb);
                    rear.setChecked(position == 1);
                    RadioGroup positionRg = dvrLayout.findViewById(R.id.settings_dvr_position_rg);
                    // Attached after both buttons are set, so setPosition is sent only for later
                    // changes.
                    positionRg.setOnCheckedChangeListener(this);
                }
            }

            // 720P
            if (dvrStatus != null && dvrStatus.deviceType == 0 && dvrStatus.isResolutionVal) {
                // Only for device type 0 with isResolutionVal set. resolutionVal 0 checks the 1080
                // button and 2 checks the 720 button; any other value checks neither.
                int resolution = dvrStatus.resolutionVal;
                dvrLayout.findViewById(R.id.settings_dvr_resolution_layout).setVisibility(View.VISIBLE);
                RadioButton full = dvrLayout.findViewById(R.id.resolution_1080_rb);
                full.setChecked(resolution == 0);
                RadioButton small = dvrLayout.findViewById(R.id.resolution_720_rb);
                small.setChecked(resolution == 2);
                RadioGroup resolutionRg = dvrLayout.findViewById(R.id.settings_dvr_resolution_rg);
                resolutionRg.setOnCheckedChangeListener(this);
            }

            // 预览窗口
            dvrLayout.findViewById(R.id.settings_dvr_preview_layout).setVisibility(View.VISIBLE);
            // Preview mode is kept in SettingsStore, not on the device. With no stored value the
            // default is full screen on a landscape screen: 1280x720 gives true, 720x1280 gives
            // false.
            boolean isFullScreenPreview = SettingsStore.getBoolean(getContext(), "is_full_screen",
                    ScreenInfo.getInstance().screenWidth > ScreenInfo.getInstance().screenHeight);
            RadioButton fullScreenRb = dvrLayout.findViewById(R.id.preview_full_screen_rb);
            fullScreenRb.setChecked(isFullScreenPreview);
            RadioButton autoAdaptRb = dvrLayout.findViewById(R.id.preview_auto_adapt_rb);
            autoAdaptRb.setChecked(!isFullScreenPreview);
            RadioGroup previewRg = dvrLayout.findViewById(R.id.settings_dvr_preview_rg);
            previewRg.setOnCheckedChangeListener(this);

            if (dvrStatus != null) {
                if (dvrStatus.deviceType == 0 ||
                        dvrStatus.deviceType == 1 ||
                        dvrStatus.deviceType == 2) {

                    // The mirror row needs an attached camera. The reverse and time rows are shown
                    // for device types 0, 1 and 2 either way.
                    if (dvrStatus.isMulti) {
                        // Mirror
                        dvrLayout.findViewById(R.id.settings_dvr_mirror_layout).setVisibility(View.VISIBLE);
                        // Mirror state comes from dvrConfig, while the reverse and time rows read
                        // dvrSettings.
                        ToggleButton mirrorTb = dvrLayout.findViewById(R.id.settings_dvr_mirror_tb);
                        mirrorTb.setChecked(dvrConfig.isMirror);
                        mirrorTb.setOnCheckedChangeListener(this);
                    }

                    // 倒车
                    dvrLayout.findViewById(R.id.settings_dvr_reverse_layout).setVisibility(View.VISIBLE);
                    ToggleButton reverseTb = dvrLayout.findViewById(R.id.settings_dvr_reverse_tb);
                    // Later changes reach setReverse only while suppressListeners is false.
                    reverseTb.setChecked(dvrSettings.isReverse);
                    reverseTb.setOnCheckedChangeListener(this);

                    // 时长
                    dvrLayout.findViewById(R.id.settings_dvr_time_layout).setVisibility(View.VISIBLE);
                    // recordTime is in minutes, and only 1, 2, 3 and 5 have buttons. A value such
                    // as 10 leaves all four unchecked.
                    int recordTime = dvrSettings.recordTime;
                    RadioButton t1 = dvrLayout.findViewById(R.id.time_1_min_rb);
                    t1.setChecked(recordTime == 1);
                    RadioButton t2 = dvrLayout.findViewById(R.id.time_2_min_rb);
                    t2.setChecked(recordTime == 2);
                    RadioButton t3 = dvrLayout.findViewById(R.id.time_3_min_rb);
                    t3.setChecked(recordTime == 3);
                    RadioButton t5 = dvrLayout.findViewById(R.id.time_5_min_rb);
                    t5.setChecked(recordTime == 5);
                    RadioGroup timeRg = dvrLayout.findViewById(R.id.settings_dvr_time_rg);
                    timeRg.setOnCheckedChangeListener(this);
                }
            }

            // 亮度
            if (dvrStatus != null && dvrStatus.deviceType == 0 &&
                    storagePath != null && !storagePath.toLowerCase().endsWith("/elene")) {
                // Shown only on device type 0 when the storage path does not end with /elene,
                // compared in lower case. The bar runs 0 to 100, and its progress is sent
                // unchanged when the touch ends.
                dvrLayout.findViewById(R.id.brightness_bar_layout).setVisibility(View.VISIBLE);
                int brightness = dvrSettings.brightness;
                SeekBar seekBar = dvrLayout.findViewById(R.id.brightness_bar);
                seekBar.setMax(100);
                seekBar.setProgress(brightness);
                seekBar.setOnSeekBarChangeListener(this);
            }

            // Window
            dvrLayout.findViewById(R.id.settings_dvr_window_layout).setVisibility(View.VISIBLE);
            ToggleButton windowsTb = dvrLayout.findViewById(R.id.settings_dvr_window_tb);
            // The window preference lives only in SettingsStore and defaults to off.
            windowsTb.setChecked(SettingsStore.getBoolean(getContext(), "is_window", false));
            windowsTb.setOnCheckedChangeListener(this);

            // 语音
            if (dvrStatus != null && dvrStatus.deviceType == 0) {
                // Both rows need voiceStatus and voiceBeep to differ from -1. The status codes are
                // off=3, low=0, middle=1 and high=2, the same codes the radio handler sends back.
                // Any nonzero beep value shows as on.
                int voiceStatus = dvrSettings.voiceStatus;
                int voiceBeep = dvrSettings.voiceBeep;
                if (voiceStatus != -1 && voiceBeep != -1) {
                    dvrLayout.findViewById(R.id.settings_dvr_voice_status_layout).setVisibility(View.VISIBLE);
                    RadioButton voiceOff = dvrLayout.findViewById(R.id.voice_status_off_rb);
                    voiceOff.setChecked(3 == voiceStatus);
                    RadioButton voiceLow = dvrLayout.findViewById(R.id.voice_status_low_rb);
                    voiceLow.setChecked(voiceStatus == 0);
                    RadioButton voiceMiddle = dvrLayout.findViewById(R.id.voice_status_middle_rb);
                    voiceMiddle.setChecked(1 == voiceStatus);
                    RadioButton voiceHigh = dvrLayout.findViewById(R.id.voice_status_high_rb);
                    voiceHigh.setChecked(2 == voiceStatus);
                    RadioGroup voiceRg = dvrLayout.findViewById(R.id.settings_dvr_voice_status_rg);
                    voiceRg.setOnCheckedChangeListener(this);

                    dvrLayout.findViewById(R.id.settings_dvr_voice_beep_layout).setVisibility(View.VISIBLE);
                    RadioButton voiceBeepOff = dvrLayout.findViewById(R.id.voice_beep_off_rb);
                    voiceBeepOff.setChecked(voiceBeep == 0);
                    RadioButton voiceBeepOn = dvrLayout.findViewById(R.id.voice_beep_on_rb);
                    voiceBeepOn.setChecked(voiceBeep != 0);
                    RadioGroup voiceBeepRg = dvrLayout.findViewById(R.id.settings_dvr_voice_beep_rg);
                    voiceBeepRg.setOnCheckedChangeListener(this);
                }
            }

            if (dvrStatus != null && dvrStatus.deviceType == 1 &&
                    dvrSettings.isLoadedDefault) {
                // ISP block for device type 1 once defaults are loaded. Each parameter keeps its
                // current value, its device default in the Raw field, and a window of default
                // minus 20 to default plus 20 from the DvrSettings helpers.
                ispLayout = dvrLayout.findViewById(R.id.isp_layout);
                ispLayout.setVisibility(View.VISIBLE);
                TextView ispTitle = dvrLayout.findViewById(R.id.isp_title_tv);
                ispTitle.setText(R.string.isp_title);

                // 亮度
                brightness = dvrSettings.bright;
                brightnessRaw = dvrSettings.brightDefault;
                // Example: a default of 50 gives min 30 and max 70 when the helpers return 50-20
                // and 50+20. A current value of 55 then puts the bar at 55-30 = 25 out of 40.
                brightnessMin = DvrSettings.subtractClamped(brightnessRaw, 20);
                brightnessMax = DvrSettings.addClamped(brightnessRaw, 20);
                int seekBarBrightness = brightness - brightnessMin;
                brightnessBar = dvrLayout.findViewById(R.id.isp_bright_bar);
                // A bar max of 40 covers the 41 positions of a full window. onStopTrackingTouch
                // adds brightnessMin back and drops any result above brightnessMax, which also
                // covers a window the helpers narrowed.
                brightnessBar.setMax(40);
                brightnessBar.setProgress(seekBarBrightness);
                brightnessBar.setOnSeekBarChangeListener(this);
                // The minus and plus icons step by one through onClick, within the same min and
                // max.
                dvrLayout.findViewById(R.id.isp_bright_cut_iv).setOnClickListener(this);
                dvrLayout.findViewById(R.id.isp_bright_add_iv).setOnClickListener(this);

                // 对比度
                contrast = dvrSettings.contrast;
                contrastRaw = dvrSettings.contrastDefault;
                // Same window scheme as brightness, built from the contrast default.
                contrastMin = DvrSettings.subtractClamped(contrastRaw, 20);
                contrastMax = DvrSettings.addClamped(contrastRaw, 20);
                int seekBarContrast = contrast - contrastMin;
                contrastBar = dvrLayout.findViewById(R.id.isp_contrast_bar);
                contrastBar.setMax(40);
                contrastBar.setProgress(seekBarContrast);
                contrastBar.setOnSeekBarChangeListener(this);
                dvrLayout.findViewById(R.id.isp_contrast_cut_iv).setOnClickListener(this);
                dvrLayout.findViewById(R.id.isp_contrast_add_iv).setOnClickListener(this);

                // 饱和度
                saturation = dvrSettings.saturation;
                saturationRaw = dvrSettings.saturationDefault;
                // Same window scheme again, built from the saturation default.
                saturationMin = DvrSettings.subtractClamped(saturationRaw, 20);
                saturationMax = DvrSettings.addClamped(saturationRaw, 20);
                int seekBarSaturation = saturation - saturationMin;
                saturationBar = dvrLayout.findViewById(R.id.isp_saturation_bar);
                saturationBar.setMax(40);
                saturationBar.setProgress(seekBarSaturation);
                saturationBar.setOnSeekBarChangeListener(this);
                dvrLayout.findViewById(R.id.isp_saturation_cut_iv).setOnClickListener(this);
                dvrLayout.findViewById(R.id.isp_saturation_add_iv).setOnClickListener(this);

                // 恢复默认值
                dvrLayout.findViewById(R.id.isp_restore_default_btn).setOnClickListener(this);
            }

            // This branch needs device type 0 and the one above type 1, so at most one of them
            // fills the shared ISP fields and ispLayout.
            if (dvrStatus != null && dvrStatus.deviceType == 0 && dvrSettings.isLoadedDefault &&
                    dvrStatus.isMulti) {
                // The AHD variant needs device type 0, loaded defaults and isMulti. It also needs
                // either a camera model containing AHD in any case or the isAhd status flag; with
                // a null model only isAhd counts.
                String cameraModel = ProxyService.getInstance().getCameraModel();
                if ((cameraModel != null && cameraModel.toUpperCase().contains("AHD")) || dvrStatus.isAhd) {
                    ispLayout = dvrLayout.findViewById(R.id.isp_layout);
                    ispLayout.setVisibility(View.VISIBLE);
                    TextView ispTitle = dvrLayout.findViewById(R.id.isp_title_tv);
                    // Reuses the same ISP container with a different title and adds the chroma
                    // row.
                    ispTitle.setText(getContext().getString(R.string.position_effect));

                    // 色度
                    dvrLayout.findViewById(R.id.isp_chroma_layout).setVisibility(View.VISIBLE);
                    // 亮度
                    brightness = dvrSettings.bright;
                    brightnessRaw = dvrSettings.brightDefault;
                    // Fixed hex bounds replace the plus-or-minus 20 window here. Brightness runs
                    // 0x10 to 0x75, that is 16 to 117, so the bar max is 101, and a value of 64
                    // sits at progress 48.
                    brightnessMin = 0x10;
                    brightnessMax = 0x75;
                    int seekBarBrightness = brightness - brightnessMin;
                    brightnessBar = dvrLayout.findViewById(R.id.isp_bright_bar);
                    brightnessBar.setMax(brightnessMax - brightnessMin);
                    brightnessBar.setProgress(seekBarBrightness);
                    brightnessBar.setOnSeekBarChangeListener(this);
                    dvrLayout.findViewById(R.id.isp_bright_cut_iv).setOnClickListener(this);
                    dvrLayout.findViewById(R.id.isp_bright_add_iv).setOnClickListener(this);

                    // 对比度
                    contrast = dvrSettings.contrast;
                    contrastRaw = dvrSettings.contrastDefault;
                    contrastMin = 0x10;
                    contrastMax = 0xF0;
                    int seekBarContrast = contrast - contrastMin;
                    contrastBar = dvrLayout.findViewById(R.id.isp_contrast_bar);
                    // 0xFF - 2*0x10 + 1 is 255 - 32 + 1 = 224, which equals 0xF0 - 0x10. Full
                    // progress therefore maps exactly to contrastMax.
                    contrastBar.setMax(0xFF - 2 * contrastMin + 1);
                    contrastBar.setProgress(seekBarContrast);
                    contrastBar.setOnSeekBarChangeListener(this);
                    dvrLayout.findViewById(R.id.isp_contrast_cut_iv).setOnClickListener(this);
                    dvrLayout.findViewById(R.id.isp_contrast_add_iv).setOnClickListener(this);

                    // 饱和度
                    saturation = dvrSettings.saturation;
                    saturationRaw = dvrSettings.saturationDefault;
                    // Saturation runs 0x50 to 0xF0, that is 80 to 240, giving a bar of 160 steps.
                    saturationMin = 0x50;
                    saturationMax = 0xF0;
                    int seekBarSaturation = saturation - saturationMin;
                    saturationBar = dvrLayout.findViewById(R.id.isp_saturation_bar);
                    saturationBar.setMax(saturationMax - saturationMin);
                    saturationBar.setProgress(seekBarSaturation);
                    saturationBar.setOnSeekBarChangeListener(this);
                    dvrLayout.findViewById(R.id.isp_saturation_cut_iv).setOnClickListener(this);
                    dvrLayout.findViewById(R.id.isp_saturation_add_iv).setOnClickListener(this);

                    // 色度
                    chroma = dvrSettings.chroma;
                    // Chroma has no default field. It uses the same 224-step span as contrast,
                    // 0x10 to 0xF0, and these fields stay 0 on every other path.
                    chromaMin = 0x10;
                    chromaMax = 0xF0;
                    int seekBarChroma = chroma - chromaMin;
                    chromaBar = dvrLayout.findViewById(R.id.isp_chroma_bar);
                    chromaBar.setMax(0xFF - 2 * chromaMin + 1);
                    chromaBar.setProgress(seekBarChroma);
                    chromaBar.setOnSeekBarChangeListener(this);
                    dvrLayout.findViewById(R.id.isp_chroma_cut_iv).setOnClickListener(this);
                    dvrLayout.findViewById(R.id.isp_chroma_add_iv).setOnClickListener(this);

                    // 恢复默认值
                    dvrLayout.findViewById(R.id.isp_restore_default_btn).setOnClickListener(this);
                }
            }
        }

        // adas
        ViewGroup adasView = contentView;
        // The AdasCore config decides whether the ADAS tab exists. A null config leaves adasTab
        // null and builds no ADAS panel.
        adasConfig = AdasCore.getInstance().getAdasConfig();
        if (adasConfig != null) {
            adasTab = tabView.findViewById(R.id.tab_adas);
            adasTab.setVisibility(View.VISIBLE);
            // A transparent background marks an inactive tab and tab_view_color the active one.
            // onClick keeps to the same pairing.
            adasTab.setBackgroundResource(android.R.color.transparent);
            adasTab.setOnClickListener(this);
            View adasLayout = LayoutInflater.from(getContext()).inflate(R.layout.settings_adas, null);
            adasLayout.setLayoutParams(params);
            adasView.addView(adasLayout);
            this.adasView = adasLayout;
            adasLayout.setVisibility(View.GONE);

            // adas调整
            adasLayout.findViewById(R.id.settings_adas_adjust_layout).setOnClickListener(this);

            // adas报警
            boolean adasReport = SettingsStore.getBoolean(getContext(), "adasReport", true);
            ToggleButton adasReportTb = adasLayout.findViewById(R.id.settings_adas_report_navi_tb);
            adasReportTb.setChecked(adasReport);
            adasReportTb.setOnCheckedChangeListener(this);

            // ldw报警
            ToggleButton ldwTb = adasLayout.findViewById(R.id.settings_adas_report_ldw_tb);
            // Initial states come from the AdasConfig getters. The writes in onCheckedChanged send
            // 0 when checked and 1 when unchecked.
            ldwTb.setChecked(adasConfig.isLdwEnable());
            ldwTb.setOnCheckedChangeListener(this);

            // fcw报警
            ToggleButton fcwTb = adasLayout.findViewById(R.id.settings_adas_report_fcw_tb);
            fcwTb.setChecked(adasConfig.isFcwEnable());
            fcwTb.setOnCheckedChangeListener(this);

            // stop&go报警
            ToggleButton stopGoTb = adasLayout.findViewById(R.id.settings_adas_report_stopgo_tb);
            stopGoTb.setChecked(adasConfig.isFvsEnable());
            stopGoTb.setOnCheckedChangeListener(this);

            // 车辆滑行报警
            ToggleButton slipTb = adasLayout.findViewById(R.id.settings_adas_report_slip_tb);
            slipTb.setChecked(adasConfig.isVbEnable());
            slipTb.setOnCheckedChangeListener(this);

            // 测试模式
            ToggleButton testModeTb = adasLayout.findViewById(R.id.settings_adas_test_mode_tb);
            // Test mode is written back as 60 when on and 0 when off.
            testModeTb.setChecked(adasConfig.isTest());
            testModeTb.setOnCheckedChangeListener(this);

            // 预警级别
            RadioButton warnHigh = adasLayout.findViewById(R.id.settings_adas_warn_high_rb);
            // Sensitivity codes are 0 for high, 1 for middle and 2 for low. onCheckedChanged maps
            // low to 2, middle to 1 and any other checked id to 0.
            warnHigh.setChecked(adasConfig.getFcwSensitivity() == 0);
            RadioButton warnMiddle = adasLayout.findViewById(R.id.settings_adas_warn_middle_rb);
            warnMiddle.setChecked(1 == adasConfig.getFcwSensitivity());
            RadioButton warnLow = adasLayout.findViewById(R.id.settings_adas_warn_low_rb);
            warnLow.setChecked(2 == adasConfig.getFcwSensitivity());
            RadioGroup warnRg = adasLayout.findViewById(R.id.settings_adas_warn_rg);
            warnRg.setOnCheckedChangeListener(this);

            // ldw速度范围
            int ldwMinVelocity = adasConfig.getLdwMinVelocity();
            ldwSpeedText = adasLayout.findViewById(R.id.settings_adas_ldw_speed_tv);
            ldwSpeedText.setText(ldwSpeedLabel(R.string.settings_adas_ldw_speed, ldwMinVelocity));
            SeekBar bar = adasLayout.findViewById(R.id.settings_adas_ldw_speed_bar);
            bar.setMax(30);
            bar.setProgress(ldwMinVelocity - 30);
            bar.setOnSeekBarChangeListener(this);

            //声音模式
            int soundMode = SettingsStore.getInt(getContext(), "soundMode", 1);
            RadioButton soundMode1 = adasLayout.findViewById(R.id.settings_adas_sound_mode_1_rb);
            soundMode1.setChecked(soundMode == 1);
            RadioButton soundMode2 = adasLayout.findViewById(R.id.settings_adas_sound_mode_2_rb);
            soundMode2.setChecked(soundMode == 2);
            RadioButton soundMode3 = adasLayout.findViewById(R.id.settings_adas_sound_mode_3_rb);
            soundMode3.setChecked(soundMode == 3);
            RadioButton soundMode4 = adasLayout.findViewById(R.id.settings_adas_sound_mode_4_rb);
            soundMode4.setChecked(soundMode == 4);
            RadioGroup soundModeRg = adasLayout.findViewById(R.id.settings_adas_sound_mode_rg);
            soundModeRg.setOnCheckedChangeListener(this);

            int soundMode2Rg = SettingsStore.getInt(getContext(), "soundMode2", 0);
            RadioButton soundModeBeep = adasLayout.findViewById(R.id.settings_adas_sound_mode_beep);
            soundModeBeep.setChecked(soundMode2Rg == 0);
            RadioButton soundModeDi = adasLayout.findViewById(R.id.settings_adas_sound_mode_di);
            soundModeDi.setChecked(soundMode2Rg == 1);
            RadioGroup soundModeRg2 = adasLayout.findViewById(R.id.settings_adas_sound_mode_rg2);
            soundModeRg2.setOnCheckedChangeListener(this);
        }

        // 其他
        ViewGroup autoView = contentView;
        // Built only when the resource locale country is CN. ActivityStack's controller.init()
        // runs first in that case.
        if (getContext().getResources().getConfiguration().locale.getCountry().equals("CN")) {
            ActivityStack.getInstance().controller.init();
            othersTab = tabView.findViewById(R.id.tab_others);
            othersTab.setVisibility(View.VISIBLE);
            othersTab.setBackgroundResource(android.R.color.transparent);
            othersTab.setOnClickListener(this);
            othersTab.setText("云狗");
            View autoLayout = LayoutInflater.from(getContext()).inflate(R.layout.settings_auto, null);
            autoLayout.setLayoutParams(params);
            autoView.addView(autoLayout);
            this.autoView = autoLayout;
            autoLayout.setVisibility(View.GONE);

            // These five toggles report to a PatchListener built with this dialog, not to this
            // class's onCheckedChanged.
            PatchListener patchListener = new PatchListener(this);
            ToggleButton autoTb = autoLayout.findViewById(R.id.settings_auto_tb);
            // The master toggle shows on if either backgroundDogEnabled or dogEnabled is set.
            // The non-short-circuit | reads both flags.
            autoTb.setChecked(MainService.backgroundDogEnabled | MainService.dogEnabled);
            autoTb.setOnCheckedChangeListener(patchListener);

            // Each remaining toggle mirrors one static flag on MainService as it stood when the
            // dialog opened.
            ToggleButton autoTb1 = autoLayout.findViewById(R.id.settings_12006_tb);
            autoTb1.setChecked(MainService.backgroundDogEnabled);
            autoTb1.setOnCheckedChangeListener(patchListener);
            ToggleButton autoTb2 = autoLayout.findViewById(R.id.settings_10064_tb_2);
            autoTb2.setChecked(MainService.dogEnabled);
            autoTb2.setOnCheckedChangeListener(patchListener);
            ToggleButton autoTb3 = autoLayout.findViewById(R.id.settings_10064_tb_1);
            autoTb3.setChecked(MainService.roadEnabled);
            autoTb3.setOnCheckedChangeListener(patchListener);
            ToggleButton autoTb4 = autoLayout.findViewById(R.id.settings_10064_tb_3);
            autoTb4.setChecked(MainService.warnEnabled);
            autoTb4.setOnCheckedChangeListener(patchListener);
        }

        // The strip and DVR tab are wired only when another tab exists. With the DVR panel alone
        // the strip stays hidden and dvrTab stays null.
        if (adasTab != null || othersTab != null) {
            tabView.setVisibility(View.VISIBLE);
            dvrTab = tabView.findViewById(R.id.tab_dvr);
            dvrTab.setBackgroundResource(R.color.tab_view_color);
            dvrTab.setOnClickListener(this);
        }
    }

    /**
     * Joins the resource string, the speed and Km/h with no separators. A speed of 42 yields the
     * label text followed by 42Km/h.
     */
    public final String ldwSpeedLabel(int resId, int ldwSpeed) {
        return getContext().getString(resId) + ldwSpeed + "Km/h";
    }

    /**
     * ADAS cases fetch the current config, change one field, push it back to AdasCore and store
     * the same int in SettingsStore; a null config skips both steps. DVR cases call ProxyService
     * directly, and local preferences go only to SettingsStore.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.settings_adas_report_fcw_tb: {
                AdasConfig adasConfig = AdasCore.getInstance().getAdasConfig();
                if (adasConfig != null) {
                    adasConfig.setFcwEnable(isChecked ? 0 : 1);
                    AdasCore.getInstance().setAdasConfig(adasConfig);
                    SettingsStore.putInt(getContext(), "fcwEnable", isChecked ? 0 : 1);
                }
                break;
            }
            case R.id.settings_adas_test_mode_tb: {
                AdasConfig adasConfig = AdasCore.getInstance().getAdasConfig();
                if (adasConfig != null) {
                    adasConfig.setIsTest(isChecked ? 60 : 0);
                    AdasCore.getInstance().setAdasConfig(adasConfig);
                    SettingsStore.putInt(getContext(), "isTest", isChecked ? 60 : 0);
                }
                break;
            }
            case R.id.settings_adas_report_stopgo_tb: {
                AdasConfig adasConfig = AdasCore.getInstance().getAdasConfig();
                if (adasConfig != null) {
                    adasConfig.setFvsEnable(isChecked ? 0 : 1);
                    AdasCore.getInstance().setAdasConfig(adasConfig);
                    SettingsStore.putInt(getContext(), "fvsEnable", isChecked ? 0 : 1);
                }
                break;
            }
            case R.id.settings_adas_report_ldw_tb: {
                AdasConfig adasConfig = AdasCore.getInstance().getAdasConfig();
                if (adasConfig != null) {
                    adasConfig.setLdwEnable(isChecked ? 0 : 1);
                    AdasCore.getInstance().setAdasConfig(adasConfig);
                    SettingsStore.putInt(getContext(), "ldwEnable", isChecked ? 0 : 1);
                }
                break;
            }
            case R.id.settings_adas_report_slip_tb: {
                AdasConfig adasConfig = AdasCore.getInstance().getAdasConfig();
                if (adasConfig != null) {
                    adasConfig.setVbEnable(isChecked ? 0 : 1);
                    AdasCore.getInstance().setAdasConfig(adasConfig);
                    SettingsStore.putInt(getContext(), "vbEnable", isChecked ? 0 : 1);
                }
                break;
            }
            case R.id.settings_adas_report_navi_tb:
                SettingsStore.putBoolean(getContext(), "adasReport", isChecked);
                break;
            case R.id.settings_dvr_audio_tb:
                if (isChecked) {
                    ProxyService.getInstance().enableAudio();
                } else {
                    ProxyService.getInstance().disableAudio();
                }
                break;
            case R.id.settings_dvr_gps_tb:
                if (isChecked) {
                    ProxyService.getInstance().enableGps();
                } else {
                    ProxyService.getInstance().disableGps();
                }
                break;
            case R.id.settings_dvr_notification_tb:
                // Sends command 7 when on and 8 when off with a zero argument, through
                // ActivityStack rather than ProxyService.
                ActivityStack.getInstance().sendCommand(isChecked ? 7 : 8, 0L);
                break;
            case R.id.settings_dvr_mirror_tb:
                // Sends the MIRROR command with 1 for on and 0 for off, and no extra payload.
                ProxyService.getInstance().sendCommand(
                        DvrCommand.MIRROR.cmd, isChecked ? 1 : 0, null);
                break;
            case R.id.settings_dvr_night_vision_tb: {
                // Nothing is sent from here. Any open dialog on MainActivity is dismissed and
                // replaced by a ConfirmDialog whose RebootConfirmListener carries the new state,
                // and the activity receives its show and dismiss callbacks. If MainActivity is
                // missing or finishing, the change is not acted on.
                final MainActivity mainActivity =
                        (MainActivity) ActivityStack.getInstance().getActivity(MainActivity.class);
                if (mainActivity != null && !mainActivity.isFinishing()) {
                    if (mainActivity.currentDialog != null) {
                        mainActivity.currentDialog.dismiss();
                    }
                    // The title is the setting name plus the on or off label in parentheses,
                    // followed by a trailing space.
                    String title = mainActivity.getString(R.string.settings_dvr_night_vision) +
                            " (" + mainActivity.getString(isChecked ? R.string.btn_on :
                            R.string.btn_off) + ") ";
                    String message = mainActivity.getString(R.string.settings_dvr_will_reboot);
                    mainActivity.currentDialog =
                            new ConfirmDialog(mainActivity, 0.5f, 0, title, message,
                                    R.string.i_know);
                    ((ConfirmDialog) mainActivity.currentDialog).listener =
                            new RebootConfirmListener(isChecked);
                    mainActivity.currentDialog.setOnShowListener(mainActivity);
                    mainActivity.currentDialog.setOnDismissListener(mainActivity);
                    mainActivity.currentDialog.show();
                }
                break;
            }
            case R.id.settings_dvr_snapshot_sound_tb:
                SettingsStore.putBoolean(getContext(), "is_snapshot_sound", isChecked);
                break;
            case R.id.settings_dvr_window_tb:
                SettingsStore.putBoolean(getContext(), "is_window", isChecked);
                break;
            case R.id.settings_dvr_reverse_tb:
                // Skipped while suppressListeners is true, so the toggle can change without
                // reaching setReverse.
                if (!suppressListeners) {
                    ProxyService.getInstance().setReverse(isChecked);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tab ids swap backgrounds and panel visibility, null-checking each field because panels exist
     * only for tabs that were built. ISP ids step a value by one, but only within its bounds and
     * while adjustEnabled is true.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_dvr:
                if (dvrTab != null) {
                    dvrTab.setBackgroundResource(R.color.tab_view_color);
                }
                if (dvrView != null) {
                    dvrView.setVisibility(View.VISIBLE);
                }
                if (adasTab != null) {
                    adasTab.setBackgroundResource(android.R.color.transparent);
                }
                if (adasView != null) {
                    adasView.setVisibility(View.GONE);
                }
                if (othersTab != null) {
                    othersTab.setBackgroundResource(android.R.color.transparent);
                }
                if (autoView != null) {
                    autoView.setVisibility(View.GONE);
                }
                break;
            case R.id.tab_adas:
                if (dvrTab != null) {
                    dvrTab.setBackgroundResource(android.R.color.transparent);
                }
                if (dvrView != null) {
                    dvrView.setVisibility(View.GONE);
                }
                if (adasTab != null) {
                    adasTab.setBackgroundResource(R.color.tab_view_color);
                }
                if (adasView != null) {
                    adasView.setVisibility(View.VISIBLE);
                }
                if (othersTab != null) {
                    othersTab.setBackgroundResource(android.R.color.transparent);
                }
                if (autoView != null) {
                    autoView.setVisibility(View.GONE);
                }
                break;
            case R.id.tab_others: {
                Context context = getContext();
                // 高德地图车机版已安装且已启用
                boolean isInstalledAuto;
                // getApplicationInfo throws NameNotFoundException when the package is absent, and
                // that counts as not installed. An installed package counts only if it is enabled.
                if (!TextUtils.isEmpty("com.autonavi.amapauto")) {
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        if (packageManager != null) {
                            isInstalledAuto = packageManager.getApplicationInfo("com.autonavi.amapauto", 0).enabled;
                        } else {
                            isInstalledAuto = false;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        isInstalledAuto = false;
                    }
                } else {
                    isInstalledAuto = false;
                }
                // Only an installed, enabled package opens the panel. Otherwise a short toast is
                // shown and the current tab stays selected.
                if (isInstalledAuto) {
                    // is_first_auto is cleared before the long toast, so the toast appears on the
                    // first switch only.
                    if (SettingsStore.getBoolean(getContext(), "is_first_auto", true)) {
                        SettingsStore.putBoolean(getContext(), "is_first_auto", false);
                        Toast.makeText(getContext(), "云狗功能需要联网或下载德地图车机版离线地图", Toast.LENGTH_LONG).show();
                    }
                    if (dvrTab != null) {
                        dvrTab.setBackgroundResource(android.R.color.transparent);
                    }
                    if (dvrView != null) {
                        dvrView.setVisibility(View.GONE);
                    }
                    if (adasTab != null) {
                        adasTab.setBackgroundResource(android.R.color.transparent);
                    }
                    if (adasView != null) {
                        adasView.setVisibility(View.GONE);
                    }
                    if (othersTab != null) {
                        othersTab.setBackgroundResource(R.color.tab_view_color);
                    }
                    if (autoView != null) {
                        autoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getContext(), "请安装高德地图车机版", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.settings_adas_adjust_layout:
                // The dialog is dismissed before MainActivity is looked up, so it closes even when
                // the activity is missing.
                dismiss();
                final MainActivity mainActivity =
                        (MainActivity) ActivityStack.getInstance().getActivity(MainActivity.class);
                if (mainActivity == null || mainActivity.isFinishing()) {
                    return;
                }
                Log.d("MainActivity", "adjust");
                mainActivity.hideMenu();
                mainActivity.hideControls();
                // Adjusting needs a drawRectangle and MainService.locationReady. Touch and the ok
                // and cancel buttons are then enabled only when both guide coordinates are
                // nonzero. Failing the first check shows a 2000 ms toast; failing the second does
                // nothing visible.
                if (mainActivity.drawRectangle != null && MainService.locationReady) {
                    if (DrawRectangle.guideX != 0 && DrawRectangle.guideY != 0) {
                        mainActivity.drawRectangle.touchEnabled = true;
                        mainActivity.drawRectangle.okButton.setVisibility(View.VISIBLE);
                        mainActivity.drawRectangle.cancelButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToastManager.getInstance().showToast(mainActivity, R.string.adas_is_not_opened, 2000);
                }
                break;
            case R.id.isp_restore_default_btn:
                // Gated by adjustEnabled like the steppers. The throttle then blocks further ISP
                // writes for 500 ms.
                if (adjustEnabled) {
                    ProxyService.getInstance().resetIsp();
                    throttleAdjust();
                }
                break;
            case R.id.isp_bright_cut_iv:
                // Steps from the brightness field read from settings at setup. The bound check
                // keeps the result in the window: with min 16 and brightness 16, minus computes 15
                // and nothing is sent.
                int brightCutValue = brightness - 1;
                if (brightCutValue >= brightnessMin && brightCutValue <= brightnessMax && adjustEnabled) {
                    ProxyService.getInstance().setIspBrightness(brightCutValue);
                    throttleAdjust();
                }
                break;
            case R.id.isp_bright_add_iv:
                int brightAddValue = brightness + 1;
                if (brightAddValue >= brightnessMin && brightAddValue <= brightnessMax && adjustEnabled) {
                    ProxyService.getInstance().setIspBrightness(brightAddValue);
                    throttleAdjust();
                }
                break;
            case R.id.isp_contrast_cut_iv:
                // Same one-step rule for contrast against contrastMin and contrastMax.
                int contrastCutValue = contrast - 1;
                if (contrastCutValue >= contrastMin && contrastCutValue <= contrastMax && adjustEnabled) {
                    ProxyService.getInstance().setIspContrast(contrastCutValue);
                    throttleAdjust();
                }
                break;
            case R.id.isp_contrast_add_iv:
                int contrastAddValue = contrast + 1;
                if (contrastAddValue >= contrastMin && contrastAddValue <= contrastMax && adjustEnabled) {
                    ProxyService.getInstance().setIspContrast(contrastAddValue);
                    throttleAdjust();
                }
                break;
            case R.id.isp_saturation_cut_iv:
                // Same one-step rule for saturation against saturationMin and saturationMax.
                int saturationCutValue = saturation - 1;
                if (saturationCutValue >= saturationMin && saturationCutValue <= saturationMax && adjustEnabled) {
                    ProxyService.getInstance().setIspSaturation(saturationCutValue);
                    throttleAdjust();
                }
                break;
            case R.id.isp_saturation_add_iv:
                int saturationAddValue = saturation + 1;
                if (saturationAddValue >= saturationMin && saturationAddValue <= saturationMax && adjustEnabled) {
                    ProxyService.getInstance().setIspSaturation(saturationAddValue);
                    throttleAdjust();
                }
                break;
            case R.id.isp_chroma_cut_iv:
                // Same one-step rule for chroma. Its bounds are nonzero only after the AHD branch,
                // so elsewhere chroma 0 minus 1 fails the lower bound.
                int chromaCutValue = chroma - 1;
                if (chromaCutValue >= chromaMin && chromaCutValue <= chromaMax && adjustEnabled) {
                    ProxyService.getInstance().setIspChroma(chromaCutValue);
                    throttleAdjust();
                }
                break;
            case R.id.isp_chroma_add_iv:
                int chromaAddValue = chroma + 1;
                if (chromaAddValue >= chromaMin && chromaAddValue <= chromaMax && adjustEnabled) {
                    ProxyService.getInstance().setIspChroma(chromaAddValue);
                    throttleAdjust();
                }
                break;
        }
    }

    // 调节后 500ms 内忽略新的调节
    public final void throttleAdjust() {
        // With no ispLayout to post on, the flag is left unchanged. Otherwise it is cleared now
        // and reset by a Runnable posted to ispLayout's message queue, so a write attempted within
        // 500 ms fails its adjustEnabled check.
        if (ispLayout != null) {
            adjustEnabled = false;
            ispLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adjustEnabled = true;
                }
            }, 500);
        }
    }

    /**
     * ISP state shared between setup and the handlers: current value, lower and upper bound, and
     * device default. Both ISP branches of initSettingsViews fill these same fields.
     */
    public SeekBar brightnessBar;
    public int brightness;
    public int brightnessMin;
    public int brightnessMax;
    public int brightnessRaw;

    public SeekBar contrastBar;
    public int contrast;
    public int contrastMin;
    public int contrastMax;
    public int contrastRaw;

    public SeekBar saturationBar;
    public int saturation;
    public int saturationMin;
    public int saturationMax;
    public int saturationRaw;

    /**
     * Chroma fields are assigned only in the AHD branch of initSettingsViews.
     */
    public SeekBar chromaBar;
    public int chroma;
    public int chromaMin;
    public int chromaMax;
    /**
     * Also the view whose queue throttleAdjust posts to. It stays null when neither ISP branch
     * runs.
     */
    public View ispLayout;
    /**
     * True between writes, and false for 500 ms after each ISP write that goes through
     * throttleAdjust.
     */
    public boolean adjustEnabled = true;
    /**
     * Gates only the reverse toggle and the record-time group; while it is true those handlers
     * send nothing.
     */
    public boolean suppressListeners = false;

    /**
     * Only the lane speed label is updated while dragging, as progress plus 30. The value is
     * committed in onStopTrackingTouch, so intermediate positions never reach AdasConfig.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.settings_adas_ldw_speed_bar: {
                int ldwSpeed = seekBar.getProgress() + 30;
                ldwSpeedText.setText(ldwSpeedLabel(R.string.settings_adas_ldw_speed, ldwSpeed));
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Commits a bar value once the touch ends. ISP cases add the min back to the progress and
     * check only the upper bound, since progress is never negative. The locals shadow the fields
     * of the same name and are not stored into them.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.settings_adas_ldw_speed_bar: {
                AdasConfig adasConfig = AdasCore.getInstance().getAdasConfig();
                if (adasConfig != null) {
                    // Progress plus 30 goes into both AdasConfig and SettingsStore, so progress 12
                    // is saved as 42.
                    adasConfig.setLdwMinVelocity(seekBar.getProgress() + 30);
                    AdasCore.getInstance().setAdasConfig(adasConfig);
                    SettingsStore.putInt(getContext(), "ldwMinVelocity", seekBar.getProgress() + 30);
                }
                break;
            }
            case R.id.brightness_bar:
                // Sends the raw 0 to 100 progress as the device brightness.
                ProxyService.getInstance().setBrightness(seekBar.getProgress());
                break;

            case R.id.isp_bright_bar:
                // On the AHD branch, progress 101 plus 16 is 117, exactly 0x75, and passes. On
                // type 1, a window narrowed by the helpers can push the top of the 40-step bar
                // past brightnessMax, and that value is dropped.
                int brightness = seekBar.getProgress() + brightnessMin;
                if (brightness <= brightnessMax && adjustEnabled) {
                    ProxyService.getInstance().setIspBrightness(brightness);
                    throttleAdjust();
                }
                break;
            case R.id.isp_contrast_bar:
                int contrast = seekBar.getProgress() + contrastMin;
                if (contrast <= contrastMax && adjustEnabled) {
                    ProxyService.getInstance().setIspContrast(contrast);
                    throttleAdjust();
                }
                break;
            case R.id.isp_saturation_bar:
                int saturation = seekBar.getProgress() + saturationMin;
                if (saturation <= saturationMax && adjustEnabled) {
                    ProxyService.getInstance().setIspSaturation(saturation);
                    throttleAdjust();
                }
                break;
            case R.id.isp_chroma_bar:
                int chroma = seekBar.getProgress() + chromaMin;
                if (chroma <= chromaMax && adjustEnabled) {
                    ProxyService.getInstance().setIspChroma(chroma);
                    throttleAdjust();
                }
                break;
        }
    }

    /**
     * Maps each checked button to the code its target expects. A checkedId that matches none of a
     * group's buttons sends nothing, except in the warning group, whose fallback is 0.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.settings_dvr_h264_mode_rg:
                if (R.id.h246_mode_default_rb == checkedId) {
                    // Stores the mode locally and tells ProxyService: default is 0 and sends
                    // false, smart is 1 and sends true.
                    SettingsStore.putInt(getContext(), "h264_mode", 0);
                    ProxyService.getInstance().setSmartH264(false);
                } else if (R.id.h246_mode_smart_rb == checkedId) {
                    SettingsStore.putInt(getContext(), "h264_mode", 1);
                    ProxyService.getInstance().setSmartH264(true);
                }
                break;
            case R.id.settings_dvr_g_sensor_sensitivity_rg:
                // G-sensor codes are off 0, high 1, middle 2 and low 3.
                if (R.id.g_sensor_off_rb == checkedId) {
                    ProxyService.getInstance().setGSensorSensitivity(0);
                } else if (R.id.g_sensor_high_rb == checkedId) {
                    ProxyService.getInstance().setGSensorSensitivity(1);
                } else if (R.id.g_sensor_middle_rb == checkedId) {
                    ProxyService.getInstance().setGSensorSensitivity(2);
                } else if (R.id.g_sensor_low_rb == checkedId) {
                    ProxyService.getInstance().setGSensorSensitivity(3);
                }
                break;
            case R.id.settings_dvr_voice_status_rg:
                if (R.id.voice_status_off_rb == checkedId) {
                    // These codes match the ones used at setup to check the voice buttons.
                    ProxyService.getInstance().setVoiceStatus(3);
                } else if (R.id.voice_status_low_rb == checkedId) {
                    ProxyService.getInstance().setVoiceStatus(0);
                } else if (R.id.voice_status_middle_rb == checkedId) {
                    ProxyService.getInstance().setVoiceStatus(1);
                } else if (R.id.voice_status_high_rb == checkedId) {
                    ProxyService.getInstance().setVoiceStatus(2);
                }
                break;
            case R.id.settings_dvr_voice_beep_rg:
                if (R.id.voice_beep_off_rb == checkedId) {
                    ProxyService.getInstance().setVoiceBeep(0);
                } else if (R.id.voice_beep_on_rb == checkedId) {
                    ProxyService.getInstance().setVoiceBeep(1);
                }
                break;
            case R.id.settings_dvr_time_rg:
                // Skipped while suppressListeners is true. Otherwise the checked button sends its
                // minute count of 1, 2, 3 or 5.
                if (!suppressListeners) {
                    if (R.id.time_1_min_rb == checkedId) {
                        ProxyService.getInstance().setRecordTime(1);
                    } else if (R.id.time_2_min_rb == checkedId) {
                        ProxyService.getInstance().setRecordTime(2);
                    } else if (R.id.time_3_min_rb == checkedId) {
                        ProxyService.getInstance().setRecordTime(3);
                    } else if (R.id.time_5_min_rb == checkedId) {
                        ProxyService.getInstance().setRecordTime(5);
                    }
                }
                break;
            case R.id.settings_dvr_position_rg:
                if (R.id.position_front_rb == checkedId) {
                    ProxyService.getInstance().setPosition(0);
                } else if (R.id.position_rear_rb == checkedId) {
                    ProxyService.getInstance().setPosition(1);
                }
                break;
            case R.id.settings_dvr_preview_rg:
                // Only calls MainActivity.setFullScreen when the activity is running. This class
                // never writes is_full_screen itself.
                if (R.id.preview_full_screen_rb == checkedId) {
                    MainActivity activity =
                            (MainActivity) ActivityStack.getInstance().getActivity(MainActivity.class);
                    if (activity != null && !activity.isFinishing()) {
                        activity.setFullScreen(true);
                    }
                } else if (R.id.preview_auto_adapt_rb == checkedId) {
                    MainActivity activity =
                            (MainActivity) ActivityStack.getInstance().getActivity(MainActivity.class);
                    if (activity != null && !activity.isFinishing()) {
                        activity.setFullScreen(false);
                    }
                }
                break;
            case R.id.settings_dvr_resolution_rg:
                // Reads fresh status and sends only when the chosen resolution differs from
                // resolutionVal. The new value is followed by a second RESOLUTION command carrying
                // 10. Choosing 1080 when resolutionVal is already 0 sends nothing.
                DvrStatus dvrStatus = ProxyService.getInstance().getStatus();
                if (dvrStatus != null && dvrStatus.isResolutionVal) {
                    int resolution = dvrStatus.resolutionVal;
                    if (R.id.resolution_1080_rb == checkedId) {
                        if (resolution != 0) {
                            ProxyService.getInstance().sendCommand(DvrCommand.RESOLUTION.cmd, 0, null);
                            ProxyService.getInstance().sendCommand(DvrCommand.RESOLUTION.cmd, 10, null);
                        }
                    } else if (R.id.resolution_720_rb == checkedId) {
                        if (resolution != 2) {
                            ProxyService.getInstance().sendCommand(DvrCommand.RESOLUTION.cmd, 2, null);
                            ProxyService.getInstance().sendCommand(DvrCommand.RESOLUTION.cmd, 10, null);
                        }
                    }
                }
                break;
            case R.id.settings_adas_warn_rg: {
                AdasConfig adasConfig = AdasCore.getInstance().getAdasConfig();
                if (adasConfig != null) {
                    // The fallback branch sets 0, so the high button, or any unmatched id, stores
                    // 0.
                    int f = 2;
                    if (R.id.settings_adas_warn_low_rb == checkedId) {
                        f = 2;
                    } else if (R.id.settings_adas_warn_middle_rb == checkedId) {
                        f = 1;
                    } else {
                        f = 0;
                    }
                    adasConfig.setFcwSensitivity(f);
                    AdasCore.getInstance().setAdasConfig(adasConfig);
                    SettingsStore.putInt(getContext(), "fcwSensitivity", f);
                }
                break;
            }
            case R.id.settings_adas_sound_mode_rg:
                // Stored as 1 to 4 under soundMode, matching the defaults read at setup.
                if (R.id.settings_adas_sound_mode_1_rb == checkedId) {
                    SettingsStore.putInt(getContext(), "soundMode", 1);
                } else if (R.id.settings_adas_sound_mode_2_rb == checkedId) {
                    SettingsStore.putInt(getContext(), "soundMode", 2);
                } else if (R.id.settings_adas_sound_mode_3_rb == checkedId) {
                    SettingsStore.putInt(getContext(), "soundMode", 3);
                } else if (R.id.settings_adas_sound_mode_4_rb == checkedId) {
                    SettingsStore.putInt(getContext(), "soundMode", 4);
                }
                break;
            case R.id.settings_adas_sound_mode_rg2:
                // The beep button stores 0 and the second button stores 1 under soundMode2.
                if (R.id.settings_adas_sound_mode_beep == checkedId) {
                    SettingsStore.putInt(getContext(), "soundMode2", 0);
                } else if (R.id.settings_adas_sound_mode_di == checkedId) {
                    SettingsStore.putInt(getContext(), "soundMode2", 1);
                }
                break;
        }
    }
}

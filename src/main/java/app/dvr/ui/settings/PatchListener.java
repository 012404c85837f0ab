/*
 * Routes each toggle of the dialog's autoView by view id. Four toggles each write one static
 * MainService flag, save it through SettingsStore under their own key, and pass the new value to
 * the running service only when ActivityStack holds one. The master toggle writes and sends
 * nothing itself. It only sets the checked state of two other toggles, and their callbacks do the
 * work if this listener is set on them too. Context and service are read again on every change, so
 * the listener keeps no state beyond the dialog.
 */
package app.dvr.ui.settings;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import dvrkit.core.app.util.ActivityStack;
import dvrkit.core.app.util.SettingsStore;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.service.MainService;

/**
 * The e-dog tab's toggles. Each sets the MainService flag that the tab and the e-dog panel read,
 * stores it under the key MainService loads at start, and sends AMap Auto its setting: 12006 for
 * the background e-dog, 10064 type 1 (road conditions), 2 (e-dog) or 3 (safety warnings), while
 * MainService runs. The master toggle switches the background e-dog and the e-dog together through
 * their own toggles.
 */
public class PatchListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Gives the context for SettingsStore and the autoView that the master toggle searches for its
     * two toggles.
     */
    public final DvrSettingsDialog dialog;

    public PatchListener(DvrSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Context context = dialog.getContext();
        // May be null when no service is registered; the flag and the stored value still change
        // then, and only the send is skipped.
        MainService service = ActivityStack.getInstance().service;
        switch (buttonView.getId()) {
            // setChecked calls onCheckedChanged only when the state actually changes, so a toggle
            // that is already in the new state is not stored or sent again.
            case R.id.settings_auto_tb:
                ((ToggleButton) dialog.autoView.findViewById(R.id.settings_12006_tb)).setChecked(isChecked);
                ((ToggleButton) dialog.autoView.findViewById(R.id.settings_10064_tb_2)).setChecked(isChecked);
                break;
            case R.id.settings_12006_tb:
                // The static flag changes before the store and the send, so it is updated even
                // when no service is running.
                MainService.backgroundDogEnabled = isChecked;
                SettingsStore.putBoolean(context, "EXTRA_SETTING_RESULT_BACKGROUND_DOG", isChecked);
                if (service != null) {
                    service.sendBackgroundDogSetting(isChecked);
                }
                break;
            case R.id.settings_10064_tb_1:
                MainService.roadEnabled = isChecked;
                SettingsStore.putBoolean(context, "EXTRA_SETTING_RESULT_ROAD", isChecked);
                if (service != null) {
                    // The first argument picks the setting: 1, 2 and 3 for the three 10064
                    // toggles, matching their ids.
                    service.sendDogSetting(1, isChecked);
                }
                break;
            case R.id.settings_10064_tb_2:
                MainService.dogEnabled = isChecked;
                SettingsStore.putBoolean(context, "EXTRA_SETTING_RESULT_DOG", isChecked);
                if (service != null) {
                    service.sendDogSetting(2, isChecked);
                }
                break;
            case R.id.settings_10064_tb_3:
                MainService.warnEnabled = isChecked;
                SettingsStore.putBoolean(context, "EXTRA_SETTING_RESULT_WARN", isChecked);
                if (service != null) {
                    service.sendDogSetting(3, isChecked);
                }
                break;
        }
    }
}

/*
 * Confirm handler that passes a fixed night-vision value to the shared ProxyService.
 */
package app.dvr.main.ui;

import app.dvr.ui.settings.ConfirmDialog;

import com.zallalor.dvr.service.ProxyService;

/**
 * The night-vision switch, confirmed: the device takes the new setting and restarts.
 */
public class RebootConfirmListener implements ConfirmDialog.Listener {

    /**
     * Fixed when the dialog is built; this is the value setNightVision receives on confirm.
     */
    public final boolean enabled;

    public RebootConfirmListener(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onConfirm(ConfirmDialog dialog) {
        ProxyService.getInstance().setNightVision(enabled);
    }
}

/*
 * Confirm handler for the Format question that calls formatTf on the shared ProxyService instance.
 */
package app.dvr.main.ui;

import app.dvr.ui.settings.ConfirmDialog;

import com.zallalor.dvr.service.ProxyService;

/**
 * The menu's Format question, confirmed: the device empties its TF card and reports the start and
 * the end, which MainActivity shows.
 */
public final class FormatConfirmListener implements ConfirmDialog.Listener {

    /**
     * Keeps no state, so this one shared instance serves every Format dialog.
     */
    public static final FormatConfirmListener INSTANCE = new FormatConfirmListener();

    @Override
    public void onConfirm(ConfirmDialog dialog) {
        ProxyService.getInstance().formatTf();
    }
}

/*
 * About box built on BaseDialog's question layout. The title is the app name and the text is the
 * version string formatted from the version name and code. The buttons are Close and Check
 * upgrade: both close the dialog, and only the check button then starts UpgradeService.
 */
package app.dvr.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import app.screen.FileUtils;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.service.UpgradeService;

/**
 * The app's name and version, and a button that asks UpgradeService for a foreground upgrade
 * check (KEY 2), whose steps MainActivity shows.
 */
public class AboutDialog extends BaseDialog implements View.OnClickListener {

    public Button checkBtn;
    public Button closeBtn;

    public AboutDialog(Context context, float w, float h) {
        super(context, R.style.dialog_transparent_light, w, h);
    }

    @Override
    public void initSettingsViews() {
        Context context = getContext();
        // Built from initSettingsViews, that is on the first show, with the dialog acting as click
        // listener for both buttons.
        Button[] buttons = setQuestionContent(context.getString(R.string.app_name),
                context.getString(R.string.version_info, FileUtils.getAppVersionName(context),
                        FileUtils.getAppVersionCode(context)),
                this, R.string.close, R.string.check_upgrade);
        // Buttons come back in label order, so index 0 is close and index 1 is the check button.
        closeBtn = buttons[0];
        checkBtn = buttons[1];
    }

    @Override
    public void onClick(View v) {
        // Dismissing first closes the dialog whichever button was pressed; only after that is the
        // button compared.
        dismiss();
        if (v == checkBtn) {
            Intent intent = new Intent(getContext(), UpgradeService.class);
            intent.putExtra("KEY", 2);
            getContext().startService(intent);
        }
    }
}

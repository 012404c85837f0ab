/*
 * Shows a yes/no dialog for one VersionInfo, with its formatted size and its docs lines as the
 * message. Confirming stores that info in UpgradeService's static pendingVersion and starts
 * UpgradeService with a KEY extra chosen by whether patch is null. initSettingsViews must have run
 * before a click, because it assigns the two buttons that onClick compares against.
 */
package app.dvr.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import app.screen.FileUtils;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.service.UpgradeService;

/**
 * Offers a newer version. UpgradeService gave its pending version to MainActivity and cleared it,
 * so confirming sets it again and starts the download: KEY 4 when the server has a patch for this
 * source (UpgradeService falls back to the whole APK without the patch library), else KEY 3.
 */
public class UpgradeDialog extends BaseDialog implements View.OnClickListener {

    public UpgradeService.VersionInfo versionInfo;
    public Button upgradeBtn;
    public Button cancelBtn;

    public UpgradeDialog(Context context, float w, float h, UpgradeService.VersionInfo versionInfo) {
        super(context, R.style.dialog_transparent_light, w, h);
        this.versionInfo = versionInfo;
    }

    @Override
    public void initSettingsViews() {
        Context context = getContext();
        // The size text is the upgrade_size string filled with the formatted byte count; each docs
        // entry then adds one line below it.
        String info = context.getString(R.string.upgrade_size, FileUtils.formatSize(versionInfo.size));
        if (versionInfo.docs != null) {
            info += "\n" + TextUtils.join("\n", versionInfo.docs);
        }
        // The buttons are taken by index, the first as cancel and the second as upgrade, in the
        // order of the two labels passed.
        Button[] buttons = setQuestionContent(
                context.getString(R.string.upgrade_title, versionInfo.versionName), info, this,
                R.string.adjust_cancel, R.string.upgrade_now);
        cancelBtn = buttons[0];
        upgradeBtn = buttons[1];
    }

    @Override
    public void onClick(View v) {
        // The dialog closes on either button; only the upgrade button goes on to start the
        // service.
        dismiss();
        if (v == upgradeBtn) {
            UpgradeService.pendingVersion = versionInfo;
            Intent intent = new Intent(getContext(), UpgradeService.class);
            // Example: a VersionInfo with a non-null patch sends KEY 4, and one whose patch is
            // null sends KEY 3.
            intent.putExtra("KEY", versionInfo.patch != null ? 4 : 3);
            getContext().startService(intent);
        }
    }
}

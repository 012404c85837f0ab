package app.dvr.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.screen.FileUtils;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.service.UpgradeService;

/**
 * The app's name and version, and a button that asks UpgradeService for a foreground upgrade
 * check (KEY 2), whose steps MainActivity shows.
 */
public class AboutDialog extends BaseDialog implements View.OnClickListener {

    public TextView versionTv;
    public Button checkBtn;
    public Button closeBtn;

    public AboutDialog(Context context, float w, float h) {
        super(context, R.style.dialog_transparent_light, w, h);
    }

    @Override
    public void initSettingsViews() {
        Context context = getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView nameTv = new TextView(context);
        nameTv.setTextSize(20);
        nameTv.setText(R.string.app_name);
        layout.addView(nameTv);
        versionTv = new TextView(context);
        versionTv.setPadding(0, padding, 0, padding);
        versionTv.setText(context.getString(R.string.version_info,
                FileUtils.getAppVersionName(context), FileUtils.getAppVersionCode(context)));
        layout.addView(versionTv);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        closeBtn = new Button(context);
        closeBtn.setText(R.string.close);
        closeBtn.setOnClickListener(this);
        buttons.addView(closeBtn);
        checkBtn = new Button(context);
        checkBtn.setText(R.string.check_upgrade);
        checkBtn.setOnClickListener(this);
        buttons.addView(checkBtn);
        layout.addView(buttons);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v == checkBtn) {
            Intent intent = new Intent(getContext(), UpgradeService.class);
            intent.putExtra("KEY", 2);
            getContext().startService(intent);
        }
    }
}

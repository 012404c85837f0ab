/*
 * Builds the whole view in the constructor, so titleText, progressBar and progressText exist as
 * soon as the dialog is created. The owner can set the bar's max, its progress and the text before
 * or after show. Touches outside the dialog do not close it.
 */
package app.dvr.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallalor.ardvr.R;

/**
 * A download's progress: its file name, a bar and "( current / total )" in progressText, which the
 * owner of the dialog updates.
 */
public class ProgressDialog extends Dialog {

	public TextView titleText;
	public ProgressBar progressBar;
	public TextView progressText;

	public ProgressDialog(Context context, String title) {
		super(context, R.style.dialog_transparent_light);
		// 16 dp in pixels; at density 2 the padding is 32 px.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		titleText = new TextView(context);
		titleText.setText(title);
		layout.addView(titleText);
		// The horizontal style gives a determinate bar instead of a spinner.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// Max starts at 0, so the bar shows no progress until the owner sets the total.
		progressBar.setMax(0);
		// Half the screen width, e.g. 540 px on a 1080 px wide display.
		layout.addView(progressBar, new LinearLayout.LayoutParams(
				context.getResources().getDisplayMetrics().widthPixels / 2,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		progressText = new TextView(context);
		progressText.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(progressText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
		setCanceledOnTouchOutside(false);
	}
}

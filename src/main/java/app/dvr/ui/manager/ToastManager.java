/*
 * Singleton behind the app's toasts and per-screen dialogs. A single Toast field makes each new
 * toast cancel the previous one. Wait dialogs are WifiDialogs kept in a private map by Context:
 * showLoading closes the current one before storing the next, setMessage updates it, and dismiss
 * removes and closes it. Screens put their progress dialogs into the public static map themselves,
 * and dismissDialog only removes and closes them. None of the maps is locked, and dialogs are
 * shown on the UI thread.
 */
package app.dvr.ui.manager;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import app.dvr.ui.settings.BaseDialog;
import app.dvr.ui.settings.WifiDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's toasts (one at a time: a new one replaces the last) and its dialogs per screen: the
 * wait dialog that showLoading opens and dismiss closes, and the screens' own progress dialogs
 * kept in {@link #dialogs} until dismissDialog.
 */
public final class ToastManager {
	private static ToastManager instance;

	/**
	 * A screen's progress dialog (e.g. a download's), by screen.
	 */
	public static final Map<Context, Dialog> dialogs = new HashMap<Context, Dialog>();

	/**
	 * At most one wait dialog per screen; showLoading replaces it and dismiss clears it.
	 */
	private final Map<Context, WifiDialog> loadings = new HashMap<Context, WifiDialog>();
	private Toast toast;

	private ToastManager() {
	}

	public static synchronized ToastManager getInstance() {
		if (instance == null) {
			instance = new ToastManager();
		}
		return instance;
	}

	// ===== toast ======================================================
	public void showToast(Context context, int resId, int duration) {
		showText(context, context.getText(resId), duration);
	}

	/**
	 * duration in milliseconds: up to 2 s is a short toast, longer a long one.
	 */
	public void showText(Context context, CharSequence text, int duration) {
		// Cancelling the previous toast first means a burst of messages shows only the latest.
		if (toast != null) {
			toast.cancel();
		}
		// The application context lets the toast outlive the screen that showed it. A duration of
		// 2000 gives LENGTH_SHORT and 2001 gives LENGTH_LONG; the number is otherwise unused.
		toast = Toast.makeText(context.getApplicationContext(), text,
				duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}

	// ===== wait dialog ================================================
	/**
	 * Shows the screen's wait dialog with this message (null for none), replacing the one it had.
	 */
	public BaseDialog showLoading(Context context, CharSequence message) {
		// Closes and forgets any wait dialog this screen already has, so the map never points at a
		// dialog that is no longer shown.
		dismiss(context);
		WifiDialog dialog = new WifiDialog(context, message);
		loadings.put(context, dialog);
		dialog.show();
		return dialog;
	}

	public BaseDialog showLoading(Context context, int resId) {
		// resId 0 stands for no message, since getText(0) would find no resource.
		return showLoading(context, resId == 0 ? null : context.getText(resId));
	}

	public void setMessage(Context context, CharSequence message) {
		// Does nothing when the screen has no wait dialog open.
		WifiDialog dialog = loadings.get(context);
		if (dialog != null) {
			dialog.setMessage(message);
		}
	}

	/**
	 * Closes the screen's wait dialog.
	 */
	public void dismiss(Context context) {
		WifiDialog dialog = loadings.remove(context);
		// The entry is removed either way; isShowing keeps a dialog the user already closed from
		// being dismissed again.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	// ===== progress dialogs ===========================================
	/**
	 * Closes and forgets the screen's progress dialog.
	 */
	public void dismissDialog(Context context) {
		Dialog dialog = dialogs.remove(context);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}

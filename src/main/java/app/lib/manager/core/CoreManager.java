/*
 * An eagerly created singleton. context stays null until init is called, and init keeps the
 * application context rather than the one passed in.
 */
package app.lib.manager.core;

import android.content.Context;

/**
 * Keeps the application context for the process.
 */
public final class CoreManager {
	// ===== field ======================================================
	private static final CoreManager instance = new CoreManager();

	public Context context;

	// ===== api ========================================================
	public static CoreManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}
}

/*
 * Runs the application's handleCrash first. When the application kept a defaultExceptionHandler,
 * that handler then gets the same thread and throwable, so its usual handling still follows. With
 * no previous handler, the report is the only step.
 */
package app.lib.common;

import com.zallalor.cardvr.MainApplication;

/**
 * Uncaught exceptions go to the application's report, then to the handler it replaced.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	// ===== field ======================================================
	public final MainApplication application;

	// ===== life cycle =================================================
	public CrashHandler(MainApplication application) {
		this.application = application;
	}

	// ===== api ========================================================
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		this.application.handleCrash(throwable);

		if (this.application.defaultExceptionHandler != null) {
			this.application.defaultExceptionHandler.uncaughtException(thread, throwable);
		}
	}
}

package app.lib.system;

import android.app.Application;

/**
 * Holds the application for code that has no context at hand.
 */
public final class AppHolder {
    private static Application application;

    private AppHolder() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}

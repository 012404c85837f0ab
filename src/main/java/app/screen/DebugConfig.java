/*
 * init reads FLAG_DEBUGGABLE from the application info; until it runs, debug stays false.
 */
package app.screen;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Debug flag of the app: on for a debuggable build.
 */
public final class DebugConfig {
    public static boolean debug;

    public static void init(Context context) {
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

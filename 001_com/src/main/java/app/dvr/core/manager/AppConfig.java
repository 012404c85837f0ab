package app.dvr.core.manager;

import android.content.Context;
import android.os.Bundle;

/**
 * The app's own settings and commands.
 */
public final class AppConfig {
    private AppConfig() {
    }

    /**
     * Answers a named command that a client sends through IDvrService.execute and that belongs to
     * the app rather than to the service. The app has none yet, so every name goes on to the
     * service's own commands (null).
     */
    public static Bundle handleCommand(Context context, String cmd, int pid) {
        return null;
    }
}

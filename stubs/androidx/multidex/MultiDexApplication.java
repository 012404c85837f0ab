package androidx.multidex;

import android.app.Application;

/**
 * Stand-in for Google's androidx.multidex library (not served by Maven Central): on the JVM every
 * class is on one class path, so there is nothing to install and this is a plain Application.
 */
public class MultiDexApplication extends Application {
}

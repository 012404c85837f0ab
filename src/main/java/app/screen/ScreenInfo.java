/*
 * Created lazily on the first getInstance, which needs AppHolder.init to have run; the sizes are
 * read once and never updated afterwards.
 */
package app.screen;

import android.util.DisplayMetrics;

import app.lib.system.AppHolder;

/**
 * Screen size of the head unit and the sizes of the controls and the menu derived from it.
 */
public final class ScreenInfo {
    private static ScreenInfo instance;

    public int screenWidth;
    public int screenHeight;
    public int ctrlSize;
    public int ctrlMargin;
    public int menuWidth;
    public int menuHeight;

    private ScreenInfo() {
        DisplayMetrics metrics = AppHolder.getApplication().getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        // Six controls fit across the shorter side; the menu takes a quarter of the width.
        this.ctrlSize = Math.min(this.screenWidth, this.screenHeight) / 6;
        // Example on 1920x720: ctrlSize 120, margin 20, and a menu 480 wide by 480 high.
        this.ctrlMargin = this.ctrlSize / 6;
        this.menuWidth = this.screenWidth / 4;
        // Multiplying before dividing keeps integer precision: 720 * 2 / 3 is 480.
        this.menuHeight = this.screenHeight * 2 / 3;
    }

    public static synchronized ScreenInfo getInstance() {
        if (instance == null) {
            instance = new ScreenInfo();
        }
        return instance;
    }
}

/*
 * Holds the activity for BaseDraw's adjust callback and adds no methods of its own.
 */
package app.dvr.main.ui;

import com.zallalor.cardvr.ui.MainActivity;
import com.zallalor.coreadas.draw.BaseDraw;

/**
 * Ties MainActivity's DrawRectangle to the screen that adjusts it.
 */
public class AdjustCallback implements BaseDraw.AdjustCallback {

    public final MainActivity activity;

    public AdjustCallback(MainActivity activity) {
        this.activity = activity;
    }
}

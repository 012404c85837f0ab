/*
 * Handles OK in calibration: turns the guide's view position back into frame pixels, stores and
 * applies it, then leaves adjust mode through endAdjust, which Cancel uses too.
 */
package com.zallalor.cardvr.ui.view;

import android.view.View;

import dvrkit.core.app.util.SettingsStore;

import com.ellaza.hamster.AdasCore;
import com.ellaza.hamster.bean.AdasConfig;

/**
 * OK of the calibration: the guide's position, in 1280x720 frame pixels, is saved as adasX/adasY
 * (MainService puts them on the config when ADAS starts) and set on the live config.
 */
public class OkClickListener implements View.OnClickListener {

    public final DrawRectangle drawRectangle;

    public OkClickListener(DrawRectangle drawRectangle) {
        this.drawRectangle = drawRectangle;
    }

    @Override
    public void onClick(View v) {
        DrawRectangle dr = drawRectangle;
        // A zero scale would divide by zero, so nothing is saved then, but adjust mode still ends.
        if (dr.scaleX > 0 && dr.scaleY > 0) {
            // For example, guideX 320 with scaleX 0.5 rounds to 640.
            int x = Math.round(DrawRectangle.guideX / dr.scaleX);
            int y = Math.round(DrawRectangle.guideY / dr.scaleY);
            SettingsStore.putInt(dr.getContext(), "adasX", x);
            SettingsStore.putInt(dr.getContext(), "adasY", y);
            AdasConfig config = AdasCore.getInstance().getAdasConfig();
            if (config != null) {
                config.setX(x);
                config.setY(y);
                AdasCore.getInstance().setAdasConfig(config);
            }
        }
        endAdjust(dr);
    }

    /**
     * Leaves adjust mode: no touch, no buttons, and the overlay is drawn again from the guide.
     */
    public static void endAdjust(DrawRectangle dr) {
        dr.touchEnabled = false;
        dr.okButton.setVisibility(View.GONE);
        dr.cancelButton.setVisibility(View.GONE);
        // The matrix is cleared under dr.lock, and notifyAll wakes any thread waiting on that
        // lock.
        synchronized (dr.lock) {
            dr.leftMatrix = null;
            dr.lock.notifyAll();
        }
    }
}

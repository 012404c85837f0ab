/*
 * Handles Cancel in calibration: puts the guide back where the config's point lies on screen and
 * leaves adjust mode.
 */
package com.zallalor.cardvr.ui.view;

import android.view.View;

import com.ellaza.hamster.AdasCore;
import com.ellaza.hamster.bean.AdasConfig;

/**
 * Cancel of the calibration: adasX/adasY stay as they are and the guide goes back to the config's
 * position.
 */
public class CancelClickListener implements View.OnClickListener {

    public final DrawRectangle drawRectangle;

    public CancelClickListener(DrawRectangle drawRectangle) {
        this.drawRectangle = drawRectangle;
    }

    @Override
    public void onClick(View v) {
        DrawRectangle dr = drawRectangle;
        AdasConfig config = AdasCore.getInstance().getAdasConfig();
        // Without a config, the guide stays where it was dragged.
        if (config != null) {
            // Frame pixels times the view scale; for example, x 640 with scaleX 0.5 puts the guide
            // at 320.
            DrawRectangle.guideX = config.getX() * dr.scaleX;
            DrawRectangle.guideY = config.getY() * dr.scaleY;
        }
        OkClickListener.endAdjust(dr);
    }
}

/*
 * Starts and stops DrawRectangle's rendering with the surface of its SurfaceView, loading the
 * bitmaps before the first frame and recycling them after the last.
 */
package com.zallalor.cardvr.ui.view;

import android.view.SurfaceHolder;

/**
 * DrawRectangle's SurfaceView: rendering runs while its surface exists; its size comes with
 * surfaceChanged, which follows surfaceCreated.
 */
public class SurfaceCallback implements SurfaceHolder.Callback {

    public final DrawRectangle drawRectangle;

    public SurfaceCallback(DrawRectangle drawRectangle) {
        this.drawRectangle = drawRectangle;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        DrawRectangle.loadResources(drawRectangle);
        DrawRectangle.startRendering(drawRectangle);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        DrawRectangle.updateSize(drawRectangle, width, height);
        // Cleared after the new size is set, so leftMatrix isn't kept from the old size.
        drawRectangle.leftMatrix = null;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Rendering stops before the recycle, so no drawing uses a recycled bitmap.
        drawRectangle.stopRendering();
        DrawRectangle.recycleBitmaps(drawRectangle);
    }
}

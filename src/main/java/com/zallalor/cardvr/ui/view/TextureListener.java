/*
 * Ties DrawRectangle's rendering to its TextureView's surface, as SurfaceCallback does for a
 * SurfaceView.
 */
package com.zallalor.cardvr.ui.view;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * DrawRectangle's TextureView: rendering runs while its surface exists.
 */
public class TextureListener implements TextureView.SurfaceTextureListener {

    public final DrawRectangle drawRectangle;

    public TextureListener(DrawRectangle drawRectangle) {
        this.drawRectangle = drawRectangle;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        DrawRectangle.loadResources(drawRectangle);
        // Here the size arrives with availability, so it is set before rendering starts.
        DrawRectangle.updateSize(drawRectangle, width, height);
        DrawRectangle.startRendering(drawRectangle);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        DrawRectangle.updateSize(drawRectangle, width, height);
        // Same reset as on a SurfaceView: leftMatrix is dropped once the size changes.
        drawRectangle.leftMatrix = null;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        drawRectangle.stopRendering();
        DrawRectangle.recycleBitmaps(drawRectangle);
        // Returning true lets the TextureView release the SurfaceTexture itself once this returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

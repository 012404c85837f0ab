package b.b.b.f.z;

import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.zallalor.cardvr.ui.view.DrawRectangle;

/**
 * DrawRectangle's SurfaceView: rendering runs while its surface exists.
 */
public class SurfaceCallback implements SurfaceHolder.Callback {

    public final DrawRectangle drawRectangle;

    public SurfaceCallback(DrawRectangle drawRectangle) {
        this.drawRectangle = drawRectangle;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Rect frame = holder.getSurfaceFrame();
        DrawRectangle.loadResources(drawRectangle);
        DrawRectangle.updateSize(drawRectangle, frame.width(), frame.height());
        DrawRectangle.startRendering(drawRectangle);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        DrawRectangle.updateSize(drawRectangle, width, height);
        drawRectangle.leftMatrix = null;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        drawRectangle.stopRendering();
        DrawRectangle.recycleBitmaps(drawRectangle);
    }
}

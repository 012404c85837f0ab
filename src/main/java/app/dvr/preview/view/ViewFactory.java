/*
 * Creates TextureView previews and ties each one's Surface to the device. The Surface is passed to
 * ProxyService.addSurface when the texture becomes available and to removeSurface when it goes.
 * Previews are kept in a static map by Context, with at most one per parent, and create returns
 * the existing one for a parent it already has. releasePreview undoes a whole Context: it
 * detaches, removes the view from its parent, then notifies the listener. The map has no locking,
 * and TextureView delivers its callbacks on the UI thread.
 */
package app.dvr.preview.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import dvrkit.core.app.event.LinkEvent;
import dvrkit.core.app.util.ActivityStack;

import com.zallalor.dvr.service.ProxyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's live picture: a TextureView whose Surface is attached to the device through
 * ProxyService (IDvrService.attachSurface) while it exists. One preview per context and parent: a
 * second create returns the one there is. releasePreview detaches and removes a context's previews.
 */
public final class ViewFactory {
    /**
     * Told when the preview's Surface is attached to the device, and when it is let go.
     */
    public interface PreviewListener {
        void onPreviewReady(View view);

        void onPreviewReleased(View view);
    }

    /**
     * Keyed by the Context given to create. An entry lives until releasePreview for that Context,
     * so every Context that creates previews has to release them.
     */
    private static final Map<Context, List<Preview>> previews = new HashMap<>();

    private ViewFactory() {
    }

    public static TextureView createPreview(Context context, ViewGroup parent,
                                            ViewGroup.LayoutParams params, PreviewListener listener) {
        return create(context, parent, params, listener, false);
    }

    /**
     * The preview, plus a report of its frame rate each second (MainEventListener.onFrameRate).
     */
    public static TextureView createDebugPreview(Context context, ViewGroup parent,
                                                 ViewGroup.LayoutParams params, PreviewListener listener) {
        return create(context, parent, params, listener, true);
    }

    public static void releasePreview(Context context) {
        // The list is removed before the loop. A create that runs during the loop, for example
        // from a listener, starts a fresh list instead of changing the one being iterated.
        List<Preview> list = previews.remove(context);
        if (list != null) {
            for (Preview preview : list) {
                // Detach comes before removing the view. Removing can destroy the SurfaceTexture,
                // and its callback then finds surface already null and does nothing more.
                preview.detach();
                ViewGroup parent = (ViewGroup) preview.view.getParent();
                if (parent != null) {
                    parent.removeView(preview.view);
                }
                if (preview.listener != null) {
                    preview.listener.onPreviewReleased(preview.view);
                }
            }
        }
    }

    private static TextureView create(Context context, ViewGroup parent, ViewGroup.LayoutParams params,
                                      PreviewListener listener, boolean debug) {
        List<Preview> list = previews.get(context);
        if (list == null) {
            list = new ArrayList<>();
            previews.put(context, list);
        }
        // Matching goes by the view's current parent. A view removed from its parent elsewhere has
        // parent null, so it is reused only for a null parent. A reused preview keeps the listener
        // and debug flag it was first created with, and the ones passed now are ignored.
        for (Preview preview : list) {
            if (preview.view.getParent() == parent) {
                return preview.view;
            }
        }
        Preview preview = new Preview(new TextureView(context), listener, debug);
        list.add(preview);
        // With a null parent the caller places the view itself, and params go unused.
        if (parent != null) {
            parent.addView(preview.view, params);
        }
        return preview.view;
    }

    static final class Preview implements TextureView.SurfaceTextureListener {
        final TextureView view;
        final PreviewListener listener;
        final boolean debug;
        /**
         * surface is non-null only between onSurfaceTextureAvailable and detach; frames and since
         * count the debug frames of the current one-second window.
         */
        Surface surface;
        int frames;
        long since;

        Preview(TextureView view, PreviewListener listener, boolean debug) {
            this.view = view;
            this.listener = listener;
            this.debug = debug;
            view.setSurfaceTextureListener(this);
        }

        /**
         * The null check makes this idempotent. releasePreview and onSurfaceTextureDestroyed can
         * both call it, and only the first call removes the Surface from the service before
         * releasing it.
         */
        void detach() {
            if (surface != null) {
                ProxyService.getInstance().removeSurface(surface);
                surface.release();
                surface = null;
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // A new Surface is made each time the texture becomes available, and since restarts so
            // the first frame-rate window begins with the preview.
            surface = new Surface(texture);
            ProxyService.getInstance().addSurface(surface);
            since = System.currentTimeMillis();
            if (listener != null) {
                listener.onPreviewReady(view);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            detach();
            // Returning true lets TextureView release the SurfaceTexture now; the Surface built on
            // it has just been removed and released.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            if (!debug) {
                return;
            }
            frames++;
            long now = System.currentTimeMillis();
            // The rate is frames scaled to one second: 45 frames over 1500 ms give 45*1000/1500 =
            // 30. The product is computed in long. A window closes only when a frame arrives, so a
            // stalled picture reports nothing.
            if (now - since >= 1000L) {
                ActivityStack.getInstance().dispatch(new LinkEvent(LinkEvent.FRAME_RATE,
                        ProxyService.getDevice(), 0, (int) (frames * 1000L / (now - since)), null));
                frames = 0;
                since = now;
            }
        }
    }
}

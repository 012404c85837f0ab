/*
 * One callback for both windows; the implementer gets the content view, not the window itself.
 */
package app.service;

import android.view.View;

/**
 * Told when the floating window is clicked (the status window) or double-clicked (the preview
 * window); the view is the window's content.
 */
public interface WindowClickHandler {

    void onWindowClick(View contentView);
}

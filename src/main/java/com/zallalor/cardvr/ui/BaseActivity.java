/*
 * Base for the app's screens. onCreate marks the screen alive, then builds its views and checks
 * the device; onDestroy marks it dead, drops every pending task and cleans up. Delayed work runs
 * through one main-thread Handler, which ties tasks to the screen's lifetime. The remaining
 * methods are empty hooks that subclasses override.
 */
package com.zallalor.cardvr.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import dvr.core.device.DvrDevice;

import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;

import java.util.List;

/**
 * The app's screens: onCreate builds the views (initViews) and checks the device (checkDevice),
 * onDestroy cleans up (onCleanup). Delayed work runs through postTask/removeTask on the main
 * thread. ActivityStack.dispatch calls the event hooks below; each screen overrides those it needs.
 */
public abstract class BaseActivity extends Activity {
    /**
     * True from onCreate to onDestroy.
     */
    public volatile boolean isAlive;

    /**
     * Bound to the main looper, so posted tasks may touch views.
     */
    public final Handler taskHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAlive = true;
        initViews();
        // Runs after initViews, so checkDevice can use the views already built.
        checkDevice();
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so code checking isAlive stops treating the screen as live while it tears
        // down.
        isAlive = false;
        // A null token removes every pending callback and message, so a re-enable from
        // disableTemporarily or any other postTask can't run after the screen is gone.
        taskHandler.removeCallbacksAndMessages(null);
        onCleanup();
        super.onDestroy();
    }

    public abstract void initViews();

    /**
     * Looks at the device once the views are built.
     */
    public void checkDevice() {
    }

    /**
     * The screen goes away for good.
     */
    public void onCleanup() {
    }

    /**
     * The app has stayed in the background too long.
     */
    public void onLeave() {
    }

    public void postTask(Runnable task, long delay) {
        taskHandler.postDelayed(task, delay);
    }

    public void removeTask(Runnable task) {
        // Removes only pending posts of this exact Runnable object; a fresh lambda won't match one
        // posted before.
        taskHandler.removeCallbacks(task);
    }

    /**
     * Takes no taps for a while, so a double tap runs a control once.
     */
    public void disableTemporarily(final View view, long delay) {
        // For example, with delay 500 the view stays disabled for 500 ms; if the screen is
        // destroyed first, it stays disabled.
        view.setEnabled(false);
        postTask(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, delay);
    }

    public void setControlEnabled(View view, boolean enabled) {
        // A null view is skipped.
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    public void onDvrStatus(DvrDevice device, DvrStatus status) {
    }

    public void onDisconnected(DvrDevice device) {
    }

    public void onChannelChanged(DvrDevice device, int position) {
    }

    public void onStartLoading(DvrDevice device) {
    }

    public void onPlaybackList(DvrDevice device, int position, List<MediaItem> mediaItems) {
    }

    public void onPlaybackPrepared(DvrDevice device, int position) {
    }

    public void onPlaybackError(DvrDevice device, int error) {
    }

    public void onDownloadStart(DvrDevice device, String path) {
    }

    public void onDownloadProgress(DvrDevice device, int current, int total) {
    }

    public void onDownloadComplete(DvrDevice device, String path) {
    }

    public void onDownloadFailed(DvrDevice device, String path) {
    }

    public void onPlayStarted(DvrDevice device) {
    }

    public void onPlayPaused(DvrDevice device) {
    }

    public void onPlayStopped(DvrDevice device) {
    }

    public void onPlayProgress(DvrDevice device, int second, int total) {
    }

    /**
     * A command on a file (lock, unlock, delete) was done.
     */
    public void onNotify(DvrDevice device) {
    }

    /**
     * The DVR service went away.
     */
    public void onServiceStop(String reason) {
    }
}

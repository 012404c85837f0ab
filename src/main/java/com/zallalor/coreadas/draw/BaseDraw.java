/*
 * Base for FrameLayout views that draw a ProcessResult. Subclasses implement setDrawResult, and an
 * optional AdjustCallback can be stored for them.
 */
package com.zallalor.coreadas.draw;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zallalor.coreadas.ProcessResult;

public abstract class BaseDraw extends FrameLayout {

    public AdjustCallback adjustCallback;

    /**
     * Declares no methods, so it serves only as the type of the stored callback.
     */
    public interface AdjustCallback {

    }

    public BaseDraw(Context context) {
        super(context);
    }

    public void setAdjustCallback(AdjustCallback adjustCallback) {
        this.adjustCallback = adjustCallback;
    }

    public BaseDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setDrawResult(ProcessResult result);
}

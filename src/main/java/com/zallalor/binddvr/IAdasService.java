package com.zallalor.binddvr;

import android.os.IInterface;

/**
 * The binder interface of the ":adas" process; its name is the action that process starts.
 */
public interface IAdasService extends IInterface {
}

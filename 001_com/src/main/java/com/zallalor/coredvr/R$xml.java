package com.zallalor.coredvr;

public final class R$xml {
    /**
     * Generated resource id. The private constructor keeps the class from being instantiated.
     */
    public static final int device_filter = 2131820544;

    private R$xml() {
    }
}

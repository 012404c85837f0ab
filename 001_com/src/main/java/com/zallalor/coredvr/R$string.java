package com.zallalor.coredvr;

public final class R$string {
    /**
     * Generated resource id. The private constructor keeps the class from being instantiated.
     */
    public static final int app_name = 2131623972;

    private R$string() {
    }
}

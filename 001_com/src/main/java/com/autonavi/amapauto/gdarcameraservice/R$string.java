package com.autonavi.amapauto.gdarcameraservice;

public final class R$string {
    public static final int app_name = 0x7f0e0024;

    private R$string() {
    }
}

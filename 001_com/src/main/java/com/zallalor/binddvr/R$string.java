package com.zallalor.binddvr;

/**
 * Resource ID constants. Each value must match the compiled resource table.
 */
public final class R$string {
	// ===== field ======================================================
	public static final int app_name = 0x7f0e0024;
	
	// ===== life cycle =================================================
	private R$string() {
	}
}

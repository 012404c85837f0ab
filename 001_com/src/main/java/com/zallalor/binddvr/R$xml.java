package com.zallalor.binddvr;

/**
 * Resource ID constant. It must match the compiled resource table.
 */
public final class R$xml {
	// ===== field ======================================================
	public static final int device_filter = 0x7f110000;
	
	// ===== life cycle =================================================
	private R$xml() {
	}
}

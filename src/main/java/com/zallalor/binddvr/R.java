package com.zallalor.binddvr;

public final class R {
	/**
	 * Resource ID constants. Each value must match the compiled resource table.
	 */
	public static final class string {
		// ===== field ======================================================
		public static final int app_name = 0x7f0e0024;
		
		// ===== life cycle =================================================
		private string() {
		}
	}

	/**
	 * Resource ID constant. It must match the compiled resource table.
	 */
	public static final class xml {
		// ===== field ======================================================
		public static final int device_filter = 0x7f110000;
		
		// ===== life cycle =================================================
		private xml() {
		}
	}
}

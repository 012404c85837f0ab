/*
 * Mutable holder for a marparSign and a verifyId string, each with a boolean.
 */
package com.ellaza.android.guid;

public final class GuidStatus {

	public String marparSign;
	
	public String verifyId;
	
	public boolean isMarparSign;
	
	public boolean isVerifyId;
	
}

package com.ellaza.android.guid;

public final class GuidInfo {
	public String guid;
	public String marparSign;
	public String callerId;
	public String verifyId;
	
	public GuidInfo() {
		
	}
	
	public GuidInfo(String guid, String marparSign, String callerId) {
		this.guid = guid;
		this.marparSign = marparSign;
		this.callerId = callerId;
	}
	
}

package com.ellaza.android.guid;

public final class GuidStatus {

	public String guid;
	
	public String sign;
	
	public boolean fromCache;
	
	public boolean verified;
	
}

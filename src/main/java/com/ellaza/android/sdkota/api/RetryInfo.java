/*
 * Mutable retry counter that starts at 0 and is set from outside; toString shows the count.
 */
package com.ellaza.android.sdkota.api;

/**
 * How often a query has been retried.
 */
public class RetryInfo {

	private int retryNum;

	public int getRetryNum() {
		return retryNum;
	}

	public void setRetryNum(int retryNum) {
		this.retryNum = retryNum;
	}

	@Override
	public String toString() {
		return "RetryInfo{retryNum=" + retryNum + '}';
	}
}

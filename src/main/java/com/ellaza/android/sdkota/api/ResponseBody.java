/*
 * Holds the four top-level fields of a patch-query reply: numeric status, msg text, data kept as
 * raw JSON text for a second parse, and timestamp. Unset fields stay 0 or null; timestamp has no
 * getter and shows only in toString.
 */
package com.ellaza.android.sdkota.api;

public class ResponseBody {
	/**
	 * 返回码
	 */
	private int status;
	/**
	 * 描述
	 */
	private String msg;

	/**
	 * 返回具体信息json
	 */
	private String data;
	/**
	 * 时间戳
	 */
	private long timestamp;

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final String getMsg() {
		return msg;
	}

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	public final String getData() {
		return data;
	}

	public final void setData(String data) {
		this.data = data;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "ResponseBody{" + "status=" + status + ", msg='" + msg + '\'' + ", " +
				"data=" + data +", timestamp=" + timestamp + '}';
	}
}

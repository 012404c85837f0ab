package com.ellaza.android.sdkota.api;

/**
 * Patch details taken from the data field of a status-200 reply. Numbers are -1 when the reply
 * omits them. size, vehicleType, summary and description have no getters and show up only in
 * toString.
 */
public class QueryResponse {
	/***
	 * 检测结果
	 */
	private int    checkResult;
	/**
	 * 补丁包大小
	 */
	private int    size;
	/**
	 * 补丁包下载地址
	 */
	private String url;
	/**
	 * 车辆类型
	 */
	private String vehicleType;
	private String model;
	/***
	 * 补丁包版本
	 */
	private int    version;
	/**
	 * 补丁包md5
	 */
	private String md5;
	/**
	 * 补丁包摘要
	 */
	private String summary;
	/**
	 * 补丁包描述
	 */
	private String description;

	public final int getCheckResult() {
		return checkResult;
	}

	public final void setCheckResult(int checkResult) {
		this.checkResult = checkResult;
	}

	public final void setSize(int size) {
		this.size = size;
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	public final String getModel() {
		return model;
	}

	public final void setModel(String model) {
		this.model = model;
	}

	public final int getVersion() {
		return version;
	}

	public final void setVersion(int version) {
		this.version = version;
	}

	public final String getMd5() {
		return md5;
	}

	public final void setMd5(String md5) {
		this.md5 = md5;
	}

	public final void setSummary(String summary) {
		this.summary = summary;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// The output uses the JSON key names check_result and vehicle_type, not the field names.
		return "QueryResponse{" + "check_result=" + checkResult + ", size=" + size + ", url='" + url + '\'' + ", " +
				"vehicle_type='" + vehicleType + '\'' + ", model='" + model + '\''
				+ ", version=" + version + ", md5='" + md5 + '\'' + ", summary='" + summary + '\''
				+ ", description='" +
				description + '\'' + '}';
	}
}

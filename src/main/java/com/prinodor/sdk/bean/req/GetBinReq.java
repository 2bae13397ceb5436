/*
 * Holds the device and app values for one SDK report. It has only setters; JsonUtils reads the
 * private fields by reflection, so a field's name is its JSON key, and renaming a field changes
 * the report.
 */
package com.prinodor.sdk.bean.req;

/**
 * The device information the SDK reports. JsonUtils turns its fields into JSON.
 */
public class GetBinReq {
	/**
	 * Strings left unset stay null and are left out of the JSON, while the int fields always
	 * appear, as 0 when unset.
	 */
	private String uuid;
	private String imsi;
	private String imei;
	private String mac;
	private String idfa;
	private String androidId;
	private String vendor;
	private String model;
	private String osVersion;
	private int osType;
	private int appId;
	private String appVersion;
	private String sdkVersion;
	private String ip;
	private int connectionType;
	private int operatorType;
	/**
	 * Coordinates are kept as text; when filled from PhoneUtil.getLongitude and getLatitude they
	 * are empty strings, not null, without a location, so these keys then appear with empty
	 * values.
	 */
	private String longitude;
	private String latitude;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setIdfa(String idfa) {
		this.idfa = idfa;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setOsType(int osType) {
		this.osType = osType;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	public void setOperatorType(int operatorType) {
		this.operatorType = operatorType;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
}

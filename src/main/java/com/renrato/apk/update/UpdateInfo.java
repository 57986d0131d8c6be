/*
 * Holds the app version, its description and download URL, and the MCU and Wi-Fi firmware versions
 * and URLs read from an update XML. Each version field has an int setter and a String setter that
 * parses decimal text.
 */
package com.renrato.apk.update;

public class UpdateInfo {
	private int verCode;
	private String verName;
	private String description;
	private String apkUrl;

	/**
	 * Firmware versions default to 0 and their URLs to null, so a missing tag leaves these
	 * defaults.
	 */
	private int mcuFirmwareVer = 0;
	private String mcuFirmUrl = null;

	private int wifiFirmwareVer = 0;
	private String wifiFirmUrl = null;
	
	public int getVersionCode() {
		return verCode;
	}
	public void setVersionCode(int verCode) {
		this.verCode = verCode;
	}
	public void setVersionCode(String verCodeStr) {
		// Integer.valueOf throws NumberFormatException for null, empty, non-digit or padded text
		// such as " 3"; out-of-range values throw as well.
		this.verCode = Integer.valueOf(verCodeStr);
	}
	public String getVersionName() {
		return verName;
	}
	public void setVersionName(String verName) {
		this.verName = verName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getApkUrl() {
		return apkUrl;
	}
	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public int GetMcuVer() {
		return mcuFirmwareVer;
	}
	public void SetMcuVer(int ver) {
		mcuFirmwareVer = ver;
	}
	public void SetMcuVer(String verStr) {
		// Same parsing rule as the app version code: plain decimal digits with an optional sign
		// only.
		mcuFirmwareVer = Integer.valueOf(verStr);
	}
	public String GetMcuUrl() {
		return mcuFirmUrl;
	}
	public void SetMcuUrl(String url) {
		mcuFirmUrl = url;
	}
	
	public int GetWifiVer() {
		return wifiFirmwareVer;
	}
	public void SetWifiVer(int ver) {
		wifiFirmwareVer = ver;
	}
	public void SetWifiVer(String verStr) {
		// Same decimal parsing as the MCU version; "12" becomes 12, and "1.2" throws.
		wifiFirmwareVer = Integer.valueOf(verStr);
	}
	public String GetWifiUrl() {
		return wifiFirmUrl;
	}
	public void SetWifiUrl(String url) {
		wifiFirmUrl = url;
	}
}

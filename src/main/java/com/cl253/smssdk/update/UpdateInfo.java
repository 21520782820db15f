/*
 * Holds the download URL, target file name and expected MD5 that UpdateManager fills from the
 * server reply and hands to the download task.
 */
package com.cl253.smssdk.update;

public class UpdateInfo {

	private String url;
	private String fileName;
	private String md5;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

}

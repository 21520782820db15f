/*
 * Mutable record for one storage volume: path, partition token, filesystem, df sizes and local and
 * mounted flags; Clear resets every field and marks it empty.
 */
package com.cl253.smssdk.util.sdcard;

public class SdcardInfo{
	public void Clear(){
		empty = true;
		IsLocal = false;
		Available = 0;
		Used = 0;
		MountName = "";
		IsMount = false;
		FileSystem = "";
		MountPoint = "";
	}
	public boolean IsEmpty(){
		return empty;
	}
	private boolean empty = false;
	public boolean IsLocal = false;
	public long Available = 0;
	public long Used = 0;
	public String MountName = "";
	public boolean IsMount = false;
	public String FileSystem = "";
	public String MountPoint = "";
}

/*
 * Finds storage volumes by running shell commands and parsing their text, then publishes the
 * result in static fields. Load reads /proc/partitions to pick a partition name for removable
 * cards, reads a vold fstab for dev_mount entries, adds /sdcard and /emmc when they can be listed,
 * fills sizes and filesystem from busybox df, keeps one volume per filesystem, and finally probes
 * each kept path for write access. The volume getters iterate mSdcardList, so Load must run before
 * them; the work-path getters return null until then. SdcardInfomation gathers the raw command
 * output and the chosen volumes as one diagnostic string.
 */
package com.cl253.smssdk.util.sdcard;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cl253.smssdk.util.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class SdcardManager{
	private static final String TAG = SdcardManager.class.getSimpleName();
	/**
	 * Diagnostic text built by Load: partition table, fstab text, df output per volume, then each
	 * selected volume as name-available-used-local-token-mounted.
	 */
	public static String SdcardInfomation ;
	public static String DataLocalPath = "/data/local/tmp";//此路径是工作目录
	/**
	 * Used for df in Load; Remount calls busybox by name instead.
	 */
	public static String BusyboxPath = "/data/local/tmp/busybox";
	/**
	 * Volumes selected by the last Load, in selection order; null before the first Load.
	 */
	public static ArrayList<SdcardInfo> mSdcardList;
	/**
	 * Entries of mSdcardList whose path passed the write probe, in the same order.
	 */
	public static ArrayList<String> mSdcardWorkPath;

	@SuppressLint("DefaultLocale")
	public static void Load(){
		String data = "";
		String result = SdCardShellUtil.execute("cat", "/etc/vold.conf", "/");
		ArrayList<SdcardInfo> arrData = new ArrayList<SdcardInfo>();
		String mountPoint = "";
		result = SdCardShellUtil.execute("cat", "/proc/partitions", "/");
		data = "";
		data = data + "partitions:" + result;
		String[] arrInfo = null, arrTmp = null;
		if(!TextUtils.isEmpty(result)){
			int startPos = 0;
			String[] arrName = null;
			String[] arrPartInfo = null;
			int count = 0,deviceCount = 0;
			// Splitting on runs of newlines drops blank lines, so every element is one table row.
			arrPartInfo = result.split("\n+");//eg: 179      249   14680064 mmcblk1
			arrName = new String[arrPartInfo.length];
			count = 0;
			startPos = 0;
			while(arrPartInfo.length > startPos){
				arrTmp = arrPartInfo[startPos++].trim().split("\\s+");
				// Only four-column rows (major, minor, blocks, name) are read; the header row
				// fails the major-number test.
				if(arrTmp.length == 4){
					if(arrTmp[0].equals("179")){//sdcard major number = 179
						// Whole-card names are exactly seven characters, so mmcblk0 is taken while
						// mmcblk0p1, with nine, is not.
						if(arrTmp[3].length() == 7 && arrTmp[3].contains("mmcblk")){//eg:mmcblk0
							arrName[count++] = arrTmp[3];
						}
					}
				}
			}
			if(count > 0){
				startPos = 0;
				// For each card, count rows longer than seven characters whose name contains the
				// card name, keeping the last match in mountPoint. Example: mmcblk1 with only
				// mmcblk1p1 gives deviceCount 1, so the loop stops with mountPoint mmcblk1p1.
				while(count > startPos){//loop all sdcard
					deviceCount = 0;
					for(int j = 0; arrPartInfo.length > j; j++){//find partitions count of every sdcard
						arrTmp = null;
						arrTmp = arrPartInfo[j].trim().split("\\s+");
						if(arrTmp.length == 4){
							if(arrTmp[0].equals("179")){
								if(arrTmp[3].length() > 7 && arrTmp[3].contains(arrName[startPos])){//eg:mmcblk0p1,partaion name is not eques to sdcard device name;mmcblk0 no mount
									deviceCount += 1;
									mountPoint = arrTmp[3];
								}
							}
						}
					}

					if(1 == deviceCount){//only one partition ,it mean that sdcard have no partition,select the first sdcard  
						break;
					}

					startPos++;
				}
				// Running past the last card means none had exactly one partition, so the name
				// left from the final scan is dropped.
				if(startPos >= count){//no sdcard with a single partition
					mountPoint = "";
				}
			}
		}else{
			mountPoint = "";
		}

		boolean hasExter = false, hasInter = false, hasSdcard = false;

		String model = SdCardShellUtil.execute("getprop", "ro.product.model", "/");
		boolean isConnectFileOperation = true;

		// These two models try internal_sd.fstab first; all others try vold.fstab, then
		// internal_sd.fstab, then external_sd.fstab, switching whenever cat's merged output
		// reports the file missing.
		if(((model != null) && (model.contains("U9510") || model.contains("C8813Q")))){
			isConnectFileOperation = true;
			result = SdCardShellUtil.execute("cat", "/etc/internal_sd.fstab", "/");
			if(result!=null && result.contains("No such file or directory")){
				isConnectFileOperation = false;
				result = SdCardShellUtil.execute("cat", "/etc/vold.fstab", "/");
			}
		}
		else{
			isConnectFileOperation = false;
			result = SdCardShellUtil.execute("cat", "/etc/vold.fstab", "/");
			if(result!=null && result.contains("No such file or directory")){
				isConnectFileOperation = true;
				result = SdCardShellUtil.execute("cat", "/etc/internal_sd.fstab", "/");
			}
			if(result!=null && result.contains("No such file or directory")){
				isConnectFileOperation = true;
				result = SdCardShellUtil.execute("cat", "/etc/external_sd.fstab", "/");
			}
		}

		data = data + ",result:" + result;
		// If every fstab is missing, the error text still passes IsValidate but holds no dev_mount
		// line, so nothing is added.
		if(IsValidate(result)){
			arrInfo = null;
			arrInfo = result.split("\n+");
			for(int i=0; i < arrInfo.length; i++)
			{
				String line = arrInfo[i].trim();
				if(line.contains("dev_mount") 
						&& line.indexOf("#")!=0)//skip commented lines
				{
					arrTmp = null;
					arrTmp = line.trim().split("\\s+");
					// Fields are dev_mount, label, mount path, partition, then device paths; a
					// line of exactly four fields is accepted, otherwise the fifth must mention
					// mmc.
					if(arrTmp.length >= 4){
						if(arrTmp.length<=4||arrTmp[4].contains("mmc")){//only mmc devices
							SdcardInfo item = new SdcardInfo();
							item.IsMount = false;
							item.Available = 0;
							item.Used = 0;
							// Partition auto marks a removable volume. Any other value marks it
							// local, and a numeric one is kept as MountPoint for Remount's
							// /dev/block/vold/179:N path. Example: "dev_mount sdcard /mnt/sdcard 1
							// /devices/.../mmc0" gives MountName /mnt/sdcard, MountPoint 1,
							// IsLocal true.
							if(arrTmp[3].equals("auto"))
								item.IsLocal = false;
							else
							{
								if(arrTmp[3].matches("[0-9]+"))
								{
									item.MountPoint = arrTmp[3];
								}
								else
								{
									item.MountPoint = "";
								}
								item.IsLocal = true;
							}
							item.MountName = arrTmp[2].split(":")[0];//remove sdcard1 ,eg:/mnt/runtime/default/sdcard1:/dev/block/vold/179:1
							hasSdcard = false;
							// Entries with the same path, ignoring case, are merged: an existing
							// one is replaced only by a local entry, so a local definition wins
							// over auto.
							for(int j=0; j < arrData.size(); j++)
							{
								SdcardInfo iItem = arrData.get(j);
								if(item.MountName.equalsIgnoreCase(iItem.MountName))
								{
									hasSdcard = true;
									if(item.IsLocal){
										arrData.set(j, item);
									}
								}
							}
							if(!hasSdcard){
								arrData.add(item);
							}
						}
					}
				}
			}
		}

		// Flags are rebuilt from arrData; hasExter decides below whether a found /sdcard counts as
		// internal.
		hasInter = hasExter = hasSdcard = false;
		for(int j=0; j < arrData.size(); j++)
		{
			SdcardInfo item = arrData.get(j);
			if(item.IsLocal){
				hasInter = true;
			}
			if(!item.IsLocal){
				hasExter = true;
			}
			if(item.MountName.toLowerCase().equals("/sdcard")){
				hasSdcard = true;
			}
		}

		if(!hasSdcard){
			// ls serves as an existence check. Its merged stderr carries the error text tested
			// next, and an empty directory prints nothing, so read returns null and /sdcard is not
			// added.
			result = SdCardShellUtil.execute("ls", "/sdcard", "/");
			if(result != null && !result.contains("No such file or directory") && !result.contains("Permission denied")){
				SdcardInfo sd = new SdcardInfo();
				sd.IsMount = false;
				sd.Available = 0;
				sd.Used =0;
				if (hasExter) {
					// 已存在外置卡时，/sdcard为内置卡
					sd.IsLocal = true;
				} else {
					sd.IsLocal = false;
				}
				sd.MountName = "/sdcard";
				arrData.add(sd);
			}
		}

		hasSdcard = false;
		for(int j=0; j < arrData.size(); j++){
			SdcardInfo item = arrData.get(j);
			if(item.MountName.toLowerCase().equals("/emmc")){
				hasSdcard = true;
			}
		}

		if(!hasSdcard){
			result = SdCardShellUtil.execute("ls", "/emmc", "/");
			if(result != null && !result.contains("No such file or directory") && !result.contains("Permission denied")){
				SdcardInfo sd = new SdcardInfo();
				sd.IsMount = false;
				sd.Available = 0;
				sd.Used =0;
				sd.IsLocal = true;
				sd.MountName = "/emmc";
				arrData.add(sd);
			}
		}

		// This full listing is only recorded in SdcardInfomation; sizes come from the per-volume
		// df calls below.
		String dfStr = BusyboxPath + " df";
		result = SdCardShellUtil.adbshellexecute(dfStr);
		data = data + ",dfresult:" + result;
		for(int i=0; i < arrData.size(); i++){
			SdcardInfo item = arrData.get(i);
			String strcmd = BusyboxPath + " df " + item.MountName;
			result = SdCardShellUtil.adbshellexecute(strcmd);
			data = data + "," + item.MountName + ":" + result;
			if(IsValidate(result) && result != null && !result.contains("can't find mount point")){
				// Whitespace is collapsed and the text split on the header's final words. Example:
				// "Filesystem 1K-blocks Used Available Use% Mounted on /dev/fuse 1000 400 600 40%
				// /storage/emulated" skips the header piece and yields Used 400, Available 600,
				// FileSystem /dev/fuse, and MountName /storage/emulated, in df's units.
				result = result.replaceAll("\\s+", " ").trim();
				arrInfo = null;
				arrInfo = result.split("Mounted on");
				for(int j = 0; arrInfo.length > j; j++){
					String tItem = arrInfo[j];
					if(!tItem.contains("Filesystem")){
						arrTmp = null;
						arrTmp = tItem.trim().split("\\s+");
						if(arrTmp.length > 5){
							item.Available = Long.parseLong(arrTmp[3]);
							item.Used = Long.parseLong(arrTmp[2]);
							item.FileSystem = arrTmp[0];
							item.IsMount = true;
							if(arrTmp[5].indexOf("/") == 0){
								item.MountName = arrTmp[5];
							}
							// Volumes backed by fuse count as internal whatever the fstab said.
							if(item.FileSystem.contains("fuse")){
								item.IsLocal = true;
							}
						}
					}
				}
			}else{
				// A path df cannot resolve keeps zero sizes and IsMount false.
				item.Available = 0;
				item.Used =0;
			}

			arrData.set(i, item);
		}
		
		// Keep the first volume for each filesystem df reported. Then add at most one local and
		// one removable volume that df never reported, each only if no volume of that kind was
		// kept yet.
		ArrayList<String> fs = new ArrayList<String>();
		ArrayList<SdcardInfo> arrSdcard = new ArrayList<SdcardInfo>();
		ArrayList<String> fsAdded = new ArrayList<String>();
		for(int i=0; i < arrData.size(); i++){
			SdcardInfo item = arrData.get(i);
			if(!fs.contains(item.FileSystem) && item.FileSystem != "")
				fs.add(item.FileSystem);
		}

		boolean localAdded = false, exterAdded = false;
		for(int i=0; i < arrData.size(); i++)
		{
			SdcardInfo item = arrData.get(i);
			if(fs.contains(item.FileSystem) && !fsAdded.contains(item.FileSystem))
			{
				fsAdded.add(item.FileSystem);
				arrSdcard.add(item);
				
				if(item.IsLocal)
					localAdded = true;
				else
					exterAdded = true;
			}
		}
		for(int i=0; i < arrData.size(); i++)
		{
			SdcardInfo item = arrData.get(i);
			if(!localAdded && item.IsLocal && item.FileSystem == ""){
				arrSdcard.add(item);
				localAdded = true;
			}
			if(!exterAdded && !item.IsLocal && item.FileSystem == ""){
				arrSdcard.add(item);
				exterAdded = true;
			}
		}
		for(int i=0; i < arrSdcard.size(); i++)
		{
			data = data + ",sdcard:" + arrSdcard.get(i).MountName + "-" + String.valueOf(arrSdcard.get(i).Available) + "-" + String.valueOf(arrSdcard.get(i).Used);
			if(arrSdcard.get(i).IsLocal){
				data = data + "-true";
			}else{
				// Removable volumes get the partition name chosen from /proc/partitions as
				// MountPoint, such as mmcblk1p1, replacing the fstab value.
				arrSdcard.get(i).MountPoint = mountPoint;
				data = data + "-false";
			}
			data = data + "-" + arrSdcard.get(i).MountPoint;
			if(arrSdcard.get(i).IsMount){
				data = data + "-true";
			}else{
				data = data + "-false";
			}
		}

		SdcardInfomation = data;
		mSdcardList = arrSdcard;
		// Must follow the assignment to mSdcardList, which the probe iterates.
		checkAllSDcardPathCanWork();
	}
	
	/**
	 * Numeric tokens map to /dev/block/vold/179:N and other tokens to /dev/block/<token>. Each
	 * volume gets a mount followed by a remount, and only the last remount's output is logged.
	 */
	public void Remount(boolean isRoot){
		String strResult = "";
		for(int i=0; i < mSdcardList.size(); i++){
			SdcardInfo item = mSdcardList.get(i);
			// Volumes without a partition token are skipped.
			if(item.MountPoint != ""){
				if(item.MountPoint.matches("[0-9]+")){
					SdCardShellUtil.execute("busybox", "mount -r -w -t vfat /dev/block/vold/179:" + item.MountPoint + " " + item.MountName,"/");
					strResult = SdCardShellUtil.execute("busybox", "mount -r -w -o remount -t vfat /dev/block/vold/179:" + item.MountPoint + " " + item.MountName,"/");
				}else{
					SdCardShellUtil.execute("busybox", "mount -r -w -t vfat /dev/block/" + item.MountPoint + " " + item.MountName,"/");
					strResult = SdCardShellUtil.execute("busybox", "mount -r -w -o remount -t vfat /dev/block/" + item.MountPoint + " " + item.MountName,"/");
				}
			}
		}
		MLog.i(TAG, "SdcardManager = " + strResult);
	}
	
	/**
	 * The first local volume in mSdcardList order, or null when none is local.
	 */
	public static SdcardInfo GetLocalSdcard(){
		for(int i=0; i < mSdcardList.size(); i++){
			SdcardInfo item = mSdcardList.get(i);
			if(item.IsLocal)
				return item;
		}
		return null;
	}

	public static String GetLocalSdcardPath(){
		for(int i=0; i < mSdcardList.size(); i++){
			SdcardInfo item = mSdcardList.get(i);
			if(item.IsLocal)
				return item.MountName;
		}
		return null;
	}

	/**
	 * The first volume not marked local, or null.
	 */
	public static SdcardInfo GetExtelSdcard(){
		for(int i=0; i < mSdcardList.size(); i++){
			SdcardInfo item = mSdcardList.get(i);
			if(!item.IsLocal)
				return item;
		}
		return null;
	}

	public static String GetExtelSdcardPath(){
		for(int i=0; i < mSdcardList.size(); i++){
			SdcardInfo item = mSdcardList.get(i);
			if(!item.IsLocal)
				return item.MountName;
		}
		return null;
	}

	/**
	 * The first volume that df reported as mounted, or null.
	 */
	public static SdcardInfo GetFirstSdcard(){
		for(int i=0; i < mSdcardList.size(); i++){
			SdcardInfo item = mSdcardList.get(i);
			if(item.IsMount)
				return item;
		}
		return null;
	}

	public static String GetFirstSdcardPath(){
		for(int i=0; i < mSdcardList.size(); i++){
			SdcardInfo item = mSdcardList.get(i);
			if(item.IsMount)
				return item.MountName;
		}
		return null;
	}
	
	public static String GetFirstWorkPath(){
		if (mSdcardWorkPath!=null && mSdcardWorkPath.size()>0) {
			return mSdcardWorkPath.get(0);
		}
		return null;
	}
	
	/**
	 * An index at or past the end gives null; a negative index makes get throw.
	 */
	public static String GetWorkPath(int index){
		if (mSdcardWorkPath!=null && mSdcardWorkPath.size()>index) {
			return mSdcardWorkPath.get(index);
		}
		return null;
	}
	
	private static void checkAllSDcardPathCanWork(){
		// Rebuilt from scratch on every Load, so paths from an earlier run do not linger.
		mSdcardWorkPath = new ArrayList<String>();
		MLog.d(TAG, "checkAllSDcardPathCanWork start");
		
		for(int i=0; i < mSdcardList.size(); i++){
			SdcardInfo item = mSdcardList.get(i);
			boolean success = checkSDcardPathCanWork(item.MountName);
			if (success) {
				mSdcardWorkPath.add(item.MountName);
				MLog.i(TAG, "SDcardPathCanWork:"+item.MountName);
			}
		}
		MLog.i(TAG, "checkAllSDcardPathCanWork finish");
	}
	
	private static boolean checkSDcardPathCanWork(String path){
		File file = new File(path);
		
		String name;
		
		// The probe file is the path plus its last segment plus .txt. Example: /mnt/sdcard gives
		// /mnt/sdcard/sdcard.txt, and emmc, which has no slash, gives emmc/emmc.txt.
		int index = path.lastIndexOf("/");
		
		if (index>=0) {
			name = path.substring(index, path.length());
			name = path + name + ".txt";
		}else {
			name = path + "/" + path + ".txt";
		}
		
		boolean isPass = false;
		String content = name;
		// An existing writable directory passes without writing. Otherwise the probe file holds
		// its own path and must read back unchanged; a failed read returns an empty string and
		// fails the check.
		if (file.exists() && file.isDirectory() && file.canWrite()) {
			isPass = true;
		}
		if (!isPass) {
			// 写入后读回，内容一致则路径可用
			writeContentToFile(name, content);
			content = readContentFromFile(name);
			if (content.equals(name)) {
				isPass = true;
			}
		}
		// The probe file is deleted only when the path passed.
		if (isPass) {
			File debug = new File(name);
			if (debug.exists()) {
				debug.delete();
			}
		}
		
		return isPass;
	}
	
	/**
	 * Overwrites path with content in the default charset; an IOException while opening or writing
	 * is swallowed, so a caller detects failure only by reading the file back.
	 */
	public static void writeContentToFile(String path, String content){
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(path);
			outStream.write(content.getBytes());
			outStream.flush();
		} catch (IOException e) {
			
		}finally{
			if (outStream!=null) {
				try {
					outStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The buffer is sized from available() and filled by one read, which suits small local files;
	 * an empty string is returned when the file cannot be opened or read.
	 */
	public static String readContentFromFile(String path){
		FileInputStream inStream = null;
		String content = "";
		try {
			inStream = new FileInputStream(path);
			byte[] buffer = new byte[inStream.available()];
			
			inStream.read(buffer);
			
			content = new String(buffer);
		} catch (IOException e) {
				
		}finally{
			if (inStream!=null) {
				try {
					inStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		return content;
	}
	
	/**
	 * Accepts any non-null text not containing apkolfail, so error messages from cat or df still
	 * pass.
	 */
	public static boolean IsValidate(String s){
		return s!=null && !s.contains("apkolfail");
	}
}

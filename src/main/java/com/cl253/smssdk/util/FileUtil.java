/*
 * A process-wide storage helper whose first use calls SdcardManager.Load. It reports whether
 * external storage is present, where it is and how many bytes are free or in total, using StatFs
 * block counts times block size. It saves and loads byte arrays for external paths, internal
 * files, assets and raw resources, and copies or deletes directory trees. The save and load
 * methods are synchronized on the instance. Failures are printed and reported as false, -1 or null
 * instead of being thrown.
 */
package com.cl253.smssdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.cl253.smssdk.util.sdcard.SdcardManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	private static FileUtil fileUtil;

	/**
	 * A RuntimeException from SdcardManager.Load is swallowed, so the instance is still created.
	 */
	private FileUtil() {
		try {
			SdcardManager.Load();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on the first call and reused by all later ones.
	 */
	public static FileUtil getInstance() {
		if (null == fileUtil)
			fileUtil = new FileUtil();
		return fileUtil;
	}

	// 获取sd卡是否存在
	public boolean existSD() {
		// Storage counts as present if SdcardManager reports a work path or the platform says
		// external storage is mounted.
		return SdcardManager.GetFirstWorkPath() != null
				|| Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取手机内存文件目录路径
	 */
	public String getFilesDirPath(Context context) {
		return context.getFilesDir().getPath();
	}

	/**
	 * 获取手机内存缓存路径
	 */
	public String getFileCachePath(Context context) {
		return context.getCacheDir().getPath();
	}

	/**
	 * 获取sd卡根目录
	 */
	public String getSDCardPath() {
		String path = null;
		// 判断是否存在SD卡
		if (existSD()) {
			path = SdcardManager.GetFirstWorkPath();
			// Prefers SdcardManager's path and falls back to the platform's external directory;
			// the result is null when existSD is false.
			if (path == null)
				path = Environment.getExternalStorageDirectory().getPath();
		}
		return path;
	}

	/**
	 * Works depth-first, removing children before their directory; the first failed child returns
	 * false and leaves the rest in place. A plain file skips the loop and is deleted directly.
	 */
	public boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	public boolean runCommand(String command) {
		boolean flag = false;
		try {
			// Blocks until the process exits; true means it started and finished, whatever its
			// exit code.
			Runtime.getRuntime().exec(command).waitFor();
			flag = true;
		} catch (Exception e) {
		}
		return flag;
	}

	public int copyDir(String oldPath, String newPath) {
		File file = new File(oldPath);
		if (!file.exists()) {
			return -1;
		}

		// Target paths are joined by plain concatenation, so newPath must end with a separator;
		// recursion appends "/" for this reason, e.g. copying "a/sub" into "b/" targets "b/sub/".
		File[] limitFile = file.listFiles();
		File toFile = new File(newPath);
		if (!toFile.exists()) {
			toFile.mkdirs();
		}
		for (int i = 0; i < limitFile.length; i++) {
			if (limitFile[i].isDirectory()) {
				copyDir(limitFile[i].getPath() + "/", newPath
						+ limitFile[i].getName() + "/");
			} else {
				// Failures of single files are not checked, so the method returns 0 whenever the
				// source exists.
				CopyFile(limitFile[i].getPath(), newPath + limitFile[i].getName());
			}
		}
		return 0;
	}

	public int CopyFile(String varSrcFilepath, String varDstFilepath) {
		int varInt = 0;
		int varLength = 0;
		InputStream varInStream = null;
		OutputStream varOutStream = null;
		try {
			varInStream = new FileInputStream(varSrcFilepath);// 读
			varOutStream = new FileOutputStream(varDstFilepath);// 写
			// Copies in 1 KB chunks and overwrites any existing destination; returns 0 on success
			// and -1 on any exception.
			byte[] varByte = new byte[1024];
			while ((varLength = varInStream.read(varByte)) > 0) {
				varOutStream.write(varByte, 0, varLength);// 写
			}
			varInStream.close();
			varOutStream.close();
		} catch (Exception e) {
			varInt = -1;
		} finally {
			try {
				if (null != varInStream)
					varInStream.close();
				if (null != varOutStream)
					varOutStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return varInt;
	}

	/**
	 * 按照路径把byte[]写到sd卡中
	 */
	public synchronized boolean SaveDataBySd(String path, byte[] data) {
		boolean flag = false;
		// 判断是否存在SD卡
		if (existSD()) {
			// The directory is everything up to and including the last '/'; e.g. "/sdcard/x/y.bin"
			// gives "/sdcard/x/", and a path with no '/' gives an empty string.
			String dirPath = path.substring(0, path.lastIndexOf("/") + 1)
					.trim();
			File dirFile = new File(dirPath);
			if (!dirFile.exists())
				dirFile.mkdirs();
			File file = new File(path);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				fos.write(data);
				fos.close();
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != fos) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return flag;
	}

	/**
	 * 把数据通过内部存储存到手机内存
	 * 
	 * @return
	 */
	public synchronized boolean SaveDataByMem(Context context, String filename,
			byte[] data, int mode) {
		FileOutputStream fos = null;
		try {
			// mode goes straight to openFileOutput: MODE_PRIVATE replaces existing contents, while
			// MODE_APPEND adds to them.
			fos = context.openFileOutput(filename, mode);
			fos.write(data);
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * 把数据通过内部存储存到手机内存
	 * 
	 * @return
	 */
	public synchronized boolean SaveDataByMem(Context context, String filename,
			byte[] data) {
		// MODE_PRIVATE is a static constant reached through the instance, so existing file
		// contents are replaced.
		return SaveDataByMem(context, filename, data,
				context.MODE_PRIVATE);
	}

	/**
	 * 通过路径获取sd卡数据
	 */
	public synchronized byte[] LoadDataBySd(Context context, String path) {
		byte[] data = null;
		File file = new File(path);
		// A missing file returns null without an exception.
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				data = InputStreamUtils.InputStreamTOByte(fis);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != fis) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return data;
	}

	/**
	 * 通过内存读取数据
	 */
	public synchronized byte[] LoadDataByMem(Context context, String filename) {
		byte[] data = null;
		InputStream in = null;
		// openFileInput throws FileNotFoundException, a kind of IOException, for a missing file,
		// so that case returns null.
		try {
			in = context.openFileInput(filename);
			data = InputStreamUtils.InputStreamTOByte(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * 通过assets读取数据
	 */
	public synchronized byte[] LoadDataByAsset(Context context, String filename) {
		byte[] data = null;
		AssetManager am = context.getAssets();
		InputStream in = null;
		try {
			in = am.open(filename);
			data = InputStreamUtils.InputStreamTOByte(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * 通过raw文件夹读取数据
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	public synchronized byte[] LoadDataByRaw(Context context, int id) {
		byte[] data = null;
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(id);
			data = InputStreamUtils.InputStreamTOByte(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	public int getRawByName(Context context, String rawName){
		// Everything from the first '.' is cut off to get the resource name, e.g. "sound.mp3"
		// becomes "sound". A name with no '.' makes substring throw, and an unknown name returns
		// 0.
		return context.getResources().getIdentifier(
				rawName.substring(0, rawName.indexOf(".")), "raw",
				context.getPackageName());
	}
	
	/**
	 * 获取SD卡空闲大小
	 */
	public long getSDAvailableSize() {
		// Returns -1 when no external storage is found; otherwise it measures SdcardManager's path
		// or the platform's external directory.
		long availableSize = -1;
		if (existSD()) {
			String path = SdcardManager.GetFirstWorkPath();
			if (path != null)
				availableSize = getAvailableSize(path);
			else {
				File mylder = Environment.getExternalStorageDirectory();// 获取根目录
				String st = mylder.getPath();
				availableSize = getAvailableSize(st);
			}
		}
		return availableSize;
	}

	/**
	 * 获取SD卡总大小
	 */
	public long getSDTotalSize() {
		// Same path choice as getSDAvailableSize, but counts all blocks; -1 when no storage is
		// found.
		long totalSize = -1;
		if (existSD()) {
			String path = SdcardManager.GetFirstWorkPath();
			if (path != null)
				totalSize = getTotalSize(path);
			else {
				File mylder = Environment.getExternalStorageDirectory();// 获取根目录
				String st = mylder.getPath();
				totalSize = getTotalSize(st);
			}
		}
		return totalSize;
	}

	@SuppressWarnings("deprecation")
	public long getAvailableSize(String path) {
		StatFs stat = new StatFs(path);// 路径
		stat.restat(path);
		/* 获取空闲的数据块的数量 */
		long availableBlocks = (long) stat.getAvailableBlocks();

		/* 获取每个数据块的大小(单位是byte) */
		long size = (long) stat.getBlockSize();

		// Both factors are longs, so large volumes do not overflow; e.g. 2,000,000 blocks of 4096
		// bytes give 8,192,000,000, beyond int range.
		return availableBlocks * size;
	}

	@SuppressWarnings("deprecation")
	public long getTotalSize(String path) {
		StatFs stat = new StatFs(path);// 路径
		stat.restat(path);
		/* 获取数据块的数量 */
		long availableBlocks = (long) stat.getBlockCount();

		/* 获取每个数据块的大小(单位是byte) */
		long size = (long) stat.getBlockSize();

		// Same arithmetic as getAvailableSize, but over all blocks rather than only free ones.
		return availableBlocks * size;
	}

}

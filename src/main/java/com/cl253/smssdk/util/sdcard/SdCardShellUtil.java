/*
 * Runs external commands and returns what they print as one string. Each method starts a process,
 * reads its output to the end through read, and returns null when starting or reading throws or
 * when nothing was printed. The ProcessBuilder variants merge stderr into stdout and can set a
 * working directory; the Runtime.exec variants read stdout only. The two-argument adbshellexecute
 * instead writes a command line and exit to the process's stdin, and keeps the output only when
 * the exit status is 0.
 */
package com.cl253.smssdk.util.sdcard;

import com.cl253.smssdk.util.MLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SdCardShellUtil {
	private static final String TAG = SdCardShellUtil.class.getSimpleName();
	
	public static String executeArray(String[] arrCmd, String directory){
		String result = null;
		try{
			ProcessBuilder ps = new ProcessBuilder(arrCmd);
			if(directory != null){
				ps.directory(new File(directory));
			}
			// Merging stderr lets error text such as "No such file or directory" reach the caller,
			// where SdcardManager.Load tests for it.
			ps.redirectErrorStream(true);  
			Process pr = ps.start(); 
			InputStream in = pr.getInputStream();
			result = read(in);
			in.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public static String execute(String script, String parm, String directory){
		String result = null;
		try{
			// script and parm become two separate argv entries, so a parm containing spaces
			// reaches the program as a single argument and is not split by a shell.
			ProcessBuilder ps = new ProcessBuilder(script, parm);
			if(directory != null){
				ps.directory(new File(directory));
			}
			ps.redirectErrorStream(true);  
			Process pr = ps.start(); 
			InputStream in = pr.getInputStream();
			result = read(in);
			in.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public static String execute(String script, String directory){
		String result = null;
		try{
			ProcessBuilder ps = new ProcessBuilder(script);
			if(directory != null){
				ps.directory(new File(directory));
			}
			ps.redirectErrorStream(true);
			Process pr = ps.start(); 
			InputStream in = pr.getInputStream();
			result = read(in);
			in.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public static String adbshellexecute(String cmd){
		String result = null;
		try{
			// Runtime.exec(String) splits cmd on whitespace; stderr is not read, so a failing
			// command usually yields null here.
			Process ps = Runtime.getRuntime().exec(cmd);
			InputStream in  = ps.getInputStream();
			result = read(in);
			in.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public static String adbshellexecute(String str, String[] arrEnv, String directory){
		String result = null;
		try{
			Process ps;
			if(directory != null){
				ps = Runtime.getRuntime().exec(str, arrEnv, new File(directory));
			}
			else{
				ps = Runtime.getRuntime().exec(str, arrEnv);
			}
			InputStream in  = ps.getInputStream();
			result = read(in);
			in.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Starts command, typically a shell, and feeds wrCmd then exit on its stdin; output is read
	 * while it runs and returned only if the process ends with status 0, otherwise null is returned.
	 */
	public static String adbshellexecute(String command,String wrCmd) {
		MLog.i(TAG, "adbshellexecute cmd wrCmd ="+command+wrCmd);
		Process process = null;
		DataOutputStream os = null;
		InputStream in = null;
		String result = null;
		try{
			process = Runtime.getRuntime().exec(command);
			os = new DataOutputStream(process.getOutputStream());
			// The trailing exit makes the shell terminate, so read below reaches end of stream
			// instead of waiting for more input.
			os.writeBytes(wrCmd + "\n");
			os.flush();
			os.writeBytes("exit\n");
			os.flush();
			
			in = process.getInputStream();
			// Output is fully drained before waitFor, so the process cannot stall on a full pipe
			// while this thread waits for it.
			String output = read(in);
			if(process.waitFor()==0){
				result = output;
			}
		}catch(Exception ex){
			MLog.i(TAG, "adbshellexecute ex ="+ex.getMessage());
		}
		finally{
			if(in != null){
				try{
					in.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			if(os != null){
				try{
					os.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	    return result;
	}
	
	/** Reads in to its end and decodes all that was read as one string; null when nothing was read. */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while((count = in.read(buffer)) != -1){
			out.write(buffer, 0, count);
		}
		return out.size() > 0 ? out.toString() : null;
	}
	
}

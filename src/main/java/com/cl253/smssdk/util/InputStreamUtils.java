/*
 * Drains an input stream into a byte array in 1024-byte reads until read returns -1, without
 * closing the stream.
 */
package com.cl253.smssdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流工具
 */
public class InputStreamUtils {

	/**
	 * 将输入流读到结束，返回byte数组
	 */
	public static byte[] InputStreamTOByte(InputStream in) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int count = -1;
		while ((count = in.read(data)) != -1) {
			// Only count bytes are copied, because a read may fill the buffer only partly.
			outStream.write(data, 0, count);
		}
		return outStream.toByteArray();
	}
}

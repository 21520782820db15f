package com.cl253.smssdk.utils;

/**
 * Stand-in for com.cl253.smssdk.utils.Constant inside the SMS SDK's downloadable jar.
 * SdkHelper.getSdkVersion reads SDK_VERSION by reflection; UpdateManager sends it to the update
 * server (server/UpdateServer), which offers a package when its own version differs.
 */
public class Constant {
	public static final String SDK_VERSION = "1.0.0";
}

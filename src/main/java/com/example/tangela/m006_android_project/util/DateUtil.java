package com.example.tangela.m006_android_project.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The current time as text.
 */
public class DateUtil {

	/**
	 * For example "07:05".
	 */
	public static String getCurrentDatehm() {
		return new SimpleDateFormat("HH:mm").format(new Date());
	}

	/**
	 * For example "2024-03-01 07:05:09".
	 */
	public static String getCurrentDateymdhms() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}

package com.example.tangela.m006_android_project.util;

/**
 * Pads a number to two digits for time display, for example 5 -> "05".
 */
public class MyTimeUtil {

	public static String PutoffZerotiInt(int i) {
		if (i < 10) {
			return "0" + i;
		}
		return "" + i;
	}

	public static String PutoffZero(String s) {
		if (s.length() < 2) {
			return "0" + s;
		}
		return s;
	}
}

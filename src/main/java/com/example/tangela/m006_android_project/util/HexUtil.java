package com.example.tangela.m006_android_project.util;

/**
 * Converts between an int and its hex text, for example 241 <-> "F1".
 */
public class HexUtil {

	/**
	 * Uppercase, at least two digits.
	 */
	public static String algorismToHEXString(int algorism) {
		return String.format("%02X", algorism);
	}

	public static int hexStringToAlgorism(String hex) {
		return Integer.parseInt(hex, 16);
	}
}

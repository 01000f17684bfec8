package com.example.tangela.m006_android_project.util;

/**
 * Guards against double taps.
 */
public class Utils {

	private static final int MIN_CLICK_DELAY_TIME = 1000;

	private static long lastClickTime;

	/**
	 * True when at least MIN_CLICK_DELAY_TIME ms passed since the previous call (always true on the
	 * first call), so the caller acts; false for a repeated tap within that interval.
	 */
	public static boolean isFastClick() {
		boolean flag = false;
		long curClickTime = System.currentTimeMillis();
		if ((curClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
			flag = true;
		}
		lastClickTime = curClickTime;
		return flag;
	}
}

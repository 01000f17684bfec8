/*
 * Local stand-in for the analytics SDK, which no reachable registry serves. It holds only the
 * members the app calls and sends nothing anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public enum EScenarioType {
		E_UM_NORMAL
	}

	public static void setScenarioType(Context context, EScenarioType type) {
	}

	public static void setSessionContinueMillis(long interval) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

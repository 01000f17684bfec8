/*
 * Local stand-in for the analytics SDK, which no reachable registry serves. It holds only the
 * members the app calls and sends nothing anywhere.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {

	public static final int DEVICE_TYPE_PHONE = 1;

	public static void init(Context context, int deviceType, String appKey) {
		Log.i("UMConfigure", "init (local stand-in, no network)");
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static void setEncryptEnabled(boolean enabled) {
	}
}

/*
 * Opened from the firmware upgrade notification. It takes the user back to DfuActivity_one: when
 * the app is running, this activity sits on top of the app's task and brings DfuActivity_one to
 * front; when it is the task's root, the app is not running, so the launcher activity is started
 * with DfuActivity_one on top of it.
 */
package com.example.tangela.m006_android_project.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent dfu = new Intent(this, DfuActivity_one.class);
		if (isTaskRoot()) {
			Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
			startActivities(new Intent[] { launcher, dfu });
		} else {
			dfu.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(dfu);
		}
		finish();
	}
}

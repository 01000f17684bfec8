/*
 * Points the Nordic DFU service's progress notification at NotificationActivity, which opens when
 * the notification is tapped.
 */
package com.example.tangela.m006_android_project.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class AirUpgradeReceiver extends DfuBaseService {

	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		/**
		 * 当通知栏显示升级详情时，点击该通知会进入该activity
		 */
		return NotificationActivity.class;
	}
}

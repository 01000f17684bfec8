/*
 * Shows the bound device's saved name and lets the user unbind it. Confirming in the unbind dialog
 * removes the device from DeviceDB, releases it through MyApplication, and broadcasts the
 * GATT_DISCONNECTED action. This activity's own receiver catches that broadcast, clears the stored
 * address, closes the waiting dialog and finishes. Both dialogs are built on first use and kept in
 * fields for reuse.
 */
package com.example.tangela.m006_android_project.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.DeviceDB;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.view.GifView;

/**
 * 解绑蓝牙
 *
 */
public class DeviceActivity extends AppCompatActivity {

	Context context;
	Dialog UnbindDialog, WaittingDialog;
	ImageView back;
	TextView title, tv_mac, tv_unbind;
	DeviceDB deviceDB;
	MyApplication app;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		context = this;
		app=(MyApplication) getApplication();
		deviceDB = new DeviceDB(context);
		init();
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	private void init() {
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.mydevice));
		tv_mac = (TextView) findViewById(R.id.tv_mac);
		// Shows the name that BlueActivity saved; it is empty when no device is bound.
		tv_mac.setText(SPUtils.get(context, "device_name", "").toString());
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_unbind = (TextView) findViewById(R.id.tv_unbind);
		tv_unbind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UnbindDialog();
			}
		});
	}

	/**
	 * 解绑弹出框
	 */
	public void UnbindDialog() {
		if (UnbindDialog == null) {
			View v = LayoutInflater.from(this).inflate(
					R.layout.dialog_unbind, null);
			v.findViewById(R.id.tv_unbind_cancel).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							UnbindDialog.dismiss();
						}
					});
			v.findViewById(R.id.tv_unbind_sure).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							// With no saved address, the click only closes the dialog. The address
							// is read here before it is cleared, because the clearing happens
							// later in the receiver.
							if (!SPUtils.get(context, "device_address", "")
									.equals("")) {
								deviceDB.DeleteDevice(
										context,
										""
												+ SPUtils
														.get(context,
																"device_address",
																"").toString());
								app.delble();
								DialogWaitting();
								app.IsUnbind=true;
								// Sent through the application context with the same action this
								// activity listens for, so the receiver below closes this screen.
								// Any other registered receiver of the action also gets it.
								getApplicationContext()
								.sendBroadcast(
										new Intent(
												"com.M006.ACTION_GATT_DISCONNECTED_A"));
							}
							UnbindDialog.dismiss();
						}
					});
			UnbindDialog = new Dialog(context, R.style.WarmRemindDialog);
			UnbindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			UnbindDialog.setContentView(v);
			UnbindDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					// Back closes the dialog here, and returning false still lets the default key
					// handling run.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
							&& UnbindDialog.isShowing()) {
						UnbindDialog.dismiss();
					}
					return false;
				}
			});
			Window window = UnbindDialog.getWindow();
			/** 得到对话框的布局参数，并且设置参数的相关属性 */
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay()
					.getWidth() - 100; // 设置对话框的宽为手机屏幕的宽减100
			window.setAttributes(lp);
		}
		UnbindDialog.show();
	}

	private void DialogWaitting() {
		if (WaittingDialog == null) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.dialog_waitting, null);
			GifView gif = (GifView) v.findViewById(R.id.gifview_d);
			gif.setMovieResource(R.raw.waiting);
			// Unlike the copy in BlueActivity, the label here is set to the unbinding text.
			TextView tv = (TextView) v.findViewById(R.id.tv_waitting);
			tv.setText(""+getResources().getString(
					R.string.unbinding));
			WaittingDialog = new Dialog(context, R.style.WarmRemindDialog);
			WaittingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			WaittingDialog.setContentView(v);
			WaittingDialog.setCanceledOnTouchOutside(false);

			WaittingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					}
					return false;
				}
			});
			Window window = WaittingDialog.getWindow();
			/** 得到对话框的布局参数，并且设置参数的相关属性 */
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay()
					.getWidth() - 100; // 设置对话框的宽为手机屏幕的宽减100
			window.setAttributes(lp);
		}
		WaittingDialog.show();
	}
	// 广播的分离发送，连接与连接的消息广播
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Reached both on a real link drop and on the broadcast sent by the unbind button. The
			// stored address is cleared here, not when the user confirms.
			if ("com.M006.ACTION_GATT_DISCONNECTED_A".equals(action)) {
				app.isContect = getResources().getString(
						R.string.tv_contect);
				SPUtils.put(
						context,
						"M006_tv_contect",
						""
								+ getResources().getString(
										R.string.tv_contect));
				SPUtils.put(context, "M006_blue_sign",
						"blue_sign_no");
				SPUtils.put(context, "device_address",
						"");
				if (WaittingDialog != null) {
					WaittingDialog.dismiss();
				}
				finish();
			} else if ("com.M006.ACTION_GATT_SERVICES_DISCOVERED_A".equals(action)) {
				// A connect event only updates the status text; the screen stays open.
				app.isContect = getResources().getString(R.string.tv_contected);
				SPUtils.put(context, "M006_tv_contect",
						""+app.isContect);
			}
		}
	};
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.M006.ACTION_GATT_DISCONNECTED_A");
		intentFilter.addAction("com.M006.ACTION_GATT_SERVICES_DISCOVERED_A");
		return intentFilter;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registration made in onCreate.
		unregisterReceiver(mGattUpdateReceiver);
	}
}

/*
 * Scans for Bluetooth LE devices and binds the one the user taps. BluetoothManagerUtil reports
 * each found device through blueCallBack, which adds new addresses to the list shown in the
 * ListView. One background thread counts the field s down once per second, posting messages to
 * han, and stops the scan when s reaches 0. Tapping a device sets s to 0, saves the address in
 * DeviceDB and SPUtils, and asks MyApplication to connect. The activity closes itself when the
 * services-discovered broadcast arrives.
 */
package com.example.tangela.m006_android_project.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.adapter.DeviceListAdapter;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.ble.BluetoothManagerUtil;
import com.example.tangela.m006_android_project.db.DeviceDB;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;
import com.example.tangela.m006_android_project.view.GifView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BlueActivity extends AppCompatActivity implements
		BluetoothManagerUtil.BlueCallBack {
	ImageView iv_seraching, back;
	TextView tv_blue_searching;
	TextView Bluetitle;
	Context context;
	BluetoothAdapter mBluetoothAdapter;
	ListView list_device;
	BluetoothManagerUtil bluetoothManagerUtil;
	DeviceListAdapter deviceListAdapter;
	ArrayList<HashMap<String, String>> lists;
	Dialog WaittingDialog;
	String address, device_name;
	DeviceDB deviceDB;
	/**
	 * Seconds left in the current search. It is set to 10 on each search start, decremented by
	 * run, and forced to 0 when a device is chosen.
	 */
	volatile int s = 0;
	/**
	 * Created once in Init and never replaced, and a Java Thread can be started only once.
	 */
	Thread Timethread;
	MyApplication app;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blue);
		app = (MyApplication) getApplication();
		context = this;
		Init();
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Registered here and unregistered in onDestroy, so connection broadcasts are heard for
		// the whole life of the activity.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	private void Init() {
		deviceDB = new DeviceDB(context);
		if (bluetoothManagerUtil == null) {
			// This activity is passed in as the callback that receives found devices, together
			// with the han handler.
			bluetoothManagerUtil = new BluetoothManagerUtil(context, this, han);
		}
		Bluetitle = (TextView) findViewById(R.id.title);
		Bluetitle.setText(getResources().getString(R.string.blue));

		tv_blue_searching = (TextView) findViewById(R.id.tv_blue_searching);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_seraching = (ImageView) findViewById(R.id.iv_seraching);
		Timethread = new Thread(run);
		lists = new ArrayList<HashMap<String, String>>();
		deviceListAdapter = new DeviceListAdapter(lists, context);
		list_device = (ListView) findViewById(R.id.list_device);
		list_device.setAdapter(deviceListAdapter);
		list_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {

				// An empty saved address means nothing is bound. Otherwise the old device is
				// removed from DeviceDB, released through app.delble() and cleared from
				// preferences before the new one is taken.
				if (!SPUtils.get(context, "device_address", "").equals("")) {
					deviceDB.DeleteDevice(
							context,
							""
									+ SPUtils.get(context, "device_address", "")
											.toString());
					app.delble();
					app.IsUnbind = true;
					SPUtils.put(context, "device_address", "");
					SPUtils.put(context, "device_name", "");
				}
				// Address and name are kept in fields because message 2 reads them later on the
				// handler.
				address = lists.get(position).get("device_address");
				device_name = lists.get(position).get("device_name");
				// The message is posted from a new thread but handled by han, so the binding steps
				// run on the main thread after this click returns.
				new Thread(new Runnable() {
					@Override
					public void run() {
						han.sendEmptyMessage(2);
					}
				}).start();

			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Bluetooth must be on; otherwise only a toast is shown and no scan starts.
		if (mBluetoothAdapter.isEnabled()) {
			setAnimaotion();
			s = 10;
			// setAnimaotion also does this. A second start() on the same Thread throws
			// IllegalThreadStateException, which the empty catch discards, so only the reset of s
			// takes effect.
			try {
				Timethread.start();
			} catch (Exception e) {
			}

			tv_blue_searching.setText(getResources().getString(
					R.string.searching));
			lists.clear();
			deviceListAdapter.notifyDataSetChanged();
			// Stopping before starting restarts a scan that may still be running from an earlier
			// search.
			bluetoothManagerUtil.scanLeDevice(false);
			bluetoothManagerUtil.scanLeDevice(true);
		} else {
			T.showShort(context,
					getResources().getString(R.string.please_open_blue));
		}
	}

	/**
	 * 按钮监听事件
	 * 
	 * @param v
	 */
	public void BlueBtn(View v) {
		// The search row and the spinning icon both run the same search steps as onStart.
		switch (v.getId()) {
		case R.id.rl_search:
			if (mBluetoothAdapter.isEnabled()) {
				setAnimaotion();
				s = 10;
				try {
					Timethread.start();
				} catch (Exception e) {
				}

				tv_blue_searching.setText(getResources().getString(
						R.string.searching));
				lists.clear();
				deviceListAdapter.notifyDataSetChanged();
				bluetoothManagerUtil.scanLeDevice(false);
				bluetoothManagerUtil.scanLeDevice(true);
			} else {
				T.showShort(context,
						getResources().getString(R.string.please_open_blue));
			}

			break;
		case R.id.iv_seraching:
			if (mBluetoothAdapter.isEnabled()) {
				setAnimaotion();
				s = 10;
				try {
					Timethread.start();
				} catch (Exception e) {
				}

				tv_blue_searching.setText(getResources().getString(
						R.string.searching));
				lists.clear();
				deviceListAdapter.notifyDataSetChanged();
				bluetoothManagerUtil.scanLeDevice(false);
				bluetoothManagerUtil.scanLeDevice(true);
			} else {
				T.showShort(context,
						getResources().getString(R.string.please_open_blue));
			}

			break;
		}
	}

	private void setAnimaotion() {
		s = 10;
		try {
			Timethread.start();
		} catch (Exception e) {
		}

		// Pivots at the view's center (0.5, 0.5) and makes one full turn every 500 ms. It repeats
		// until message 0 or 2 calls clearAnimation.
		RotateAnimation rotate1 = new RotateAnimation(0.0f, 359.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate1.setRepeatCount(Animation.INFINITE);
		rotate1.setInterpolator(new LinearInterpolator());
		rotate1.setDuration(500);
		iv_seraching.startAnimation(rotate1);

	}

	Runnable run = new Runnable() {

		@Override
		public void run() {
			// With s = 10 this posts message 1 ten times, about a second apart, then stops the
			// scan and posts 0. Setting s to 0 from elsewhere ends the loop after the current
			// sleep.
			while (s > 0) {
				han.sendEmptyMessage(1);
				s--;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			bluetoothManagerUtil.scanLeDevice(false);
			han.sendEmptyMessage(0);

		}
	};
	/**
	 * Created as a field on the main thread, so its messages are handled there. Message 0 ends a
	 * search, 1 refreshes the searching text, and 2 binds the chosen device.
	 */
	Handler han = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				iv_seraching.clearAnimation();
				tv_blue_searching.setText(getResources().getString(
						R.string.searched));
				break;
			case 1:
				tv_blue_searching.setText(getResources().getString(
						R.string.searching));
				break;
			case 2:
				// Ends the countdown loop. Its last step then calls scanLeDevice(false) once more
				// and posts 0.
				s = 0;
				iv_seraching.clearAnimation();
				deviceDB.UpdateDevice(context, address, device_name);
				DialogWaitting();
				bluetoothManagerUtil.scanLeDevice(false);
				// The connection is started through the application object, and its outcome
				// arrives as a broadcast to mGattUpdateReceiver.
				app.start_right(address);
				SPUtils.put(context, "device_address", address);
				SPUtils.put(context, "device_name", device_name);
				deviceListAdapter.notifyDataSetChanged();
				break;

			}
		}
	};

	/**
	 * 添加蓝牙设备
	 */
	@Override
	public void blueCallBack(final HashMap<String, String> hashMap) {

		if (hashMap != null) {

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {

						// A device already listed under the same address is skipped. The return
						// leaves only this Runnable, not blueCallBack.
						for (Map<String, String> map : lists) {
							if (map.get("device_address").equals(
									hashMap.get("device_address"))) {
								return;
							}
						}
						lists.add(hashMap);
						deviceListAdapter.notifymDataSetChanged(lists);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}

	// 广播的分离发送，连接与连接的消息广播
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Marks the link as not connected in app and in preferences. The device is released
			// only when Bluetooth itself is off.
			if ("com.M006.ACTION_GATT_DISCONNECTED_A".equals(action)) {
				app.isContect = getResources()
						.getString(R.string.tv_contect);
				SPUtils.put(
						context,
						"M006_tv_contect",
						""
								+ getResources().getString(
										R.string.tv_contect));
				SPUtils.put(context, "M006_blue_sign", "blue_sign_no");
				if(!mBluetoothAdapter.isEnabled()){
					app.delble();	
				}
			} else if ("com.M006.ACTION_GATT_SERVICES_DISCOVERED_A"
					.equals(action)) {
				app.isContect = getResources().getString(
						R.string.tv_contected);
				SPUtils.put(context, "M006_tv_contect", "" + app.isContect);
				Log.e("step", "--M006_searchactivity----" + app.isContect);
				// The dialog exists only if a device was tapped. The activity then finishes
				// because the connection is ready.
				if (WaittingDialog != null) {
					WaittingDialog.dismiss();
				}
				BlueActivity.this.finish();
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.M006.ACTION_GATT_DISCONNECTED_A");
		intentFilter
				.addAction("com.M006.ACTION_GATT_SERVICES_DISCOVERED_A");
		return intentFilter;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGattUpdateReceiver != null) {
			unregisterReceiver(mGattUpdateReceiver);
		}
	}

	/**
	 * Built once on first use and reused afterwards; touches outside it do not close it.
	 */
	private void DialogWaitting() {
		if (WaittingDialog == null) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.dialog_waitting, null);
			GifView gif = (GifView) v.findViewById(R.id.gifview_d);
			gif.setMovieResource(R.raw.waiting);
			WaittingDialog = new Dialog(context, R.style.WarmRemindDialog);
			WaittingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			WaittingDialog.setContentView(v);
			WaittingDialog.setCanceledOnTouchOutside(false);

			WaittingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					// The key check has an empty body and false is returned, so back keeps the
					// dialog's default handling.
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

}

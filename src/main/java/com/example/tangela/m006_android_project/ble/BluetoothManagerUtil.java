/*
 * Runs a timed BLE scan and reports matching devices. Each advertisement whose device name is
 * non-null, contains "M006" and has an RSSI above -90 goes to `BlueCallBack` as a map of name,
 * address and RSSI. After 10 s the scan stops and a `Message` with `what` 0 and `obj` set to
 * whether anything matched is sent to the caller's `Handler`. The constructor probes BLE support
 * into `flag`; `scanLeDevice` starts or stops a scan using `isStart` and the pending `stopTask`.
 */
package com.example.tangela.m006_android_project.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

@SuppressLint("NewApi")
public class BluetoothManagerUtil {
	
	
	/**
	 * Static, so every instance shares the adapter set by the last `initBle`.
	 */
	private static BluetoothAdapter mBluetoothAdapter; // 蓝牙适配器
	private BluetoothAdapter.LeScanCallback mLeScanCallback; // 蓝牙回调
	private static final long SCAN_PERIOD = 10000; // 扫描时间
	private Handler mHandler; // 主线程Handler
	private BlueCallBack callBack;// 扫描回调
	private Context context; // 上下文
	/**
	 * Set true only when the device reports the BLE feature and `BluetoothManager` returns a
	 * non-null adapter.
	 */
	private boolean flag = false; // 是否支持Ble
	private boolean isResult = false; // 是否有搜索到设备
	private boolean isStart = false; // 是否开始扫描
	/**
	 * The pending end of the running timed scan; a manual stop takes it back.
	 */
	private Runnable stopTask;

	public BluetoothManagerUtil(Context context, BlueCallBack callBack,
			Handler handler) {
		this.mHandler = handler;

		this.context = context;
		this.callBack = callBack;
		if (this.context != null) {
			initBle();
		}

	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * When there is no BLE feature or no adapter, `mLeScanCallback` stays null.
	 */
	private void initBle() {// 初始化
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			setFlag(false);

		} else {
			final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

			if (mBluetoothAdapter == null) {
				setFlag(false);
			} else {
				setFlag(true);
				mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

					public void onLeScan(final BluetoothDevice device,
							final int rssi, byte[] scanRecord) {

						// The checks run in order: name, then signal, then model. For example,
						// RSSI -85 passes and -90 is rejected. The RSSI is sent as a decimal
						// string.
						if (device.getName() != null) {
							if (rssi > -90) {
								if (device.getName().contains("M006")) {
									isResult = true;
									HashMap<String, String> hashMap = new HashMap<String, String>();
									hashMap.put("device_name", device.getName());
									hashMap.put("device_address",
											device.getAddress());
									hashMap.put("device_RSSI", rssi + "");
									callBack.blueCallBack(hashMap);
								}
							}
						}
					}
				};
			}
		}
	}

	/**
	 * With `enable` true while a scan is already running, control falls to the `else` branch, so
	 * the running scan is stopped instead of restarted.
	 */
	public void scanLeDevice(final boolean enable) {// 扫描
		if (enable == true && isStart == false) {
			// The start is posted to the `Handler` thread, but `isStart` and `isResult` are set
			// right away on the calling thread.
			mHandler.post(new Runnable() {

				public void run() {
					mBluetoothAdapter.startLeScan(mLeScanCallback);

				}
			});
			isStart = true;
			isResult = false;
			mHandler.postDelayed(stopTask = new Runnable() {// runnable 里面有个run() 方法
						public void run() {
							// Checks the flag as well: a scan that was stopped manually has had
							// this task removed and sends no completion message.
							if (isStart == true) {
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
								isStart = false;
								// 执行扫描之后的反馈
								Message message = new Message();
								message.what = 0;
								message.obj = isResult;
								mHandler.sendMessage(message);
							}
						}
					}, SCAN_PERIOD);
		} else {
			// Removing `stopTask` makes sure a stopped scan sends no later completion message.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			isStart = false;
			mHandler.removeCallbacks(stopTask);
		}
	}

	/**
	 * Receives one map per match, with the keys "device_name", "device_address" and "device_RSSI".
	 */
	public interface BlueCallBack {
		public void blueCallBack(HashMap<String, String> deviceInfo);
	}

}
